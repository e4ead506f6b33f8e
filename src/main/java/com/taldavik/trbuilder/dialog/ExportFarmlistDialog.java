/*
 * Collects a raid export from the user and writes it into the given CustAttackCmd in place. The
 * constructor builds nine troop inputs with icons from the current account's tribe, a village
 * spinner preset to the given village, and a name field, all on one inflated view. Confirming
 * reads the nine counts and, when at least one is positive, sets troops, trimmed name, raid type
 * and finally bPause; otherwise it only shows a toast. The constructor relies on AppManager having
 * a current controller.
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
 * Export to a farm list: the troops of each slot, the village that owns the list and the list
 * name. The caller builds one CustUIFarmlistImportCmd from the filled command.
 */
public class ExportFarmlistDialog {
    /**
     * Built once by the constructor; show() only displays it.
     */
    public DialogWrapper dialog = null;
    /**
     * The caller's command, shared rather than copied, so its fields change on confirm.
     */
    private CustAttackCmd cmd = null;
    private final VillageSpinner villageSpinner;
    private final View view;

    public ExportFarmlistDialog(Context context, VillageData village, CustAttackCmd attackCmd) {
        cmd = attackCmd;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        AccountController controller = AppManager.getCurrentController();
        builder.setTitle(R.string.Export);
        view = View.inflate(context, R.layout.dialog_export_farmlist, null);
        builder.setContentView(view);
        // Nine unit slots, with consecutive image and input ids from their _01 id.
        for (int i = 0; i < 9; i++) {
            ((ImageView) view.findViewById(R.id.ImageView_attack_unit_01 + i))
                    .setImageResource(TribeUtils.tribeIconResId(controller.getAccountData().tribe, i));
            EditText troopInput = ((EditText) view.findViewById(R.id.EditText_attack_unit_01 + i));
            troopInput.setOnFocusChangeListener(new FocusSelectListener(troopInput));
        }
        villageSpinner = (VillageSpinner) view.findViewById(R.id.spinner_village);
        // Preselects the spinner by village id; getSelectedVillageId reads the same spinner later.
        villageSpinner.selectVillage(controller, village.getVillageId());
        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ten entries, but the loop fills only indexes 0 to 8, so index 9 stays 0.
                int[] max_troops = new int[10];
                boolean bValidTroopExists = false;
                for (int i = 0; i < 9; i++) {
                    // A blank input counts as 0 here, so inputs "5", "" and then blanks give {5,
                    // 0, …, 0}, which passes the check.
                    max_troops[i] = AppUtils.parseIntOr(((EditText) view.findViewById(R.id.EditText_attack_unit_01 + i)).getText().toString(), 0);
                    if (max_troops[i] > 0) {
                        bValidTroopExists = true;
                    }
                }
                // No positive count means cmd is left untouched, including bPause.
                if (!bValidTroopExists) {
                    ToastUtil.show(R.string.Add_Attack_Prompt_NoTroop);
                    return;
                }
                cmd.troops_max = max_troops;
                // The caller names the farm list (and its _NN overflow lists) after target.
                cmd.target = ((EditText) view.findViewById(R.id.EditText_Name)).getText().toString().trim();
                cmd.type = CustAttackCmd.ATTACK_RAID;
                // Cleared last: the caller treats bPause == false on dismiss as OK.
                cmd.bPause = false;
                dialog.dismiss();
            }

        }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel writes nothing into cmd.
                dialog.cancel();
            }
        });
        this.dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * The spinner's item id for the chosen village, meant to be read after the dialog closes.
     */
    public long getSelectedVillageId() {
        return villageSpinner.getSelectedItemId();
    }
}
