/*
 * Sends a farm list raid. The constructor sets a parseFarmList script as the main URL and a
 * sendRaid call with the list id and three flags as the page URL. onPageLoaded steps through the
 * loads: step 0 inserts openRaid. Step 1 reads the result: "raid lost" cancels the task and queues
 * a UI read of the raid list, "success" inserts the parse script, and anything else retries
 * openRaid. Step 2 applies the response. onFinished logs the send, updates the command's raid
 * counters and flags the farm list view.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustFarmListCmd;
import com.taldavik.trbuilder.command_ui.CustUIReadRaidListCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.Locale;

public class FarmListRaidCommand extends BaseTask {
    private int step = 0;
    private CustFarmListCmd farmListCmd = null;
    private VillageData village = null;

    public FarmListRaidCommand(AccountController ctx, String url, VillageData village, CustFarmListCmd farmListCmd, String text) {
        super(ctx, url, null, null, text);
        setMainUrl(AppManager.getInstance().texts.get("farmlist_info") + String.format(Locale.ENGLISH, "parseFarmList(%d);", farmListCmd.raid.lid));
        this.farmListCmd = farmListCmd;
        this.village = village;
        // For example, lid 4 with some losses true, all losses false and attack_not_repeat false
        // gives "sendRaid(4, true, false, true);". The last flag is the inverse of
        // attack_not_repeat.
        setPageUrl(AppManager.getInstance().texts.get("send_raid") + String.format(Locale.ENGLISH, "sendRaid(%d, %b, %b, %b);",
                farmListCmd.raid.lid, farmListCmd.attack_some_losses, farmListCmd.attack_all_losses, !farmListCmd.attack_not_repeat));
    }

    @Override
    public void onPageLoaded(String url, String response) {
        if (step == 0) {
            step++;
            insertUrl(AppManager.getInstance().texts.get("open_raid") + String.format(Locale.ENGLISH, "openRaid(%d);", farmListCmd.raid.lid));
        } else if (step == 1) {
            // step stays at 1 until "success" arrives, so each other non-lost response inserts
            // openRaid again. This method sets no limit on retries.
            if (response.contains("raid lost")) {
                // If open raid do raid lost, we need click read raid list
                queue.cancel(this);
                context.addLog(AppContext.getContext().getResources().getString(R.string.Raid_Lost_Prompt));

                CustUIReadRaidListCmd cmd = new CustUIReadRaidListCmd(village);
                // The read command is added to the village's UI command handler with position -1.
                village.custUICmdHandler.addCommand(cmd, -1);
            } else if (response.contains("success")) {
                insertUrl(AppManager.getInstance().texts.get("farmlist_info") + String.format(Locale.ENGLISH, "parseFarmList(%d);", farmListCmd.raid.lid));
                step++;
            } else {
                insertUrl(AppManager.getInstance().texts.get("open_raid") + String.format(Locale.ENGLISH, "openRaid(%d);", farmListCmd.raid.lid));
            }
        } else if (step == 2) {
            // Every later load also lands here, because step is not advanced past 2.
            context.getAccountData().applyResponse(response);
        }
        super.onPageLoaded(url, response);
    }

    @Override
    public void onFinished(String url, String response) {
        // logs[26] is formatted with the village name, list name and send count.
        context.addLog(String.format(context.getStrings().logs[26], this.village.name, farmListCmd.raid.name, farmListCmd.raid.send_number));
        farmListCmd.lastRaidDate.setTime(System.currentTimeMillis());
        // send_number is copied from the raid before randomize runs. sendTimes counts finished
        // runs.
        farmListCmd.send_number = farmListCmd.raid.send_number;
        farmListCmd.sendTimes++;
        farmListCmd.randomize();

        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FARMLIST, village.getVillageId());
        super.onFinished(url, response);
    }
}
