/*
 * Balances a village's resources in phases kept in balancePhase. Phase 0 parses the page and asks
 * the village's balance handler to accept the command; on acceptance it probes with
 * balance(0,0,0,0). In phase 1, a "js:sum" reply feeds the handler, which fills the command's
 * average, and the average is sent as balance(l1..l4). A "js:success" reply ends the phase, as do
 * more than ten repeats of the same reply. Any other reply probes again. onFinished applies the
 * last page and stamps lastTime only when phase 2 was reached.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustResBalanceCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Date;
import java.util.Locale;

/**
 * 平衡资源
 */

public class ResBalanceTask extends BaseTask {

    /**
     * 0 waits for the handler to accept the command, 1 runs the balance steps, and 2 or more means
     * done.
     */
    private int balancePhase = 0;

    private CustResBalanceCmd balanceCmd = null;

    private VillageData village = null;

    private String lastResponse = "";

    /**
     * Counts consecutive identical replies in phase 1. It is reset whenever the reply changes.
     */
    private int sameCount = 0;

    public ResBalanceTask(AccountController context, String url, VillageData villageData, CustResBalanceCmd command, String startMessage) {
        super(context, url, null, null, startMessage);
        balanceCmd = command;
        village = villageData;
        // Requires a site with gid 17 in the village. The first URL is cleared the same way as in
        // the market send task, but statusText is not null-checked here.
        int bid = villageData.getSiteByGid(17).getBid();
        String ampId = "&id=" + bid;
        String queryId = "?id=" + bid;
        if (context.statusText.contains("t=5") &&
                (context.statusText.contains("&gid=17") || context.statusText.contains(ampId) || context.statusText.contains(queryId))) {
            setFirstUrl("");
        }
    }

    @Override
    public void onPageLoaded(String url, String page) {
        setDelay(2);
        // 检查 是否能执行命令
        if (balancePhase == 0) {
            // 解析执行结果
            context.getAccountData().applyResponse(page);
            // 成功申请
            if (village.custResBalanceCmdHandler.applyCmd(balanceCmd)) {
                insertUrl(AppManager.getInstance().texts.get("balance_step") + "balance(0,0,0,0)");
                balancePhase++;
            }
        } else if (balancePhase == 1) { // 执行
            AppUtils.logMessage(context, "Balance:" + page);
            if (page.startsWith("js:sum")) {
                // For example, "js:sum1200" gives sum 1200, which the handler turns into
                // balanceCmd.average.
                int sum = AppUtils.parseIntStrict(page.substring("js:sum".length()));
                village.custResBalanceCmdHandler.applyBalance(sum, balanceCmd.average);
                String step = String.format(Locale.ENGLISH, "balance(%d,%d,%d,%d);",
                        balanceCmd.average.l1,
                        balanceCmd.average.l2,
                        balanceCmd.average.l3,
                        balanceCmd.average.l4);
                insertUrl(AppManager.getInstance().texts.get("balance_step") + step);
            } else {
                // With sameCount > 10, the eleventh repeat of the same reply, which is the twelfth
                // identical page, moves the phase to 2 without a success.
                if (page.equals(lastResponse)) {
                    sameCount++;
                    if (sameCount > 10) {
                        balancePhase++;
                    }
                }
                if (page.startsWith("js:success")) {
                    insertUrl(AppManager.getInstance().texts.get("enterDorf2"));
                    balancePhase++;
                }

                // Only a task still in phase 1 sends another probe; success or too many repeats
                // stop it.
                if (balancePhase == 1) {
                    insertUrl(AppManager.getInstance().texts.get("balance_step") + "balance(0,0,0,0);");
                }
            }
            if (!page.equals(lastResponse)) {
                sameCount = 0;
            }
            lastResponse = page;
        }

        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        if (balancePhase >= 2) {
            context.getAccountData().applyResponse(page);
            balanceCmd.lastTime = new Date();
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_RES_BALANCE_CMD_LIST, village.getVillageId());
        }
        super.onFinished(url, page);
    }
}
