package com.taldavik.trbuilder.task.read;

import com.google.gson.Gson;
import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustUITradeRouteAddCmd;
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
 * Queues the steps that add one trade route for the village: load the page, read the routes, open
 * the add form, submit, then read again. Steps run in the order they are added.
 */
public class AddTradeRouteTask extends VillageTask {

    public AddTradeRouteTask(AccountController accountController, VillageData villageData, CustUITradeRouteAddCmd cmd) {
        super(accountController, villageData);
        // The village query goes directly before "t=0", with nothing between them.
        String url = String.format(Locale.ENGLISH, "/build.php%st=0&gid=17",
                accountController.buildVillageQuery(villageData, false));
        // Only loads the page. Every script step after it runs against this page, so this step
        // must stay first.
        this.steps.add(new UrlStep(url, "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // The "trade_route" text is a script prefix, and each step appends one call to it. This
        // first read refreshes the stored routes before anything is added.
        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + "outputJson();", "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                JsonTradeRoute jsonTradeRoute = AppUtils.createGson().fromJson(html, JsonTradeRoute.class);
                // A disabled response fails the task here, before the add form is opened or
                // anything is submitted.
                if (!jsonTradeRoute.enabled) {
                    return StepResult.STEP_FAIL;
                }
                villageData.tradeRoute.mergeFrom(jsonTradeRoute);
                ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRADE_ROUTE, villageData.getVillageId());
                return StepResult.STEP_SUCCESS;
            }
        }));

        // Opening the add form stays before the add() call. Its result is not checked.
        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + "openAdd();", "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // Example: target 12345, resources 100/200/300/400, start 6 and 2 deliveries give
        // "add(12345, 100, 200, 300, 400, 6, 2);" after the prefix. The argument order must match
        // the script's add().
        String scriptWrite = AppManager.getInstance().texts.get("trade_route") +
                String.format(Locale.ENGLISH,
                        "add(%d, %d, %d, %d, %d, %d, %d);",
                        cmd.targetVillageId,
                        cmd.res.l1,
                        cmd.res.l2,
                        cmd.res.l3,
                        cmd.res.l4,
                        cmd.startTime,
                        cmd.deliveries);
        // The output of add() is ignored. Whether the route was created only shows in the read
        // that follows.
        this.steps.add(new ScriptStep(scriptWrite, "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // Re-reads after the add, so the stored routes and the trade route view include the new
        // entry.
        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + "outputJson();", "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                // The page's html also reaches this step; like the first read of
                // RefreshTradeRouteTask, a text that is no JSON fails the step and the next result
                // is read.
                JsonTradeRoute jsonTradeRoute;
                try {
                    jsonTradeRoute = AppUtils.createGson().fromJson(html, JsonTradeRoute.class);
                } catch (Exception ex) {
                    return StepResult.STEP_FAIL;
                }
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
        return AppContext.getContext().getResources().getString(R.string.add_trade_route);
    }
}
