package com.taldavik.trbuilder.task.read;

import com.google.gson.Gson;
import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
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
 * Reloads the trade routes and the village list offered when adding one. No route is changed.
 */
public class RefreshTradeRouteTask extends VillageTask {
    public RefreshTradeRouteTask(AccountController accountController, VillageData villageData) {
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

        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + "outputJson();", "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                // Here a parse failure returns STEP_FAIL instead of throwing out of the step.
                Gson gson = AppUtils.createGson();
                JsonTradeRoute jsonTradeRoute;
                try {
                     jsonTradeRoute= gson.fromJson(html, JsonTradeRoute.class);
                } catch (Exception ex) {
                    return StepResult.STEP_FAIL;
                }
                // An empty reply parses to null and fails the step as well.
                if (jsonTradeRoute == null) {
                    return StepResult.STEP_FAIL;
                }
                // A false flag is shown to the user as a gold club requirement, and the step fails
                // without merging anything.
                if (!jsonTradeRoute.enabled) {
                    ToastUtil.show(R.string.gold_club_needed);
                    return StepResult.STEP_FAIL;
                }
                villageData.tradeRoute.mergeFrom(jsonTradeRoute);
                ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRADE_ROUTE, villageData.getVillageId());
                return StepResult.STEP_SUCCESS;
            }
        }));

        // The add form is opened before getVillages() runs, but nothing is submitted.
        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + "openAdd();", "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // This read is merged without an enabled check. The flag is only acted on in the first
        // read.
        this.steps.add(new ScriptStep(AppManager.getInstance().texts.get("trade_route") + "getVillages();outputJson();", "", new TaskStep() {
            @Override
            public TaskStep.StepResult execute(AccountController accountController,
                                               VillageData villageData, String url, String html) {
                JsonTradeRoute jsonTradeRoute;
                try {
                    jsonTradeRoute = AppUtils.createGson().fromJson(html, JsonTradeRoute.class);
                } catch (Exception ex) {
                    return StepResult.STEP_FAIL;
                }
                // An empty reply parses to null and fails the step as well.
                if (jsonTradeRoute == null) {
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
        return AppContext.getContext().getResources().getString(R.string.refresh_trade_route);
    }
}
