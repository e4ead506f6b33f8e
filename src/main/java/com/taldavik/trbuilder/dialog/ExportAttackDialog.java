/*
 * Builds a dialog that turns troop counts, interval, decrease and repeat limits into settings on a
 * caller-supplied CustAttackCmd, and lets the user pick a village. The nine troop rows get their
 * icons from the account's tribe. Confirm refuses to continue unless some count is above zero.
 * Then exportTroops writes every field into the command and randomizes it. The caller reads the
 * chosen village through getSelectedVillageId.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.extension.VillageSpinner;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.util.TribeUtils;

/**
 * 导出到进攻列表
 *
 */
public class ExportAttackDialog {
    public DialogWrapper dialog = null;
    private CustAttackCmd cmd = null;
    private final VillageSpinner villageSpinner;
    private final View view;

    public ExportAttackDialog(Context context, VillageData village, CustAttackCmd attackCmd) {
        cmd = attackCmd;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        AccountController controller = AppManager.getCurrentController();
        builder.setTitle(R.string.Export_ToAttackList);
        view = View.inflate(context, R.layout.layout_export_attack, null);
        builder.setContentView(view);
        // Views are found as the first id plus i, so the nine icon views and the nine troop inputs
        // each need consecutive generated ids in that order.
        for (int i = 0; i < 9; i++) {
            ((ImageView) view.findViewById(R.id.ImageView_attack_unit_01 + i))
                    .setImageResource(TribeUtils.tribeIconResId(controller.getAccountData().tribe, i));
        }
        for (int i = 0; i < 9; i++) {
            EditText troopInput = ((EditText) view.findViewById(R.id.EditText_attack_unit_01 + i));
            troopInput.setOnFocusChangeListener(new FocusSelectListener(troopInput));
        }
        villageSpinner = (VillageSpinner) view.findViewById(R.id.spinner_village);
        villageSpinner.selectVillage(controller, village.getVillageId());
        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The array has 10 slots, but only indexes 0 to 8 are filled and the last one
                // stays 0.
                int[] max_troops = new int[10];
                boolean bValidTroopExists = false;
                for (int i = 0; i < 9; i++) {
                    max_troops[i] = AppUtils.parseIntOrZero(((EditText) view.findViewById(R.id.EditText_attack_unit_01 + i)).getText().toString());
                    if (max_troops[i] > 0) {
                        bValidTroopExists = true;
                    }
                }
                // With every count at 0, a prompt is shown and the handler returns before the
                // command is touched.
                if (!bValidTroopExists) {
                    ToastUtil.show(R.string.Add_Attack_Prompt_NoTroop);
                    return;
                }
                exportTroops(cmd, max_troops);
                dialog.dismiss();
            }

        })
                .setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        this.dialog = builder.create();
    }

    /**
     * Writes straight into the given command, and troops_max becomes the passed array itself.
     */
    private void exportTroops(CustAttackCmd cmd, int[] max_troops) {
        cmd.troops_max = max_troops;
        cmd.attack_interval_min = AppUtils.parseIntOrZero(((EditText) view.findViewById(R.id.EditText_Interval_Min)).getText().toString());
        cmd.attack_interval_max = AppUtils.parseIntOrZero(((EditText) view.findViewById(R.id.EditText_Interval_Max)).getText().toString());
        // The field holds a whole percentage, and dividing by 100.0 turns 25 into 0.25.
        cmd.decrease_max = 1.0 * AppUtils.parseIntOrZero(((EditText) view.findViewById(R.id.EditText_Max_Decrease)).getText().toString()) / 100.0;
        cmd.attackTimes_Limit = AppUtils.parseIntOrZero(((EditText) view.findViewById(R.id.EditText_Attack_Times)).getText().toString());
        // Every export resets these flags: no hero, not paused, not continuous, and a raid.
        cmd.bWithHero = false;
        cmd.bPause = false;
        cmd.bContinuous = false;
        cmd.type = CustAttackCmd.ATTACK_RAID;
        // randomize runs last, after every field has been written.
        cmd.randomize();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Reads the spinner's selection at the time of the call. The spinner starts on the village
     * passed to the constructor.
     */
    public long getSelectedVillageId() {
        return villageSpinner.getSelectedItemId();
    }
}
