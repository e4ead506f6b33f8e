/*
 * Writes a refresh prompt for one village to the account log, then queues a RefreshTradeRouteTask
 * for that village and always returns true.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.task.read.RefreshTradeRouteTask;

public class CustUITradeRouteRefreshCmd extends CustUICmd {
    private AccountController accountInfo = null;
    private VillageData villageData = null;

    /**
     * 构造函数
     */
    public CustUITradeRouteRefreshCmd(VillageData villageData) {
        accountInfo = villageData.accountInfo;
        this.villageData = villageData;
    }

    @Override
    public boolean run(TaskHandler handler) {
        String text = AppContext.getContext().getResources().getString(R.string.refresh_trade_route_prompt);
        // The prompt is given two arguments: the village name and an empty string.
        accountInfo.addLog(String.format(text, villageData.name, ""));

        // Unlike the add and enable commands, no command object is passed to this task, so there
        // are no fields the caller must fill first.
        TaskProgressListener task = new TaskProgressListener(new RefreshTradeRouteTask(accountInfo, villageData));
        accountInfo.commandQueue.enqueue(task);
        task.setListener(handler);
        return true;
    }
}
