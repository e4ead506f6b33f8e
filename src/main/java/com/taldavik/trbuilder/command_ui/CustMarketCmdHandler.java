/*
 * Runs the market send commands of one village. Each pass checks that building 17 exists,
 * refreshes the market page when it is due or stale, recomputes every command's state and amounts,
 * and enqueues a send for the first ready command. updateCmdState moves commands from idle (1) to
 * on the way (2) to back (3), frees merchants into the shared merchant count and sets each
 * command's reason. computeCmdResources turns source lower limits and destination upper limits
 * into the amounts to ship, and uses fairDistribution when a balancing strategy is set. Work is
 * only queued while the account's command queue is empty, and a due refresh takes the pass ahead
 * of a send.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.data.JsonMerchants;
import com.taldavik.trbuilder.data.ResDouble;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.MarketSendTask;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class CustMarketCmdHandler extends BaseCmdHandler<CustMarketCmd> {
    /**
     * Time of the last completed refresh. It is set only when the refresh response arrives, and it
     * starts at the epoch so the first check sees the market as stale.
     */
    public Date marketRefreshDate;
    /**
     * Hard deadline for the next refresh, whatever the settings; it starts 2200 seconds after
     * construction.
     */
    public Date mustRefreshDate;
    /**
     * Shared merchant count: free goes up when a command's merchants come back and is compared
     * with each command's merchant need.
     */
    public JsonMerchants merchant;
    /**
     * Amount one merchant carries, used to turn resource totals into merchant counts and back.
     */
    public int carry;

    public CustMarketCmdHandler() {
        super();
        marketRefreshDate = null;
        mustRefreshDate = null;
        merchant = new JsonMerchants();
        carry = 1000;
        marketRefreshDate = new Date(0);
        mustRefreshDate = DateUtils.addSeconds(new Date(), 2200);
    }

    /**
     * Refreshes when the last refresh is older than 120000 ms (2 minutes). The gid argument is not
     * read.
     */
    public boolean refreshMarketIfStale(int gid)
    {
        // Example: a refresh 150000 ms ago exceeds 120000, so a refresh is queued and the caller
        // ends its pass.
        long stDiff = System.currentTimeMillis() - marketRefreshDate.getTime();
        if (stDiff > 120000L) {
            AppUtils.logMessage(accountInfo, "market of village " + villageData.name + " refresh market date" + AppUtils.formatDateTime(marketRefreshDate));
            sendMarketRefresh();
            return true;
        }
        return false;
    }

    public boolean refreshMarketIfDue()
    {
        Date now = new Date();
        long stDiff = now.getTime() - marketRefreshDate.getTime();
        // Refreshes when the age exceeds the account's refreshTime and the village's
        // autoRefreshBuilding[16] flag is on, or when the hard deadline has passed regardless of
        // that flag.
        if ((stDiff > accountInfo.getAccountData().refreshTime && villageData.autoRefreshBuilding[16]) || now.getTime() > mustRefreshDate.getTime()) {
            // The deadline moves on 2200 seconds from its previous value, not from now.
            mustRefreshDate = DateUtils.addSeconds(mustRefreshDate, 2200);
            AppUtils.logMessage(accountInfo, "merchant of " + villageData.name + " refresh date" + AppUtils.formatDateTime(marketRefreshDate));
            sendMarketRefresh();
            return true;
        }
        return false;
    }

    private void sendMarketRefresh()
    {
        // Refresh and send use the same page address, built from the query that buildVillageQuery
        // returns for this village.
        String url = String.format(Locale.ENGLISH, "/build.php%st=5&gid=17", accountInfo.buildVillageQuery(villageData, false));
        RefreshTask task = new RefreshTask(accountInfo, url, null, null,
                String.format(accountInfo.getStrings().logs[15],
                        villageData.name));
        task.setListener(new TaskHandler() {
            @Override
            public void handleResponse(String redirectUrl, String response) {
                // Only a handled response moves the refresh time forward; until then the old time
                // stays in place.
                marketRefreshDate.setTime(System.currentTimeMillis());
            }

            @Override
            public void canExecute() {
            }
        });
        accountInfo.commandQueue.enqueue(task);
    }

    @Override
    public void processCommands()
    {
        // Nothing runs for a village without building 17.
        if (!villageData.custBuildCmdHandler.hasBuilding(17)) {
            return;
        }
        if (refreshMarketIfDue()) {
            return;
        }
        CustMarketCmd cmd;
        // Commands are only processed while the queue has no next command, so each pass enqueues
        // at most one send.
        if (accountInfo.commandQueue.nextCommand() == null && getCommandCount() > 0) {
            refreshCmdStates();
            cmd = findReadyCmd();
            if (cmd != null) {
                // A command bound to a village the account no longer lists blocks this pass
                // without being removed here.
                if (cmd.destVillageID != 0 && accountInfo.getAccountData().getVillageById(cmd.destVillageID) == null) {
                    return;
                }
                if (refreshMarketIfStale(17)) {
                    return;
                }
                // With a balancing strategy, a flexible command probes for the largest merchant
                // count that keeps the reason at REASON_NONE. Each updateCmdState call raises
                // merchants by one and recomputes the amounts, and the first failing count is
                // undone. Example: configured 2, counts 3 and 4 pass, 5 fails, so 4 is used. The
                // amounts are then recomputed for that count and stored with usedMerchants, and
                // the configured count is put back for later passes.
                if (cmd.bFlexible) {
                    int merchants = cmd.merchants;
                    int raised = 0;
                    while (cmd.getReason() == CustMarketCmd.REASON_NONE && cmd.strategy != CustMarketCmd.STRATEGY_NONE) {
                        cmd.merchants++;
                        updateCmdState(cmd);
                        raised = 1;
                    }
                    if (raised == 1) {
                        cmd.merchants--;
                    }
                    computeCmdResources(cmd);
                    cmd.usedMerchants = cmd.merchants;
                    cmd.merchants = merchants;
                    // The reason is forced back to REASON_NONE so the send below goes ahead even
                    // though the last probe set a failing reason.
                    cmd.setReason(CustMarketCmd.REASON_NONE);
                }
                // A command whose amounts came out all zero sends nothing this pass.
                if (cmd.res.sum() != 0) {
                    String url = String.format(Locale.ENGLISH, "/build.php%st=5&gid=17", accountInfo.buildVillageQuery(villageData, false));
                    String desVillageName;
                    // Commands without a destination village are labelled by their coordinates.
                    if (cmd.destVillageID == 0)
                        desVillageName = String.format(Locale.ENGLISH, "(%d,%d)", cmd.posX, cmd.posY);
                    else {
                        if (accountInfo.getAccountData().getVillageById(cmd.destVillageID) == null) {
                            removeCommand(cmd);
                            return;
                        }
                        desVillageName = accountInfo.getAccountData().getVillageById(cmd.destVillageID).name;
                    }
                    // The send is also held back whenever villageData.isCelebrationFirst() returns
                    // false.
                    if (cmd.res.sum() == 0 || !villageData.isCelebrationFirst())
                        return;
                    accountInfo.commandQueue.enqueue(new MarketSendTask(accountInfo, url, cmd,
                            String.format(accountInfo.getStrings().logs[17],
                                    villageData.name, desVillageName,
                                    cmd.res.toString())));
                }
            }
        }
    }

    private void refreshCmdStates()
    {
        boolean changed = false;
        // Walks from the end so that a command removed by updateCmdState does not shift the ones
        // still to be visited.
        for (int index = getCommandCount() - 1; index >= 0; index--) {
            changed |= updateCmdState(getCommand(index));
        }

        if (changed) {
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST,
                    villageData.getVillageId());
        }
    }

    /**
     * Advances one command's trip state against the clock and re-evaluates why it may not run.
     * Returns true when something shown in the list changed or when the command was removed.
     */
    private boolean updateCmdState(CustMarketCmd cmd)
    {
        AccountData accountData = accountInfo.getAccountData();
        Date now = new Date();
        // A zero merchant count is derived from the amounts. Example: 2500 resources with carry
        // 1000 gives Math.round(2.5) = 3.
        if (cmd.merchants == 0)
            cmd.merchants = Math.round((float) cmd.res.sum() / carry);
        boolean changed = false;
        // REASON_DEST_NONE commands are frozen: no state change and no reason update.
        if (cmd.getReason() == CustMarketCmd.REASON_DEST_NONE) {
            return false;
        }
        VillageData destVillage = accountData.getVillageById(cmd.destVillageID);
        if (cmd.state != 1) {
            // On arrival the load is added to the destination's known resources only when its
            // resource snapshot (bakDate) is older than the arrival time.
            if (destVillage != null && cmd.arriveTime.before(now) && cmd.state == 2) {
                //arrived
                if (destVillage.resInfo.bakDate.before(cmd.arriveTime))
                    destVillage.addResources(cmd.res);
                cmd.state = 3;
            }
            // Once the merchants are back they return to the shared free count. Flexible commands
            // return usedMerchants, because their probed count may differ from the configured one;
            // other commands return merchants.
            if (cmd.backTime.before(now)) {
                //received back
                cmd.state = 1;
                cmd.setReason(CustMarketCmd.REASON_NONE);
                if (cmd.bFlexible) {
                    merchant.free += cmd.usedMerchants;
                    cmd.usedMerchants = cmd.merchants;
                } else
                    merchant.free += cmd.merchants;
                changed = true;
            }
        }
        // Idle commands get fresh amounts, a valid interval and a merchant check. Only the
        // merchant reason is toggled here, so a limit reason set by computeCmdResources is kept.
        if (cmd.state == 1) {
            //update merchants
            computeCmdResources(cmd);
            cmd.checkInterval();
            if (cmd.merchants == 0)
                cmd.merchants = Math.round((float) cmd.res.sum() / carry);
            if (cmd.merchants > merchant.free) {
                if (cmd.getReason() == CustMarketCmd.REASON_NONE) {
                    cmd.setReason(CustMarketCmd.REASON_MERCHANT_NOT_ENOUGH);
                }
            } else {
                if (cmd.getReason() == CustMarketCmd.REASON_MERCHANT_NOT_ENOUGH) {
                    cmd.setReason(CustMarketCmd.REASON_NONE);
                }
            }

        }
        //verify destination
        if (destVillage != null && hasResourceExceeding(cmd.res,
                destVillage.resInfo.storage.add(destVillage.getIncomingResources()),
                destVillage.percentToAmount(cmd.destUpperLimit))) {
            // This is set when the load plus the destination's stored and incoming amounts would
            // pass its upper limit. The source lower-limit check below is only reached when this
            // one does not fire.
            if (cmd.getReason() != CustMarketCmd.REASON_MORE_THAN_TOP_AFTER) {
                cmd.setReason(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER);
                changed = true;
            }
        }
        //verify source
        else if (hasResourceBelow(cmd.res,
                villageData.resInfo.storage,
                villageData.percentToAmount(cmd.srcLowerLimit))) {
            if (cmd.getReason() != CustMarketCmd.REASON_LESS_THAN_LOW_AFTER) {
                cmd.setReason(CustMarketCmd.REASON_LESS_THAN_LOW_AFTER);
                changed = true;
            }
        }
        // A command with a nonzero limitTimes is removed once curTimes reaches that limit, but
        // only while it is idle, when its merchants have already been returned.
        if (cmd.curTimes == cmd.limitTimes && cmd.limitTimes != 0 && cmd.state == 1) {
            removeCommand(cmd);
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST,
                    villageData.getVillageId());
            return true;
        }
        return changed;
    }

    /**
     * Only resources actually being sent are checked, so a zero amount never counts as exceeding.
     * Example: sending 500 to storage 9700 with cap 10000 gives 10200 > 10000, so the result is
     * true.
     */
    public boolean hasResourceExceeding(ResInt res, ResDouble storage, ResInt targetCap)
    {
        if (res.l1 != 0 && res.l1 + storage.l1 > targetCap.l1)
            return true;
        if (res.l2 != 0 && res.l2 + storage.l2 > targetCap.l2)
            return true;
        if (res.l3 != 0 && res.l3 + storage.l3 > targetCap.l3)
            return true;
        return res.l4 != 0 && res.l4 + storage.l4 > targetCap.l4;
    }
    /**
     * Mirror test on the sending side. Example: storage 1000, sending 300 and a lower amount of
     * 800 gives 700 < 800, so the result is true.
     */
    public boolean hasResourceBelow(ResInt res, ResDouble storage, ResInt targetCap)
    {
        if (res.l1 != 0 && storage.l1 - res.l1 < targetCap.l1)
            return true;
        if (res.l2 != 0 && storage.l2 - res.l2 < targetCap.l2)
            return true;
        if (res.l3 != 0 && storage.l3 - res.l3 < targetCap.l3)
            return true;
        return res.l4 != 0 && storage.l4 - res.l4 < targetCap.l4;
    }

    /**
     * Returns the first command in list order that is unpaused and either idle with REASON_NONE or
     * due by interval. Due by interval means bInterval is set and lastTime is older than interval
     * minutes (10 gives 600000 ms), whatever the command's state or reason. REASON_DEST_NONE
     * commands are never returned.
     */
    private CustMarketCmd findReadyCmd() {
        for (int i = 0; i < getCommandCount(); ++i) {
            if (getCommand(i).getReason() == CustMarketCmd.REASON_DEST_NONE)
                continue;
            if (!getCommand(i).bPause && getCommand(i).state == 1 && getCommand(i).getReason() == CustMarketCmd.REASON_NONE)
                return getCommand(i);
            if (!getCommand(i).bPause && getCommand(i).bInterval && (System.currentTimeMillis() - getCommand(i).lastTime.getTime()) > getCommand(i).interval * 60000)
                return getCommand(i);
        }
        return null;
    }

    // Hands out total in steps of up to 100 to the resource with the most available,
    // until total, availability or limits run out, and sets the reason on cmd.
    private int[] fairDistribution(int[] available,int[] limit,int total, CustMarketCmd cmd, boolean bSourceLowerLimit)
    {
        int[] sent = {0, 0, 0, 0};
        boolean[] able = {true, true, true, true};
        int max = 0, i = 0, sendOneTime;
        int nLimit = 0, nAvailable = 0;
        // Each round picks the still-able resource with the largest remaining available amount,
        // with ties going to the higher index, and moves up to 100 of it. Example: available
        // {300,300,0,0}, ample limits and total 400 give {200,200,0,0}.
        while(total > 0) {
            max = -1;
            //find max
            for(int j = 0; j < 4; j++) {
                if (max <= available[j] && able[j]) {
                    max = available[j];
                    i = j;
                }
            }
            // All four resources are blocked.
            if (max == -1) {
                break;
            }
            sendOneTime = 100;
            if (sendOneTime > total) {
                sendOneTime = total;
            }
            // A resource with no room left is dropped without using any of the total.
            if (limit[i] <= 0) {//limit <= 0, will not send this resource.
                able[i] = false;
                nLimit++;
                continue;
            }
            if (sendOneTime <= available[i] && sendOneTime <= limit[i]) {
                // Both arrays are decremented in place; computeCmdResources builds fresh arrays
                // for each call.
                available[i] -= sendOneTime;
                limit[i] -= sendOneTime;
            }
            else {
                // When the step does not fit, the resource gets what is left of the smaller bound
                // and is dropped. The counters record whether availability, the limit or both
                // stopped it.
                able[i] = false;
                if (sendOneTime > available[i] && sendOneTime > limit[i]) {
                    nAvailable++;
                    nLimit++;
                    sendOneTime = available[i] < limit[i] ? available[i] : limit[i];
                }
                else if (sendOneTime > available[i]) {
                    nAvailable++;
                    sendOneTime = available[i];
                }
                else {
                    nLimit++;
                    sendOneTime = limit[i];
                }
            }
            sent[i] += sendOneTime;
            total -= sendOneTime;
        }
        // With bSourceLowerLimit, available is the source and limit is the destination, so limit
        // stops mean REASON_MORE_THAN_TOP_AFTER; the false call swaps the arrays and so swaps the
        // reasons. When nothing was sent, the reason is set only if all four resources were
        // stopped on the same side, and the availability test runs second.
        if (sent[0] + sent[1] + sent[2] + sent[3] == 0) {
            if (nLimit >= 4) {
                if (bSourceLowerLimit)
                    cmd.setReason(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER);
                else
                    cmd.setReason(CustMarketCmd.REASON_LESS_THAN_LOW_AFTER);
            }
            if (nAvailable >= 4) {
                if (bSourceLowerLimit)
                    cmd.setReason(CustMarketCmd.REASON_LESS_THAN_LOW_AFTER);
                else
                    cmd.setReason(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER);
            }
        }
        else if(total > 0) {
            // When the total was only partly filled, the side that stopped more resources decides
            // the reason, with ties going to the limit side.
            if (nLimit >= nAvailable) {
                if (bSourceLowerLimit)
                    cmd.setReason(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER);
                else
                    cmd.setReason(CustMarketCmd.REASON_LESS_THAN_LOW_AFTER);
            }
            else {
                if (bSourceLowerLimit)
                    cmd.setReason(CustMarketCmd.REASON_LESS_THAN_LOW_AFTER);
                else
                    cmd.setReason(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER);
            }
        }
        else {
            // When the total was fully filled, only the merchant count can still block the send.
            if (cmd.merchants > merchant.free) {
                cmd.setReason(CustMarketCmd.REASON_MERCHANT_NOT_ENOUGH);
            } else
                cmd.setReason(CustMarketCmd.REASON_NONE);
        }
        return sent;
    }

    /**
     * Sets cmd.res and the command's reason according to its strategy. The inputs are the source's
     * storage above its lower limit and the destination's room under its upper limit.
     */
    public void computeCmdResources(CustMarketCmd cmd)
    {
        ResInt sresLimit;
        ResInt desresLimit;
        VillageData destVillage = accountInfo.getAccountData().getVillageById(cmd.destVillageID);
        cmd.res.clampNegatives();
        //source resources
        sresLimit = new ResInt(villageData.resInfo.storage);
        // sresLimit is what the source may give: storage minus the amount allowed by
        // srcLowerLimit, clamped at zero.
        sresLimit.subtract(villageData.percentToAmountAllowed(cmd.srcLowerLimit));
        sresLimit.clampNegatives();
        //dest resources
        if (destVillage == null)
            desresLimit = new ResInt(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        else {
            // Destination room is the allowed upper amount minus storage and incoming resources.
            // Without a destination village the room is unlimited.
            desresLimit = destVillage.percentToAmountAllowed(cmd.destUpperLimit);
            desresLimit.subtract(destVillage.resInfo.storage);
            desresLimit.subtract(destVillage.getIncomingResources());
            desresLimit.clampNegatives();
        }

        //make decision
        if (cmd.strategy == CustMarketCmd.STRATEGY_NONE) {
            // With no strategy, the configured amounts are sent as they are, and the merchant
            // count is their total divided by carry and rounded up: 2500 gives 3, 2000 gives 2.
            // The source limit is checked first, then the destination, then merchants.
            cmd.merchants = cmd.res.sum() / carry + (cmd.res.sum() % carry != 0 ? 1 : 0);
            if (sresLimit.anyLess(cmd.res))
                cmd.setReason(CustMarketCmd.REASON_LESS_THAN_LOW_AFTER);
            else if (desresLimit.anyLess(cmd.res))
                cmd.setReason(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER);
            else if (merchant.free < cmd.merchants)
                cmd.setReason(CustMarketCmd.REASON_MERCHANT_NOT_ENOUGH);
            else
                cmd.setReason(CustMarketCmd.REASON_NONE);
        } else {
            // The balancing strategies ship as much as carry times merchants allows. Example:
            // carry 1000 and 3 merchants give 3000.
            int carry_all = carry * cmd.merchants;
            //we've to distribute dealer-carrying capacity fairly to 4 resource types.
            //availability of each resource varies, hence we use greedy approach
            int[] shipRes;    //resources to ship.
            int[] availableRes; //resources available
            int[] limitRes;    //res limit
            availableRes = new int[]{sresLimit.l1, sresLimit.l2, sresLimit.l3, sresLimit.l4};
            limitRes = new int[]{desresLimit.l1, desresLimit.l2, desresLimit.l3, desresLimit.l4};
            for (int i = 0; i < 4; ++ i) {
                if (availableRes[i] < 0)
                    availableRes[i] = 0;
                if (limitRes[i] < 0)
                    limitRes[i] = 0;
            }
            // A zero bound stops a resource in fairDistribution whichever array it is passed as.
            // So bNoCrop and bOnlyCrop exclude those resources under either strategy.
            if (cmd.bNoCrop)
                availableRes[3] = 0;
            if (cmd.bOnlyCrop) {
                availableRes[0] = availableRes[1] = availableRes[2] = 0;
            }
            shipRes = new int[]{0,0,0,0};
            // The source-keeping strategy passes source availability first. The destination
            // strategy swaps the arrays, so the greedy choice follows the destination's room
            // instead. Any other strategy value ships nothing.
            if (cmd.strategy == CustMarketCmd.STRATEGY_BALANCE_SRC_RES_LOWER_LIMIT)//keep source resource
                shipRes = fairDistribution(availableRes, limitRes, carry_all, cmd, true);
            else if (cmd.strategy == CustMarketCmd.STRATEGY_BALANCE_DEST_RES_UPPER_LIMIT)//keep dest resource
                shipRes = fairDistribution(limitRes, availableRes, carry_all, cmd, false);
            cmd.res.l1 = shipRes[0];
            cmd.res.l2 = shipRes[1];
            cmd.res.l3 = shipRes[2];
            cmd.res.l4 = shipRes[3];
        }
        // A single-merchant load blocked by the destination limit still goes if the destination's
        // stored plus incoming total is under half its allowed total. Example: allowed total 40000
        // and stored plus incoming 15000, which is under 20000. Each amount is then cut to the
        // room left under the upper limit, counted from storage alone, and the reason is cleared.
        if(destVillage != null && carry >= cmd.res.sum() && cmd.merchants == 1) {
            ResInt upperLimit = destVillage.percentToAmountAllowed(cmd.destUpperLimit);
            int storageLimit = upperLimit.sum();
            if ((cmd.getReason() == CustMarketCmd.REASON_MORE_THAN_TOP_AFTER)) {
                ResInt storage = new ResInt(destVillage.resInfo.storage);
                storage.add(destVillage.getIncomingResources());
                if (storage.sum() < storageLimit/2) {
                    int wood = (int)(upperLimit.l1 - destVillage.resInfo.storage.l1);
                    cmd.res.l1 = cmd.res.l1 < wood ? cmd.res.l1 : wood;
                    int clay = (int)(upperLimit.l2 - destVillage.resInfo.storage.l2);
                    cmd.res.l2 = cmd.res.l2 < clay ? cmd.res.l2 : clay;
                    int iron = (int)(upperLimit.l3 - destVillage.resInfo.storage.l3);
                    cmd.res.l3 = cmd.res.l3 < iron ? cmd.res.l3 : iron;
                    int crop = (int)(upperLimit.l4 - destVillage.resInfo.storage.l4);
                    cmd.res.l4 = cmd.res.l4 < crop ? cmd.res.l4 : crop;
                    cmd.setReason(CustMarketCmd.REASON_NONE);
                }
            }
        }
        // With the account's roundTransfer on, balancing amounts are rounded down to whole
        // hundreds, so 1234 becomes 1200.
        if (accountInfo.getAccountData().roundTransfer && cmd.strategy != CustMarketCmd.STRATEGY_NONE) {
            cmd.res.l1 = cmd.res.l1 - cmd.res.l1%100;
            cmd.res.l2 = cmd.res.l2 - cmd.res.l2%100;
            cmd.res.l3 = cmd.res.l3 - cmd.res.l3%100;
            cmd.res.l4 = cmd.res.l4 - cmd.res.l4%100;
        }
        // A final clamp turns any negative amount, such as one left by the room cut above, into
        // zero.
        cmd.res.clampNegatives();
    }
    /**
     * An index of -1 appends; any other index inserts at that position.
     */
    public void insertCmd(CustMarketCmd cmd, int index) {
        if (index == -1) {
            addCommand(cmd);
        } else {
            insertCommand(index, cmd);
        }
    }

    /**
     * Returns null when there are no commands.
     */
    public CustMarketCmd getCmdAt(int index) {
        if (getCommandCount() > 0)
            return getCommand(index);
        return null;
    }

    @Override
    public int getCommandType() {
        return 3;
    }
}
