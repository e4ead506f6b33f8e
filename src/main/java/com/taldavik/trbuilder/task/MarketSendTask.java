/*
 * Sends resources from one village to another with a MarketSend script and acts on the JSON reply.
 * The constructor copies the destination's coordinates, builds the send URL and snapshots the
 * source's free merchants. It also drops the first URL when the status text already shows the
 * matching marketplace page. onPageLoaded parses JSON replies, updates carry and free merchants,
 * and branches on the error id. A drop in free merchants also counts as success. On success it
 * sets arrival and return times and advances the command. Otherwise it may insert "market_step" to
 * retry.
 */
package com.taldavik.trbuilder.task;

import android.text.TextUtils;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.data.JsonMarketResult;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Date;
import java.util.Locale;

/**
 * 使用JsonMarketResult处理返回数据
 */

public class MarketSendTask extends BaseTask {

    private CustMarketCmd marketCmd = null;

    /**
     * Trip time in milliseconds, parsed from the reply's H:M:S time. It stays 0 when no such time
     * arrives.
     */
    private long tripMillis = 0;

    /**
     * Set either by a "success" error id or by the merchant-drop check. It decides whether the
     * command is advanced.
     */
    private boolean succeeded = false;

    private VillageData srcVillage = null;

    /**
     * Free merchants of the source village when the task is built. After a reply it is compared
     * with the updated free count.
     */
    private int curMerchants;

    /**
     * Uses usedMerchants for flexible commands and merchants otherwise. It appears only in the
     * success log lines.
     */
    private int workMerchant;

    public MarketSendTask(AccountController context, String url, CustMarketCmd command, String startMessage) {
        super(context, url, null, null, startMessage);
        marketCmd = command;

        // If the destination is not one of the account's villages, posX and posY keep the values
        // the command already holds.
        VillageData targetDestVillageData = context.getAccountData().getVillageById(marketCmd.destVillageID);
        if (targetDestVillageData != null) {
            marketCmd.posX = targetDestVillageData.x;
            marketCmd.posY = targetDestVillageData.y;
        }

        // 修改Market Step 数据
        setPageUrl(AppManager.getInstance().texts.get("market_send") +
                String.format(Locale.ENGLISH, "MarketSend(%d, %d, %d ,%d, %d, %d);",
                marketCmd.posX, marketCmd.posY,
                marketCmd.res.l1,
                marketCmd.res.l2,
                marketCmd.res.l3,
                marketCmd.res.l4));

        // Requires the source village and its site with gid 17 to exist; otherwise this line
        // throws a NullPointerException. Both "&id=" and "?id=" forms are built so the id matches
        // whether or not it is the first query parameter.
        int bid = context.getAccountData().getVillageById(marketCmd.srcVillageID).getSiteByGid(17).getBid();
        String ampId = "&id=" + bid;
        String queryId = "?id=" + bid;
        // For example, with bid 25 a status text containing "t=5" and "&id=25" matches, and the
        // first URL is cleared.
        if (context.statusText != null && context.statusText.contains("t=5") &&
                (context.statusText.contains("&gid=17") || context.statusText.contains(ampId) || context.statusText.contains(queryId))){
            setFirstUrl("");
        }

        srcVillage = context.getAccountData().getVillageById(marketCmd.srcVillageID);
        curMerchants = srcVillage.custMarketCmdHandler.merchant.free;

        if (marketCmd.bFlexible) {
            workMerchant = marketCmd.usedMerchants;
        } else {
            workMerchant = marketCmd.merchants;
        }
    }

    @Override
    public boolean advance(){
        return super.advance();
    }

    @Override
    public void onPageLoaded(String url, String page) {
        // Replies that do not start with "{" skip all JSON handling and go straight to the base
        // class.
        if (!page.startsWith("{")) {
            super.onPageLoaded(url, page);
            return;
        }
        JsonMarketResult jsonObject = AppUtils.createGson().fromJson(page, JsonMarketResult.class);

        boolean error_record = false;

        // A reply with carry 0 skips every branch here, so error_record stays false and only the
        // merchant-drop check below can report success.
        if (jsonObject.getCarry() != 0){
            context.getAccountData().getVillageById(marketCmd.srcVillageID).custMarketCmdHandler.carry = jsonObject.getCarry();
            context.getAccountData().getVillageById(marketCmd.srcVillageID).custMarketCmdHandler.merchant.free = jsonObject.getFree();
            String errorId = jsonObject.getError();

            AppUtils.logMessage(context, page);
            if (!TextUtils.isEmpty(jsonObject.getErrorDesc())) {
                context.addLog(jsonObject.getErrorDesc());
            }

            // All four checks use contains, so an error id only has to include the keyword.
            if (errorId.contains("success")) {
                succeeded = true;
                String timeStr = jsonObject.getTime();
                // If the time is not in H:M:S form, tripMillis stays 0 and only the 10 s margin
                // is added below. The snapshot is refreshed here so the drop check does not fire a
                // second time.
                if (timeStr.matches("\\d+:\\d+:\\d+")) {
                    curMerchants = srcVillage.custMarketCmdHandler.merchant.free;
                    // 计算送到目标点的时间,单位为秒
                    tripMillis = AppUtils.parseDuration(timeStr) * 1000L;
                }
                insertUrl(AppManager.getInstance().texts.get("enterDorf2"));

                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MERCHANT_INFO, marketCmd.srcVillageID);
            } else if (errorId.contains("dest_fail")) {
                // REASON_DEST_NONE is set only when the destination is not in the account;
                // otherwise the reason is left unchanged.
                if (srcVillage.accountInfo.getAccountData().getVillageById(marketCmd.destVillageID) == null) {
                    marketCmd.setReason(CustMarketCmd.REASON_DEST_NONE);
                }
                insertUrl(AppManager.getInstance().texts.get("enterDorf2"));
                error_record = true;
            } else if (errorId.contains("resource_not_enough")) {
                marketCmd.setReason(CustMarketCmd.REASON_RESOURCE_NOT_ENOUGH);
                // Interval commands restart their interval from now even though nothing was sent.
                if (marketCmd.bInterval) {
                    marketCmd.lastTime.setTime(System.currentTimeMillis());
                }
                error_record = true;
            } else if (errorId.contains("merchants_not_enough")) {
                insertUrl(AppManager.getInstance().texts.get("enterDorf2"));
                marketCmd.setReason(CustMarketCmd.REASON_MERCHANT_NOT_ENOUGH);
                context.addLog(context.getStrings().logs[4]);
                if (marketCmd.bInterval) {
                    marketCmd.lastTime.setTime(System.currentTimeMillis());
                }
                // 5分钟之后刷新商人
                srcVillage.custMarketCmdHandler.mustRefreshDate.setTime(System.currentTimeMillis() + 5 * 60000L);
                error_record = true;
            }
        }
        // 当上述几种情况无法出现但是商人却被消耗了，则还是认为任务是执行成功了
        if (curMerchants - srcVillage.custMarketCmdHandler.merchant.free > 0 && !error_record) {
            AppUtils.logMessage(context, "curMerchants = "+curMerchants);
            AppUtils.logMessage(context, "villageData.custMarketCmdHandler.merchant.free = "+srcVillage.custMarketCmdHandler.merchant.free);
            AppUtils.logMessage(context, "workMerchant = "+workMerchant);
            succeeded = true;
        }

        if (succeeded) {
            // For example, a time of 0:10:00 gives tripMillis 600000: arrival is now plus 610 s
            // and return is now plus 1210 s, each with the 10 s margin.
            marketCmd.arriveTime = new Date(System.currentTimeMillis() + tripMillis + 10000L);
            marketCmd.backTime = new Date(System.currentTimeMillis() + 2 * tripMillis + 10000L);
            marketCmd.setReason(CustMarketCmd.REASON_WORKING);
            marketCmd.state = 2;

            marketCmd.curTimes++;
            // The interval is re-randomized before lastTime is reset, so the next run is measured
            // from this send.
            marketCmd.randomizeInterval();
            marketCmd.lastTime = new Date();

            if (context.getAccountData().getVillageById(marketCmd.destVillageID) != null) {
                AppUtils.logMessage(context, String.format(Locale.ENGLISH, "target:%s times: %d, arrive: %s, back: %s",
                        context.getAccountData().getVillageById(marketCmd.destVillageID).name,
                        marketCmd.curTimes,
                        AccountController.dateFormat.format(marketCmd.arriveTime),
                        AccountController.dateFormat.format(marketCmd.backTime)));
            }

            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST, marketCmd.srcVillageID);
        } else if (marketCmd.getReason() == CustMarketCmd.REASON_NONE || marketCmd.bInterval) {
            insertUrl(AppManager.getInstance().texts.get("market_step"));
        }

        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        super.onFinished(url, page);
    }
}
