/*
 * Deletes one raid list of a village by queueing a single account task, then reports back through
 * the caller's handler. run logs the deletion and enqueues a BaseTask that opens the village's
 * raid list page. The task runs the account's delete_raid script with deleteRaidList for the
 * list's lid, then the farmlist_info script with parseFarmList(0). When the task answers, the
 * inner handler clears the village's bDeletingFarmList flag, queues a farm list view refresh for
 * the village and forwards the response to the handler given to run.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.data.JsonFarmList;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.BaseTask;
import com.taldavik.trbuilder.task.TaskHandler;

import java.util.Locale;

/**
 * Delete raid list class.
 *
 */
public class CustUIFarmListDeleteCmd extends CustUICmd {

    private VillageData villageData = null;
    private AccountController accountInfo = null;
    private JsonFarmList.JsonRaid raid = null;

    private TaskHandler onCommandResult = null;

    /**
     * Needs run to have been called first, since it forwards to the stored onCommandResult.
     */
    private final TaskHandler onInnerResult = new TaskHandler() {

        @Override
        public void handleResponse(String redirectUrl, String html) {
            villageData.bDeletingFarmList = false;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FARMLIST, villageData.getVillageId());
            onCommandResult.handleResponse(redirectUrl, html);
        }

        @Override
        public void canExecute() {

        }
    };

    public CustUIFarmListDeleteCmd(VillageData villageData, JsonFarmList.JsonRaid raid) {
        this.villageData = villageData;
        this.accountInfo = villageData.accountInfo;
        this.raid = raid;
    }

    @Override
    public boolean run(TaskHandler onCommandResult) {
        String log = AppContext.getContext().getResources().getString(R.string.Log_DeleteRaidList);
        accountInfo.addLog(String.format(log, villageData.name, raid.name));

        BaseTask task = new BaseTask(accountInfo, String.format(Locale.ENGLISH,
                "/build.php%sid=39&tt=99&gid=16", accountInfo.buildVillageQuery(villageData, false),
                raid.lid),
                accountInfo.getTexts().get("delete_raid") + String.format(Locale.ENGLISH,
                        "deleteRaidList(%d);", raid.lid),
                accountInfo.getTexts().get("farmlist_info") + String.format(Locale.ENGLISH,
                        "parseFarmList(%d);", 0),
                null);

        // Stored, and the listener attached, before enqueueing, so the handler is in place when
        // the task answers.
        this.onCommandResult = onCommandResult;
        task.setListener(onInnerResult);
        accountInfo.commandQueue.enqueue(task);
        return true;
    }

}
