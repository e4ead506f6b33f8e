/*
 * Switches one trade route on or off by queuing an EnableTradeRouteTask. Before queuing, it checks
 * the village's stored route list so that a request goes out only when it would change the route's
 * state.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.data.JsonTradeRoute;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.task.read.EnableTradeRouteTask;

import java.util.Locale;

public class CustUITradeRouteEnableCmd extends CustUICmd {
    public int tradeRouteId;
    public boolean enable; // 启用还是禁用
    private AccountController accountInfo = null;
    private VillageData villageData = null;

    /**
     * 构造函数
     */
    public CustUITradeRouteEnableCmd(VillageData villageData) {
        accountInfo = villageData.accountInfo;
        this.villageData = villageData;
    }

    @Override
    public boolean run(TaskHandler handler) {
        // 避免过度请求
        JsonTradeRoute.Route route = villageData.tradeRoute.findRoute(tradeRouteId);
        // An unknown route id, or a route already in the wanted state, sends nothing:
        // handler.canExecute() is called and run returns false.
        if (route == null) {
            handler.canExecute();
            return false;
        } else if (route.enable == enable) {
            handler.canExecute();
            return false;
        }

        String text = AppContext.getContext().getResources().getString(R.string.enable_trade_route_prompt);
        String action;
        if (enable)
            action = AppContext.getContext().getResources().getString(R.string.active);
        else
            action = AppContext.getContext().getResources().getString(R.string.inactive);
        // Locale.ENGLISH keeps the route id in plain digits whatever the device locale. action is
        // the localized word for the requested state.
        accountInfo.addLog(String.format(Locale.ENGLISH, text, route.id, action));

        // The task receives this command and reads tradeRouteId and enable from it. run returns
        // true only on this path, after the task is queued.
        TaskProgressListener task = new TaskProgressListener(new EnableTradeRouteTask(accountInfo, villageData, this));
        accountInfo.commandQueue.enqueue(task);
        task.setListener(handler);
        return true;
    }
}
