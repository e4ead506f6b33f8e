/*
 * Runs one research from the academy for a military command. The first page load inserts the
 * academy info URL. The second load parses that page into the account data and asks the village's
 * military command handler whether a research is already pending. If none is pending, the page URL
 * becomes a button-click script built from the command's research button id. onFinished then marks
 * the command as under research, unless the second load found one pending.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.Locale;

//学院研究任务
public class AcademyResearchTask extends BaseTask {

    /**
     * Counts onPageLoaded calls. Only the first and second calls do task-specific work; later
     * calls go straight to the base class.
     */
    private int loadCount = 0;

    private CustMilitaryCmd researchCmd = null;

    private VillageData village = null;

    /**
     * Starts true and is cleared only when the handler reports a pending research. onFinished
     * reads it to decide whether to update the command.
     */
    private boolean researchPending = true;

    public AcademyResearchTask(AccountController context, String url, VillageData villageData, CustMilitaryCmd command, String startMessage) {
        super(context, url, null, null, startMessage);

        // The same labelled "academy_info" string is inserted again on the first page load.
        setMainUrl(this.beginLabel + AppManager.getInstance().texts.get("academy_info") + this.endLabel);

        researchCmd = command;
        village = villageData;
    }

    @Override
    public void onPageLoaded(String url, String page) {
        loadCount++;
        if (loadCount == 1) {
            insertUrl(beginLabel + AppManager.getInstance().texts.get("academy_info") + endLabel);
        } else if (loadCount == 2) {
            context.getAccountData().applyResponse(page);

            // If the academy is already researching, the command is left untouched in onFinished.
            // Otherwise the next page becomes the research button click.
            if (village.custMilitaryCmdHandler.isResearchPending()) {
                researchPending = false;
            } else {
                // The id is formatted with Locale.ENGLISH into clickButtonById('<id>'); and
                // appended to the "click_button" text.
                setPageUrl(AppManager.getInstance().texts.get("click_button") + String.format(Locale.ENGLISH, "clickButtonById('%s');", researchCmd.researchBtnId));
            }
        }

        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        if (researchPending) {
            // Clearing willResearch keeps this command from asking for the same research again.
            researchCmd.willResearch = false;
            researchCmd.setResearchState(CustMilitaryCmd.RESEARCH_UNDERPROGRESS);
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, village.getVillageId());
        }

        super.onFinished(url, page);
    }
}
