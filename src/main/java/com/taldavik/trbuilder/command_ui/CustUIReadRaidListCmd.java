/*
 * Reads the village's raid lists: run writes a log entry naming the village, then queues a
 * FarmListTask wrapped in a progress listener whose result goes straight to the caller's handler.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.read.FarmListTask;
import com.taldavik.trbuilder.task.TaskHandler;

/**
 * Read farm list command class.
 *
 */
public class CustUIReadRaidListCmd extends CustUICmd {

    private VillageData villageData = null;
    private AccountController accountInfo = null;

    /**
     * The account controller comes from the village, so the village must carry one.
     */
    public CustUIReadRaidListCmd(VillageData villageData) {
        this.villageData = villageData;
        this.accountInfo = villageData.accountInfo;
    }

    @Override
    public boolean run(TaskHandler onCommandResult) {
        String log = AppContext.getContext().getResources().getString(R.string.Log_ReadRaidList);
        accountInfo.addLog(String.format(log, villageData.name));
        // run returns true as soon as the task is queued, before any result exists.
        TaskProgressListener task = new TaskProgressListener(new FarmListTask(accountInfo, villageData));
        task.setListener(onCommandResult);
        accountInfo.commandQueue.enqueue(task);
        return true;
    }
}
