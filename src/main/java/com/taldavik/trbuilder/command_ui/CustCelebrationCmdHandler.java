/*
 * Starts small or great celebrations in building 24 when enabled. Each pass stops while a
 * celebration is running. Otherwise it may refresh the building page on the account's refresh
 * interval, checks the stored celebration list and the building level, and enqueues a
 * CelebrationCommand only when storage covers the cost and the last reading is under two minutes
 * old. setCelebration stores a new reading and restamps townhallRefreshDate, which both refresh
 * checks measure from.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.data.JsonCelebration;
import com.taldavik.trbuilder.task.CelebrationCommand;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Date;
import java.util.Locale;

public class CustCelebrationCmdHandler extends BaseCmdHandler {
    /**
     * When both flags are set, the command is issued with bSmall true and the small log text,
     * though both cost checks still apply.
     */
    public boolean bSmall = false, bGreat = false;

    public Date smallEndDate = new Date(0), greatEndDate = new Date(0);

    public JsonCelebration celebration;

    /**
     * Time of the last town hall reading. Setting it to 0 makes the next refresh check due at
     * once.
     */
    private Date townhallRefreshDate = new Date(0);

    @Override
    public void processCommands() {
        // Without building 24, nothing happens.
        if (!this.villageData.custBuildCmdHandler.hasBuilding(24)) {
            return;
        }

        if (!bSmall && !bGreat)
            return;

        // A celebration whose end time lies in the future ends the pass.
        if (celebration != null && celebration.endtime != null
                && celebration.endtime.getTime() > System.currentTimeMillis()) {
            return;
        } else {
            if (refreshTownHallIfDue())
                return;

            // With no data yet, zeroing the date makes refreshTownHallIfDue fire on the next pass,
            // provided auto refresh index 23 is on.
            if (celebration == null) {
                this.townhallRefreshDate.setTime(0);
                return;
            } else {
                // Index 0 is read as the small celebration and index 1 as the great one. When the
                // wanted entry is missing, the pass ends. If a contract for building 24 exists and
                // the level is at most 10 (great) or 1 (small), the pass ends without forcing a
                // refresh.
                if ((bGreat && celebration.celebrations.length <= 1)
                        || (bSmall && celebration.celebrations.length == 0)) {
                    int townLevel = villageData.getSiteByGid(24)
                            .getLevel();

                    if (bGreat
                            && villageData.custBuildCmdHandler
                            .hasContractFor(24) &&
                            townLevel <= 10)
                        return;

                    if (bSmall
                            && villageData.custBuildCmdHandler
                            .hasContractFor(24) &&
                            townLevel <= 1)
                        return;

                    // 没有盛典了
                    this.townhallRefreshDate.setTime(0);

                    return;
                }
            }
        }

        // Reached only when no celebration is running.
        if (celebration.endtime == null
                || celebration.endtime.getTime() < System.currentTimeMillis()) {
            // anyGreater is true when any cost exceeds what is stored, so the pass waits for more
            // resources.
            if (bGreat
                    && celebration.celebrations.length > 1
                    && celebration.celebrations[1].res.anyGreater(
                    this.villageData.resInfo.storage)) {
                return;
            }

            if (bSmall
                    && celebration.celebrations.length > 0
                    && celebration.celebrations[0].res.anyGreater(
                    this.villageData.resInfo.storage)) {
                return;
            }

            // Sending needs a reading under two minutes old. Otherwise a refresh is queued and the
            // send waits for a later pass.
            if (refreshTownHallAfterTimeout(24)) {
                return;
            }

            // The chosen format is filled with the village name.
            String baseLog = bSmall ? AppContext
                    .getContext()
                    .getString(
                            R.string.Log_SmallCelebration)
                    : AppContext
                    .getContext()
                    .getString(
                            R.string.Log_GreatCelebration);

            accountInfo.commandQueue
                    .enqueue(new CelebrationCommand(
                            accountInfo,
                            String
                                    .format(
                                            Locale.ENGLISH,
                                            "/build.php%sgid=24",
                                            accountInfo
                                                    .buildVillageQuery(
                                                            villageData,
                                                            false)),
                            villageData,
                            bSmall,
                            String.format(
                                    baseLog,
                                    villageData.name)));
        }
    }

    /**
     * Enqueues a town hall refresh and returns true when the last reading is over 120000 ms old.
     * The page requested is always gid 24.
     */
    public boolean refreshTownHallAfterTimeout(int gid) {
        if ((System.currentTimeMillis() - townhallRefreshDate.getTime()) > /* 2 min */
                120000L) {

            AppUtils.logMessage(accountInfo, "village townhall"
                    + villageData.name
                    + " refresh date "
                    + AppUtils.formatDateTime(townhallRefreshDate));

            String url = String.format(Locale.ENGLISH, "/build.php%sgid=24",
                    accountInfo.buildVillageQuery(villageData, false));

            String baseLog = AppContext.getContext().getResources()
                    .getString(R.string.Log_RefreshTownHall);

            RefreshTask refreshTask = new RefreshTask(
                    accountInfo,
                    url,
                    null,
                    accountInfo.getTexts().get("celebration_info"),
                    String.format(baseLog, villageData.name));

            accountInfo.commandQueue.enqueue(refreshTask);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Due when more than the account's refreshTime, in milliseconds, has passed since the last
     * reading and auto refresh index 23 is on. The date is not restamped here, so this keeps
     * returning true until it changes, as setCelebration does.
     */
    public boolean refreshTownHallIfDue() {
        if ((new Date().getTime() - townhallRefreshDate
                .getTime()) > accountInfo
                .getAccountData().refreshTime
                && villageData.autoRefreshBuilding[23]) {

            AppUtils.logMessage(accountInfo, "village townhall"
                    + villageData.name
                    + " refresh date "
                    + AppUtils.formatDateTime(townhallRefreshDate));
            String url = String.format(Locale.ENGLISH, "/build.php%sgid=24",
                    accountInfo.buildVillageQuery(villageData, false));

            String baseLog = AppContext.getContext().getResources()
                    .getString(R.string.Log_RefreshTownHall);

            RefreshTask refreshTask = new RefreshTask(
                    accountInfo,
                    url,
                    null,
                    accountInfo.getTexts().get("celebration_info"),
                    String.format(baseLog, villageData.name));

            accountInfo.commandQueue.enqueue(refreshTask);

            return true;
        } else {
            return false;
        }
    }

    public void setCelebration(JsonCelebration celebration) {
        this.celebration = celebration;
        // Records the time of this reading, which restarts both refresh timers.
        this.townhallRefreshDate = new Date();
    }

    @Override
    public int getCommandType() {
        return 1;
    }

    /**
     * Uses the same running test as processCommands.
     */
    public boolean isCelebrationActive() {
        return celebration != null && celebration.endtime != null && celebration.endtime.getTime() > System.currentTimeMillis();
    }
}
