/*
 * Reads the village's incoming attacks by queueing an IncomingAttackTask wrapped in a progress
 * listener, with the caller's handler receiving the result.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.read.IncomingAttackTask;
import com.taldavik.trbuilder.task.TaskHandler;

public class CustUIReadIncomingAttackCmd extends CustUICmd {

    private VillageData villageData = null;
    public boolean hasMore = false;
    public boolean workOn = true;
    public int curPage = 1;

    public CustUIReadIncomingAttackCmd(VillageData villageData) {
        this.villageData = villageData;
    }

    /**
     * Returns true right after enqueueing; the result arrives later through onCommandFinish.
     */
    @Override
    public boolean run(TaskHandler onCommandFinish) {
        TaskProgressListener task = new TaskProgressListener(new IncomingAttackTask(
                villageData.accountInfo, this.villageData));
        task.setListener(onCommandFinish);
        villageData.accountInfo.commandQueue.enqueue(task);
        return true;
    }
}
