/*
 * Builds a dialog with a single number wheel for choosing the level to which the command's armoury
 * should be upgraded. On confirm it stores that level on the CustMilitaryCmd, sets willUpgrade and
 * flags the training command list for redraw. targetLevel is shared: the wheel listener updates it
 * on each turn and the confirm handler reads it.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.wheel.NumberWheelAdapter;
import com.taldavik.wheel.OnWheelChangedListener;
import com.taldavik.wheel.WheelView;

public class UpgradeLevelDialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;
    private int targetLevel = 1;

    public UpgradeLevelDialog(Context cxt, VillageData villageData, CustMilitaryCmd militaryCmd) {
        DialogWrapper.DialogBuilder dialogBuilder = new DialogWrapper.DialogBuilder(cxt);
        this.controller = AppManager.getCurrentController();

        // Starts one above the current armoury level, matching wheel index 0, so confirming
        // without turning the wheel chooses the next level.
        targetLevel = militaryCmd.armouryLevel + 1;

        dialogBuilder.setTitle(R.string.upgrade_level);

        final WheelView upgradeLevelView = new WheelView(cxt);
        upgradeLevelView.setVisibleItems(7);

        final SiteInfo smith = villageData.getSiteByGid(13);

        upgradeLevelView.setCyclic(false);
        // Choices run from the next armoury level up to the level of the site with gid 13.
        upgradeLevelView.setAdapter(
                new NumberWheelAdapter(militaryCmd.armouryLevel + 1, smith.getLevel()));

        dialogBuilder.setContentView(upgradeLevelView);

        upgradeLevelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Maps the wheel index back to a level. With armouryLevel 3, index 2 gives 3 + 2 +
                // 1 = 6.
                targetLevel = militaryCmd.armouryLevel + newValue + 1;
            }
        });

        dialogBuilder.setPositiveButton(this.controller.getStrings().upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                militaryCmd.armouryTargetLevel = targetLevel;
                militaryCmd.willUpgrade = true;

                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());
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
