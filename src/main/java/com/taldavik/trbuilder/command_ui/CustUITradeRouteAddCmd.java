/*
 * Logs a description of a new trade route for one village and queues an AddTradeRouteTask. The
 * command itself is handed to that task, so the caller must fill res, startTime, deliveries and
 * targetVillageId before calling run.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.task.read.AddTradeRouteTask;

public class CustUITradeRouteAddCmd extends CustUICmd {
    public ResInt res = new ResInt();
    public int startTime;
    public int deliveries;
    public int targetVillageId;

    private AccountController accountInfo = null;
    private VillageData villageData = null;

    /**
     * 构造函数
     */
    public CustUITradeRouteAddCmd(VillageData villageData) {
        // villageData must not be null, because the account is read from it here.
        accountInfo = villageData.accountInfo;
        this.villageData = villageData;
    }

    @Override
    public boolean run(TaskHandler handler) {
        String text = AppContext.getContext().getResources().getString(R.string.add_trade_route_prompt);
        // The log line shows the village name, resources, start time and delivery count;
        // targetVillageId does not appear in it.
        accountInfo.addLog(String.format(text, villageData.name, res.toString(), startTime, deliveries));

        TaskProgressListener task = new TaskProgressListener(new AddTradeRouteTask(accountInfo, villageData, this));
        accountInfo.commandQueue.enqueue(task);
        task.setListener(handler);
        return true;
    }
}
