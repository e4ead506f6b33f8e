package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.ResBalanceTask;

import java.util.Locale;

/**
 * Holds two balance rules per resource, one for too much and one for too little, and queues a
 * ResBalanceTask on the marketplace when a started rule's condition holds.
 */
public class CustResBalanceCmdHandler extends BaseCmdHandler<CustResBalanceCmd> {
    // The rule the running task applies; set by applyCmd.
    private transient CustResBalanceCmd currentCmd = null;

    public CustResBalanceCmdHandler() {
        for (int gid = 1; gid <= 4; gid++) {
            addCommand(new CustResBalanceCmd(gid, true));
            addCommand(new CustResBalanceCmd(gid, false));
        }
    }

    @Override
    public int getCommandType() {
        return 3;
    }

    @Override
    public void processCommands() {
        for (CustResBalanceCmd cmd : getCommands()) {
            if (!cmd.bStart)
                continue;
            if (villageData.getSiteByGid(17) == null) {
                setError(cmd, CustResBalanceCmd.ERROR_NO_MARKET);
                continue;
            }
            setError(cmd, CustResBalanceCmd.ERROR_NONE);
            if (!isDue(cmd))
                continue;
            String url = String.format(Locale.ENGLISH, "/build.php%st=5&gid=17", accountInfo.buildVillageQuery(villageData, false));
            accountInfo.commandQueue.enqueue(new ResBalanceTask(accountInfo, url, villageData, cmd,
                    villageData.name + ": " + AppContext.getContext().getString(R.string.Balance_Res)));
            return;
        }
    }

    /**
     * Called with the market page parsed: true when the rule is still started and due, and it
     * becomes the rule that applyBalance uses.
     */
    public boolean applyCmd(CustResBalanceCmd cmd) {
        if (!cmd.bStart || !isDue(cmd))
            return false;
        currentCmd = cmd;
        return true;
    }

    /**
     * Shares sum out by the current rule's proportion into average; the parts add up to sum.
     */
    public void applyBalance(int sum, ResInt average) {
        CustResBalanceCmd cmd = currentCmd;
        int[] cap = {villageData.resInfo.maxStorage.l1, villageData.resInfo.maxStorage.l2,
                villageData.resInfo.maxStorage.l3, villageData.resInfo.maxStorage.l4};
        int[] weight = {cmd.proportion.l1, cmd.proportion.l2, cmd.proportion.l3, cmd.proportion.l4};
        int[] part = new int[4];
        boolean[] fixed = new boolean[4];
        int rest = sum;
        if (!cmd.bMore && cmd.forceFull) {
            int i = cmd.gid - 1;
            part[i] = Math.min(cap[i], rest);
            rest -= part[i];
            fixed[i] = true;
        }
        // With limitFull a part above its storage is cut to it, and the others share the rest again.
        boolean cut = true;
        while (cut) {
            cut = false;
            int total = 0;
            for (int i = 0; i < 4; i++)
                if (!fixed[i]) total += weight[i];
            if (total == 0)
                break;
            for (int i = 0; i < 4; i++)
                if (!fixed[i]) part[i] = (int) ((long) rest * weight[i] / total);
            if (cmd.bMore && cmd.limitFull) {
                for (int i = 0; i < 4; i++) {
                    if (!fixed[i] && part[i] > cap[i]) {
                        part[i] = cap[i];
                        rest -= cap[i];
                        fixed[i] = true;
                        cut = true;
                    }
                }
            }
        }
        // What the rounding left over goes to the open resource with the largest weight.
        int left = sum - (part[0] + part[1] + part[2] + part[3]);
        int best = cmd.gid - 1;
        for (int i = 0; i < 4; i++)
            if (!fixed[i] && (fixed[best] || weight[i] > weight[best])) best = i;
        part[best] += left;
        average.set(part[0], part[1], part[2], part[3]);
    }

    private boolean isDue(CustResBalanceCmd cmd) {
        int t = cmd.threshold;
        ResInt limit = villageData.percentToAmount(new ResInt(t, t, t, t));
        double[] stock = {villageData.resInfo.storage.l1, villageData.resInfo.storage.l2,
                villageData.resInfo.storage.l3, villageData.resInfo.storage.l4};
        int[] limits = {limit.l1, limit.l2, limit.l3, limit.l4};
        int i = cmd.gid - 1;
        return cmd.bMore ? stock[i] > limits[i] : stock[i] < limits[i];
    }

    private void setError(CustResBalanceCmd cmd, int error) {
        if (cmd.error != error) {
            cmd.error = error;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_RES_BALANCE_CMD_LIST, villageData.getVillageId());
        }
    }
}
