package com.taldavik.trbuilder.task.read;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustUITradeRouteEnableCmd;
import com.taldavik.trbuilder.data.JsonTradeRoute;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher.UpdateFlag;
import com.taldavik.trbuilder.task.step.ScriptStep;
import com.taldavik.trbuilder.task.step.TaskStep;
import com.taldavik.trbuilder.task.step.UrlStep;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * Switches one existing trade route on or off and stores the routes the script returns.
 */
public class EnableTradeRouteTask extends VillageTask {

    public EnableTradeRouteTask(AccountController accountController, VillageData villageData, CustUITradeRouteEnableCmd cmd) {
        super(accountController, villageData);
        String url = String.format(Locale.ENGLISH, "/build.php%st=0&gid=17",
                accountController.buildVillageQuery(villageData, false));
        this.steps.add(new UrlStep(url, "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // Example: route 7 with enable false gives "changeState(7, false);". %b prints true or
        // false.
        String script = String.format(Locale.ENGLISH, "changeState(%d, %b);", cmd.tradeRouteId, cmd.enable);
        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + script, "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                // The same script both changes the state and prints the routes, so the html here
                // is parsed as the route list.
                JsonTradeRoute jsonTradeRoute = AppUtils.createGson().fromJson(html, JsonTradeRoute.class);
                // This flag belongs to the whole response, not to the route being toggled.
                // Switching a route off still succeeds while the flag is true.
                if (!jsonTradeRoute.enabled) {
                    return StepResult.STEP_FAIL;
                }
                villageData.tradeRoute.mergeFrom(jsonTradeRoute);
                ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRADE_ROUTE, villageData.getVillageId());
                return StepResult.STEP_SUCCESS;
            }
        }));
    }

    @Override
    public String getDescription() {
        return AppContext.getContext().getResources().getString(R.string.enable_trade_route);
    }
}
