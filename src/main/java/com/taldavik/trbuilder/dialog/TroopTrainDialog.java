/*
 * Builds a dialog for editing the training plan of one troop slot, trainInfo[troopId], inside the
 * caller's CustMilitaryCmd. The three fields are prefilled from that slot's total, per-batch
 * number and interval. On confirm the values are written back, the slot is marked for training,
 * and the village's training command list is flagged for redraw.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

public class TroopTrainDialog {
    private AccountController controller;
    private final EditText trainNumberInput;
    private final EditText trainOnceInput;
    private final EditText trainIntervalInput;
    private DialogWrapper dialog;

    public TroopTrainDialog(Context context, VillageData villageData, CustMilitaryCmd militaryCmd, int troopId) {
        DialogWrapper.DialogBuilder dialogBuilder = new DialogWrapper.DialogBuilder(context);
        this.controller = AppManager.getCurrentController();

        dialogBuilder.setTitle(R.string.train_troop);

        View view = View.inflate(context, R.layout.layout_troop_train, null);

        this.trainNumberInput = (EditText) view.findViewById(R.id.EditText_TrainNumber);
        this.trainOnceInput = (EditText) view.findViewById(R.id.EditText_TrainOnce);
        this.trainIntervalInput = (EditText) view.findViewById(R.id.EditText_TrainInterval);

        // A zero value leaves its field empty instead of showing 0, and the confirm handler reads
        // an empty field back as 0.
        if (militaryCmd.trainInfo[troopId].total != 0) {
            this.trainNumberInput.setText(String.format(Locale.ENGLISH,"%d", militaryCmd.trainInfo[troopId].total));
        }

        if (militaryCmd.trainInfo[troopId].onceNumber != 0) {
            this.trainOnceInput.setText(String.format(Locale.ENGLISH,"%d", militaryCmd.trainInfo[troopId].onceNumber));
        }

        if (militaryCmd.trainInfo[troopId].interval != 0) {
            this.trainIntervalInput.setText(String.format(Locale.ENGLISH,"%d", militaryCmd.trainInfo[troopId].interval));
        }

        // This check uses the command's own troopId field, not the troopId parameter. When its
        // last decimal digit is 0 or 9 (for example 10 or 19), the fields are set to 1 per batch
        // and a total of 3, replacing any prefilled values.
        if (militaryCmd.troopId % 10 == 0 || militaryCmd.troopId % 10 == 9) {
            this.trainOnceInput.setText("1");
            this.trainNumberInput.setText("3");
        }

        dialogBuilder.setContentView(view);

        dialogBuilder.setPositiveButton(this.controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The trained count restarts at 0 on every confirm, so an edited plan is counted
                // from scratch.
                militaryCmd.trainInfo[troopId].trained = 0;

                String totalText = TroopTrainDialog.this.trainNumberInput.getText().toString();
                // Each value is reset to 0 before parsing, so clearing a field in the dialog
                // clears the stored value.
                militaryCmd.trainInfo[troopId].total = 0;
                if (totalText.length() > 0) {
                    militaryCmd.trainInfo[troopId].total = AppUtils.parseIntStrict(totalText);
                }

                String onceText = TroopTrainDialog.this.trainOnceInput.getText().toString();
                militaryCmd.trainInfo[troopId].onceNumber = 0;
                if (onceText.length() > 0) {
                    militaryCmd.trainInfo[troopId].onceNumber = AppUtils.parseIntStrict(onceText);
                }

                String intervalText = TroopTrainDialog.this.trainIntervalInput.getText().toString();
                militaryCmd.trainInfo[troopId].interval = 0;
                if (intervalText.length() > 0) {
                    militaryCmd.trainInfo[troopId].interval = AppUtils.parseIntStrict(intervalText);
                    // finishTime is reset to epoch 0 only when an interval was entered. An empty
                    // interval field leaves it as it was.
                    militaryCmd.trainInfo[troopId].finishTime.setTime(0L);
                }

                // These three settings are applied unconditionally on every confirm, whatever was
                // typed.
                militaryCmd.trainInfo[troopId].willTrain = true;
                militaryCmd.trainInfo[troopId].needLevel = 1;
                militaryCmd.trainInfo[troopId].maxNumber = Integer.MAX_VALUE;

                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());

                dialog.dismiss();
            }
        }).setNegativeButton(this.controller.getStrings().cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        this.dialog = dialogBuilder.create();
    }

    public void show() {
        this.dialog.show();
    }
}
