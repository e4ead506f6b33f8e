/*
 * Runs one armoury upgrade step for a military command. It follows the same two-load pattern as
 * the academy task: insert the armoury info URL, then parse it. If no upgrade is pending, it sets
 * a click script for the command's upgrade button. onFinished marks the upgrade as in progress and
 * requests a refresh of the training command list for the village.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.Locale;

//军械库
public class ArmouryUpgradeTask extends BaseTask {

    /**
     * Counts page loads. Only loads 1 and 2 act; the rest just pass to the base class.
     */
    private int loadCount = 0;

    private CustMilitaryCmd armouryCmd = null;

    private VillageData village = null;

    /**
     * Cleared only when the armoury already shows an upgrade pending. In that case onFinished
     * leaves the command as it is.
     */
    private boolean upgradePending = true;

    public ArmouryUpgradeTask(AccountController context, String url, VillageData villageData, CustMilitaryCmd command, String startMessage) {
        super(context, url, null, null, startMessage);

        setMainUrl(this.beginLabel + AppManager.getInstance().texts.get("armoury_info") + this.endLabel);

        armouryCmd = command;
        village = villageData;
    }

    @Override
    public void onPageLoaded(String url, String page) {
        loadCount++;
        if (loadCount == 1) {
            insertUrl(beginLabel + AppManager.getInstance().texts.get("armoury_info") + endLabel);
        } else if (loadCount == 2) {
            // The page is parsed first, so isUpgradePending reflects what the armoury shows now.
            context.getAccountData().applyResponse(page);
            if (village.custMilitaryCmdHandler.isUpgradePending()) {
                upgradePending = false;
            } else {
                setPageUrl(AppManager.getInstance().texts.get("click_button") + String.format(Locale.ENGLISH, "clickButtonById('%s');", armouryCmd.upgradeBtnId));
            }
        }

        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        if (upgradePending) {
            // willUpgrade is cleared only when this step reaches the target. For example, level 4
            // with target 5 clears it, while level 3 with target 5 keeps it true for another run.
            if (armouryCmd.armouryLevel + 1 == armouryCmd.armouryTargetLevel) {
                armouryCmd.willUpgrade = false;
            }
            armouryCmd.setUpgradeState(CustMilitaryCmd.UPGRADE_UNDERPROGRESS);
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, village.getVillageId());
        }

        super.onFinished(url, page);
    }
}
