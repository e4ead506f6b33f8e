/*
 * Runs a demolition of one building slot. The constructor passes demolish_info to the base class
 * and sets a Demolish(bid) script as the page URL. A listener then records the demolition in the
 * village's command handler and flags the build list for redraw. onPageLoaded works in two steps:
 * the first build.php load inserts the main URL, and the next load applies the response to the
 * account data. It then checks whether demolition is still enabled for the slot and cancels the
 * task if it is not.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.JsonBuilding;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.Locale;

public class BuildDemolishCommand extends BaseTask {
    boolean initialized = false;
    private CustBuildCmd buildCmd = null;
    private VillageData village = null;
    private int step = 0;

    public BuildDemolishCommand(AccountController ctx, String url, VillageData village, CustBuildCmd buildCmd, String text) {
        super(ctx, url, null, AppManager.getInstance().texts.get("demolish_info"), text);
        this.buildCmd = buildCmd;
        this.village = village;

        setPageUrl(AppManager.getInstance().texts.get("demolish") + String.format(Locale.ENGLISH, "Demolish(%d);", buildCmd.bid));
        setListener(new TaskHandler() {
            @Override
            public void canExecute() {
            }

            @Override
            public void handleResponse(String url, String response) {
                // Sync village data Demolish queue
                int currentLevel = BuildDemolishCommand.this.village.siteInfo[BuildDemolishCommand.this.buildCmd.bid - 1].getLevel();
                // The recorded entry uses the current level together with the handler's existing
                // demolishEndDate. It does not compute a new time.
                BuildDemolishCommand.this.village.custBuildCmdHandler.building_demolish = new JsonBuilding(currentLevel, BuildDemolishCommand.this.buildCmd.gid, BuildDemolishCommand.this.buildCmd.bid, BuildDemolishCommand.this.village.custBuildCmdHandler.demolishEndDate);

                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, BuildDemolishCommand.this.village.getVillageId());
            }

        });
    }

    @Override
    public void onPageLoaded(String url, String response) {
        // Step 0 advances only on a URL containing build.php. Any other page at step 0 goes
        // straight to the base class.
        if (url.contains("build.php") && step == 0) {
            insertUrl(getMainUrl());
            step++;
        } else if (step == 1) {
            step++;

            boolean cancel = true;
            try {
                context.getAccountData().applyResponse(response);
            } catch (IllegalArgumentException e) {
                // Rethrowing with the response as the message puts the page text into the
                // exception.
                throw new IllegalArgumentException(response);
            }

            // judge to be demolish
            if (village.demolish.enable) {
                // Only slots 19 and above can be demolished. bid_enable is indexed bid - 19, so
                // bid 19 maps to index 0 and bid 25 to index 6. A lower slot, or a slot switched
                // off, removes the build command as well.
                if (buildCmd.bid < 19 || !village.demolish.bid_enable[buildCmd.bid - 19]) {
                    cancel = true;
                    village.custBuildCmdHandler.removeCmd(buildCmd);
                    ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, village.getVillageId());
                } else {
                    cancel = false;
                }
            }

            // cancel the command
            if (cancel) {
                // When village.demolish.enable is false, cancel keeps its initial true, so the
                // task is cancelled without removing the build command.
                queue.cancel(this);
            }
        }

        super.onPageLoaded(url, response);
    }
}
