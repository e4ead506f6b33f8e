package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Creates or edits attack commands of a village's CustAttackCmdHandler.
 * type 1: common attack (sent again after a random interval), 2: timed attack (sent daily at a
 * time), 3: several selected commands edited at once (no target, no time). With edit, the checked
 * commands are changed; otherwise a new command is added.
 */
public class AttackDialog {
    private DialogWrapper dialog = null;
    private final View view;
    private final int type;
    private final ArrayList<CustAttackCmd> cmds = new ArrayList<>();

    public AttackDialog(Context context, final VillageData village, int type, boolean edit) {
        this.type = type;
        if (edit) {
            for (CustAttackCmd c : village.custAttackCmdHandler.getCommands()) {
                if (c.checked) {
                    cmds.add(c);
                }
            }
        }
        // The fields start from the first selected command, or from a new command's defaults.
        final boolean isNew = cmds.size() == 0;
        CustAttackCmd cmd = isNew ? new CustAttackCmd() : cmds.get(0);
        if (isNew) {
            cmds.add(cmd);
        }

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        AccountController controller = AppManager.getCurrentController();
        builder.setTitle(edit ? R.string.Edit : (type == 2 ? R.string.Timed_Attack : R.string.Attack_Type_Normal));
        view = View.inflate(context, R.layout.dialog_attack, null);

        view.findViewById(R.id.LinearLayout_Target).setVisibility(type == 3 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.LinearLayout_Time).setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.LinearLayout_Interval).setVisibility(type == 2 ? View.GONE : View.VISIBLE);

        setField(R.id.EditText_CoordinateX, cmd.target_x);
        setField(R.id.EditText_CoordinateY, cmd.target_y);
        for (int i = 0; i < 9; i++) {
            ((ImageView) view.findViewById(R.id.ImageView_attack_unit_01 + i))
                    .setImageResource(TribeUtils.tribeIconResId(controller.getAccountData().tribe, i));
            setField(R.id.EditText_attack_unit_01 + i, cmd.troops_max[i]);
        }
        ((CheckBox) view.findViewById(R.id.CheckBox_Hero)).setChecked(cmd.bWithHero);
        ((RadioGroup) view.findViewById(R.id.RadioGroup_AttackType)).check(cmd.type == CustAttackCmd.ATTACK_REINFORCEMENT
                ? R.id.RadioButton_Reinforcement : (cmd.type == CustAttackCmd.ATTACK_NORMAL ? R.id.RadioButton_Normal : R.id.RadioButton_Raid));
        setField(R.id.EditText_Interval_Min, cmd.attack_interval_min);
        setField(R.id.EditText_Interval_Max, cmd.attack_interval_max);
        ((CheckBox) view.findViewById(R.id.CheckBox_Continuous)).setChecked(cmd.bContinuous);
        int timed = cmd.timed == -1 ? 0 : cmd.timed;
        setField(R.id.EditText_Hour, timed / 3600);
        setField(R.id.EditText_Minute, timed % 3600 / 60);
        setField(R.id.EditText_Second, timed % 60);
        // decrease_max is a fraction, shown as a percent.
        setField(R.id.EditText_Max_Decrease, (int) Math.round(cmd.decrease_max * 100));
        setField(R.id.EditText_Attack_Times, cmd.attackTimes_Limit);

        builder.setContentView(view);
        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int[] max_troops = new int[10];
                boolean bValidTroopExists = ((CheckBox) view.findViewById(R.id.CheckBox_Hero)).isChecked();
                for (int i = 0; i < 9; i++) {
                    max_troops[i] = readField(R.id.EditText_attack_unit_01 + i);
                    if (max_troops[i] > 0) {
                        bValidTroopExists = true;
                    }
                }
                if (!bValidTroopExists) {
                    ToastUtil.show(R.string.Add_Attack_Prompt_NoTroop);
                    return;
                }
                for (CustAttackCmd c : cmds) {
                    saveCmd(c, max_troops);
                }
                if (isNew) {
                    village.custAttackCmdHandler.addCommand(cmds.get(0));
                }
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST, village.getVillageId());
                dialog.dismiss();
            }
        }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
    }

    private void saveCmd(CustAttackCmd cmd, int[] max_troops) {
        cmd.troops_max = max_troops.clone();
        cmd.bWithHero = ((CheckBox) view.findViewById(R.id.CheckBox_Hero)).isChecked();
        int checkedType = ((RadioGroup) view.findViewById(R.id.RadioGroup_AttackType)).getCheckedRadioButtonId();
        cmd.type = checkedType == R.id.RadioButton_Reinforcement ? CustAttackCmd.ATTACK_REINFORCEMENT
                : (checkedType == R.id.RadioButton_Normal ? CustAttackCmd.ATTACK_NORMAL : CustAttackCmd.ATTACK_RAID);
        cmd.decrease_max = readField(R.id.EditText_Max_Decrease) / 100.0;
        cmd.attackTimes_Limit = readField(R.id.EditText_Attack_Times);
        if (type != 3) {
            cmd.target_x = readField(R.id.EditText_CoordinateX);
            cmd.target_y = readField(R.id.EditText_CoordinateY);
        }
        if (type == 2) {
            // Seconds since midnight, e.g. 01:02:05 is 3725.
            cmd.timed = readField(R.id.EditText_Hour) * 3600 + readField(R.id.EditText_Minute) * 60
                    + readField(R.id.EditText_Second);
        } else {
            cmd.attack_interval_min = readField(R.id.EditText_Interval_Min);
            cmd.attack_interval_max = readField(R.id.EditText_Interval_Max);
            cmd.bContinuous = ((CheckBox) view.findViewById(R.id.CheckBox_Continuous)).isChecked();
        }
        // The troops to send follow the new maximums; troops under way keep the counts they left
        // with, since those are added back on return.
        if (cmd.state != CustAttackCmd.STATE_OUTGOING) {
            cmd.randomize();
        }
    }

    private void setField(int resId, int value) {
        EditText txt = (EditText) view.findViewById(resId);
        txt.setText(String.format(Locale.ENGLISH, "%d", value));
        txt.setOnFocusChangeListener(new FocusSelectListener(txt));
    }

    private int readField(int resId) {
        return AppUtils.parseIntOr(((EditText) view.findViewById(resId)).getText().toString(), 0);
    }

    public void show() {
        dialog.show();
    }
}
