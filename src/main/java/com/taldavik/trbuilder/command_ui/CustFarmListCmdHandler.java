/*
 * Keeps one command per farm list of this village and sends at most one due list per pass through
 * a FarmListRaidCommand. updateRaids rebuilds the command list from server raid data, reusing
 * existing commands by list id so their settings survive.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.data.JsonFarmList;
import com.taldavik.trbuilder.task.FarmListRaidCommand;

import java.util.ArrayList;
import java.util.Locale;

public class CustFarmListCmdHandler extends BaseCmdHandler<CustFarmListCmd> {

    @Override
    public int getCommandType() {
        return 1;
    }

    /**
     * Among started lists whose interval has passed since lastRaidDate, this picks the one with
     * the fewest sendTimes. On ties the earlier list wins, since only a strictly larger count is
     * replaced. Example: due lists with 4, 2, 2 pick the first 2.
     */
    @Override
    public void processCommands() {
        CustFarmListCmd lastRaidCmd = null;
        for (CustFarmListCmd cmd : getCommands()) {
            cmd.refreshInterval();

            if (cmd.state == CustFarmListCmd.FARMLIST_START &&
                    System.currentTimeMillis() > cmd.lastRaidDate.getTime() + cmd.rand * 60000) {
                if (lastRaidCmd == null
                        || lastRaidCmd.sendTimes > cmd.sendTimes) {
                    lastRaidCmd = cmd;
                }

            }
        }

        if (lastRaidCmd != null) {
            String url = String.format(Locale.ENGLISH,
                    "/build.php%sid=39&tt=99&gid=16",
                    accountInfo.buildVillageQuery(villageData, false));

            FarmListRaidCommand command = new FarmListRaidCommand(accountInfo,
                    url,
                    villageData,
                    lastRaidCmd,
                    String.format(accountInfo.getStrings().logs[25], villageData.name, lastRaidCmd.raid.name));

            accountInfo.commandQueue.enqueue(command);
        }
    }

    /**
     * Linear search by lid; returns null when no command has it.
     */
    CustFarmListCmd findByRaidId(int lid) {
        for (CustFarmListCmd cmd : getCommands()) {
            if (cmd.raid.lid == lid)
                return cmd;
        }
        return null;
    }

    /**
     * Rebuilds the list from the server raids of this village. Known lids keep their settings, and
     * lists absent from raids are dropped.
     */
    public void updateRaids(ArrayList<JsonFarmList.JsonRaid> raids) {
        // The old commands are saved before clearCommands, which also copies them into the
        // removed-command history.
        ArrayList<CustFarmListCmd> cmds = new ArrayList<>();
        // Holds the count of the most recently matched old list and gives it to each new list
        // created after it. New lists that come before any match start at 0.
        int sendTimes = 0;

        if (getCommandCount() != 0) {
            cmds.addAll(getCommands());
            clearCommands();
        }

        for (int i = 0; i < raids.size(); i++) {
            // Raids of other villages are skipped.
            if (villageData.getVillageId() != raids.get(i).did) {
                continue;
            }

            boolean isOldOne = false;
            for (CustFarmListCmd c : cmds) {
                if (c.raid.lid == raids.get(i).lid) {
                    // The raid data is replaced only when refreshSlots is set; otherwise the old
                    // raid object is kept.
                    if (raids.get(i).refreshSlots) {
                        c.raid = raids.get(i);
                    }

                    sendTimes = c.sendTimes;
                    isOldOne = true;
                    addCommand(c);

                    break;
                }
            }

            // A new list starts stopped, with a fresh random interval.
            if (!isOldOne) {
                CustFarmListCmd custFarmListCmd = new CustFarmListCmd();
                custFarmListCmd.raid = raids.get(i);
                custFarmListCmd.sendTimes = sendTimes;
                if (custFarmListCmd.raid.slots == null
                        || custFarmListCmd.raid.slots.length == 0) {
                    custFarmListCmd.state = CustFarmListCmd.FARMLIST_STOP;
                }

                addCommand(custFarmListCmd);
            }
        }

        // An empty result shows a toast and writes the same text to the account log.
        if (this.getCommandCount() == 0) {
            String baseLog = String.format(AppContext.getContext()
                    .getResources()
                    .getString(R.string.nofarmlist_prompt), villageData.name);
            ToastUtil.show(baseLog);
            accountInfo.addLog(baseLog);
        }
    }

}
