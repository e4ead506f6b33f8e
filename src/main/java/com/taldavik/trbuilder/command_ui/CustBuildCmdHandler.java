package com.taldavik.trbuilder.command_ui;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taldavik.trbuilder.building.BuildingCosts;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.data.JsonBuilding;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.BaseTask;
import com.taldavik.trbuilder.task.BuildDemolishCommand;
import com.taldavik.trbuilder.task.BuildTask;
import com.taldavik.trbuilder.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the custom build queue for one village and decides each round what to build, demolish or
 * refresh. Running contracts and the dorf1/dorf2 start dates gate when a command may start.
 */
public class CustBuildCmdHandler extends BaseCmdHandler<CustBuildCmd> {
    public JsonBuilding[] building_contract = {};
    public JsonBuilding building_demolish = null;
    /**
     * Entry i enables the bonus building with gid i+5.
     */
    final public boolean[] resBonusBuilding = {true, true, true, false, false};
    public Date dorf1RefreshDate = new Date(1); //very old date to force refersh on first view
    public Date dorf2RefreshDate = new Date(1);
    /**
     * Earliest time a dorf1 or dorf2 build may start; recalculated by updateBuildDates.
     */
    public Date dorf1StartBuildDate = new Date();
    public Date dorf2StartBuildDate = new Date();
    public Date demolishEndDate = new Date();

    /**
     * Refreshes command state flags (canMoveUp, canMoveDown, canDelete)
     * for commands near the given index. If index is -1, refreshes near the last command.
     * Recalculates UI state after any queue modification.
     *
     * @param index The index of the command to start refreshing from
     */
    public void refreshCommandFlags(int index) {
        if (getCommandCount() == 0) return;
        if (index == -1) index = getCommandCount() - 1;

        // Covers four entries, index-2 to index+1. A move or removal at index changes what its
        // neighbours may do. The first exception stops the whole refresh.
        for (int i = index - 2; i < index + 2; i++) {
            try {
                if (i < 0 || i >= getCommandCount()) continue;
                CustBuildCmd cmd = getCmdAt(i);
                cmd.canMoveUp = canMoveUp(i);
                cmd.canMoveDown = canMoveDown(i);
                cmd.canDelete = canRemoveAt(i);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Rebuilds the in-memory village site state based on the command queue,
     * reflecting queued upgrades as if they were complete.
     *
     * @param limitIndex Maximum queue index to simulate; Integer.MAX_VALUE for all
     */
    public void rebuildSiteState(int limitIndex) {
        // Phase 1: Reset all sites to their current actual level
        for (int i = 0; i < 40; i++) {
            if (villageData.siteInfo[i].getLevel() == 0) {
                // empty sites 19-38 lose the building a queued command planned there (phase 2 sets
                // it as their gid), except gid 40 and 104
                if (i + 1 < 39 && i + 1 > 18 && villageData.siteInfo[i].getGid() != 40 && villageData.siteInfo[i].getGid() != 104) {
                    villageData.siteInfo[i].setUpgradeGid(0);
                    villageData.siteInfo[i].setGid(0);
                }
                villageData.siteInfo[i].setUpgradeLevel(0);
            } else {
                villageData.siteInfo[i].setUpgradeLevel(villageData.siteInfo[i].getLevel());
            }
            villageData.siteInfo[i].setUpgradeGid(villageData.siteInfo[i].getGid());
        }
        // remove demolish cmd if site is already empty or cmd.level >= site level
        CustBuildCmd cmd = findDemolishCmd();
        if (cmd != null) {
            if (villageData.siteInfo[cmd.bid - 1].getGid() != 0 && villageData.siteInfo[cmd.bid - 1].getLevel() != 0) {
                // A demolish command targets cmd.level, so it is finished once the site is at or
                // below that level.
                if (villageData.siteInfo[cmd.bid - 1].getLevel() <= cmd.level) {
                    if (villageData.siteInfo[cmd.bid - 1].getLevel() == 0) {
                        villageData.siteInfo[cmd.bid - 1].setGid(0);
                        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_DORF2, villageData.getVillageId());
                    }
                    // removeCmd runs this method again for the whole queue before this call
                    // continues with its own limit.
                    removeCmd(cmd);
                }
            } else {
                // The site is already empty (gid 0 or level 0), so there is nothing left to
                // demolish.
                removeCmd(cmd);
            }
        }
        // if no cmds left
        if (getCommandCount() == 0) {
            // Mark sites with active building contracts
            syncContractSites();
            return;
        }
        // Phase 2: Apply queued commands up to the specified index
        int limit = limitIndex >= getCommandCount() ? getCommandCount() - 1 : limitIndex;
        for (int i = 0; i <= limit; i++) {
            CustBuildCmd c = getCmdAt(i);
            // The check uses the real level, but only the upgrade level is raised, never lowered.
            // A later all-fields command with a lower level cannot undo an earlier higher one.
            if (c.bid == -1) { // applies to all resource fields
                for (int k = 0; k < 18; k++) {
                    if (villageData.siteInfo[k].getLevel() < c.level) {
                        if (c.gid == CustBuildCmd.GID_EXCLUDE_CROP && villageData.siteInfo[k].getGid() == 4) {
                            // gid 61 skips cropland
                        } else if (c.gid == CustBuildCmd.GID_ONLY_CROP && villageData.siteInfo[k].getGid() != 4) {
                            // gid 62 only applies to cropland
                        } else {
                            if (c.level > villageData.siteInfo[k].getUpgradeLevel()) {
                                villageData.siteInfo[k].setUpgradeLevel(c.level);
                            }
                        }
                    }
                }
            } else {
                // A single-site command overwrites what earlier commands planned for the same
                // site, even with a lower level. It also sets the real gid, so later checks see
                // the planned building.
                villageData.siteInfo[c.bid - 1].setUpgradeLevel(c.level);
                villageData.siteInfo[c.bid - 1].setUpgradeGid(c.gid);
                villageData.siteInfo[c.bid - 1].setGid(c.gid);
            }
        }
        // Mark contract sites (applied after queue simulation so they take priority)
        syncContractSites();
    }

    /**
     * Determines whether the command at position index can be deleted
     * without causing downstream dependency conflicts in the queue.
     *
     * @param index The command index to check
     * @return true if deletion is safe, false if commands after it depend on it
     */
    private boolean canRemoveAt(int index) {
        if (index >= getCommandCount()) return true;
        boolean bCan = true;
        // The queue is changed for this check and put back afterwards: the candidate is removed,
        // each later command is tested against the state it would then see, and the saved copy is
        // restored. The loop only breaks and never returns, so the restore and the full rebuild at
        // the end always run.
        ArrayList<CustBuildCmd> commandsCopy = new ArrayList<>(getCommands());
        removeCommandAt(index);
        for (int i = index; i < getCommandCount(); i++) {
            CustBuildCmd cmd = getCommand(i);
            if (cmd.gid > 45) continue;
            // Simulates only the commands ahead of position i in the shortened queue. For i = 0
            // the limit is -1, so only real levels and running contracts apply.
            rebuildSiteState(i - 1);
            if (cmd.level == 1) {
                if (!villageData.canBuildLevel(cmd.gid, false, false, true)) {
                    bCan = false;
                    break;
                }
            } else {
                // commandsCopy.get(index) is the removed command. A later upgrade of the same gid
                // is blocked only when the removed command was that building's level-1 creation.
                if (commandsCopy.get(index).gid == getCommand(i).gid && commandsCopy.get(index).level == 1) {
                    bCan = false;
                    break;
                }
            }
        }
        clearCommands();
        addCommands(commandsCopy);
        rebuildSiteState(Integer.MAX_VALUE);
        return bCan;
    }

    /**
     * Checks if the command at index can be moved up in the queue.
     * A command cannot swap with a preceding new building (level 1) on the same site.
     *
     * @param index The index of the command to check
     * @return true if the command can move up
     */
    private boolean canMoveUp(int index) {
        if (index == 0) return false;
        int gid = getCommand(index).gid;
        if (getCommand(index).level == 1) {
            // Applies commands 0..index-2, which is the state this command would see after
            // swapping with its predecessor. For index 3, commands 0 and 1 are applied and command
            // 2 is left out.
            rebuildSiteState(index - 2);
            if (!villageData.canBuildLevel(gid, false, false, true)) {
                rebuildSiteState(Integer.MAX_VALUE);
                return false;
            } else {
                rebuildSiteState(Integer.MAX_VALUE);
            }
        }
        // not allowed to move up if previous item is a new building on the same site
        if (index >= 1 && (getCommand(index - 1).level == 1 && getCommand(index - 1).bid == getCommand(index).bid)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the item at index can be moved down in the queue.
     * A new building (level 1) cannot swap with a following command on the same site.
     *
     * @param index The index of the command to check
     * @return true if the command can move down
     */
    private boolean canMoveDown(int index) {
        if (index + 1 >= getCommandCount()) {
            return false;
        }
        boolean bCan = true;
        int level = getCommand(index).level;
        if (getCommand(index + 1).level == 1) {
            // Applies commands 0..index-1, which is the state the next command would see if it
            // moved above this one. Every exit restores the full queue state first.
            rebuildSiteState(index - 1);
            if (!villageData.canBuildLevel(getCommand(index + 1).gid, false, false, true)) {
                rebuildSiteState(Integer.MAX_VALUE);
                return false;
            } else {
                rebuildSiteState(Integer.MAX_VALUE);
            }
        }
        // not allowed to move down if current item is level 1 and next is on the same site
        if (level == 1 && (getCommand(index + 1).bid == getCommand(index).bid)) {
            return false;
        }
        return bCan;
    }

    /**
     * Finds and returns the first actionable resource/oasis command, removing
     * already-completed ones from the queue and returning null if no action is needed.
     *
     * @return The first resource command to execute, or null
     */
    public CustBuildCmd findNextResourceCmd() {
        for (int i = 0; i < getCommandCount(); i++) {
            CustBuildCmd cmd = getCommand(i);
            // Only the first resource or oasis command is looked at. If it is already done it is
            // removed and null is returned, so the next one waits for another call. Commands with
            // bid -1 fail the bid check and are returned as they are.
            if (!VillageData.isResourceOrOasisSite(cmd.gid) || cmd.cmdType == CustBuildCmd.TYPE_DEMOLISH) {
                continue;
            }
            // remove the command if the site already reached its level
            if (cmd.bid <= 40 && cmd.bid > 0 && cmd.level <= villageData.siteInfo[cmd.bid-1].getLevel()) {
                removeCmd(cmd);
                return null;
            } else {
                return getCommand(i);
            }
        }
        return null;
    }

    /**
     * Finds and returns the next non-resource/oasis command in the queue.
     * Returns null if none found or if removed due to completion.
     *
     * @return The next non-resource command, or null
     */
    public CustBuildCmd findNextInfrastructureCmd() {
        Date now = new Date();
        for (int i = 0; i < getCommandCount(); i++) {
            CustBuildCmd cmd = getCommand(i);
            // skip resource and oasis commands and demolish commands
            if (VillageData.isResourceOrOasisSite(cmd.gid) || cmd.cmdType == CustBuildCmd.TYPE_DEMOLISH) {
                continue;
            }
            // remove the command if the site already reached its level
            if (cmd.bid <= 40 && cmd.bid > 0 && cmd.level <= villageData.siteInfo[cmd.bid-1].getLevel()) {
                removeCmd(cmd);
                return null;
            } else {
                return getCommand(i);
            }

        }

        return null;
    }

    public CustBuildCmd findDemolishCmd() {
        for (int i = 0; i < getCommandCount(); i++) {
            CustBuildCmd cmd = getCommand(i);
            if (cmd.cmdType == CustBuildCmd.TYPE_DEMOLISH) {
                return getCommand(i);
            }
        }
        return null;
    }

    /**
     * Recalculates dorf1 and dorf2 build start dates based on active
     * building contracts and the resource availability timeline of the queue.
     */
    public void updateBuildDates() {
        // Starting one second in the past lets isCmdDue pass at once, because it uses a strict
        // comparison, when nothing delays the build.
        dorf1StartBuildDate.setTime(System.currentTimeMillis() - 1000);
        dorf2StartBuildDate.setTime(System.currentTimeMillis() - 1000);

        for (int i = 0; building_contract != null && i < building_contract.length; i++) {
            // Contracts with gid 4 or below count for dorf1, all others for dorf2. Each date
            // becomes the latest matching contract end.
            if (building_contract[i].gid <= 4) {
                if (building_contract[i].remain != null && dorf1StartBuildDate.before(building_contract[i].remain)) {
                    dorf1StartBuildDate.setTime(building_contract[i].remain.getTime());
                }
            } else {
                if (building_contract[i].remain != null && dorf2StartBuildDate.before(building_contract[i].remain)) {
                    dorf2StartBuildDate.setTime(building_contract[i].remain.getTime());
                }
            }
        }

        if (accountInfo.getAccountData().tribe != 1) { //only tribe 1 builds dorf1 and dorf2 independently
            // Both dates become the later of the two. For example, dorf1 10:00 and dorf2 10:05
            // both become 10:05.
            if (dorf2StartBuildDate.before(dorf1StartBuildDate)) {
                dorf2StartBuildDate.setTime(dorf1StartBuildDate.getTime());
            } else {
                dorf1StartBuildDate.setTime(dorf2StartBuildDate.getTime());
            }
        }

        CustBuildCmd cmd = findNextResourceCmd();
        if (cmd != null) {
            int siteId;
            // Commands with gid 60 or more pick their site through getBestSite. A siteId of 0 or
            // less skips the affordability delay.
            if (cmd.gid >= CustBuildCmd.GID_ALL_RES) {
                siteId = villageData.getBestSite(cmd);
            } else {
                siteId = cmd.bid;
            }

            if (siteId > 0) {
                // Cost of the next level of the site's current gid. The dorf1 date is pushed to
                // the time the stored resources can pay it.
                ResInt cost = BuildingCosts.getCost(villageData.siteInfo[siteId - 1].getGid(), villageData.siteInfo[siteId - 1].getLevel() + 1);
                if (cost != null) {
                    Date when = villageData.getTimeWhenAffordable(cost);
                    if (dorf1StartBuildDate.before(when)) {
                        dorf1StartBuildDate.setTime(when.getTime());
                    }
                }
            }
        }
        cmd = findNextInfrastructureCmd();
        if (cmd != null && cmd.bid > 0) {
            ResInt cost = BuildingCosts.getCost(villageData.siteInfo[cmd.bid - 1].getGid(), villageData.siteInfo[cmd.bid - 1].getLevel() + 1);
            if (cost != null) {
                Date when = villageData.getTimeWhenAffordable(cost);
                if (dorf2StartBuildDate.before(when)) {
                    dorf2StartBuildDate.setTime(when.getTime());
                }
            }
        }
    }

    /**
     * Finds the lowest-level production field (1-18) of the requested gid
     *
     * @param gid The building gid to find
     * @return The site number (bid) of the lowest matching building, or 0 if none found
     */
    private int findLowestSiteOfType(int gid) {
        // Starts above level 20 so that any field qualifies. The strict comparison keeps the first
        // site on a tie. The result is 0 when no field has this gid.
        int minLevel = 21;
        int minSite = 0;
        for (int i = 0; i < 18; i++) {
            if (minLevel > villageData.siteInfo[i].getLevel() && villageData.siteInfo[i].getGid() == gid) {
                minLevel = villageData.siteInfo[i].getLevel();
                minSite = i + 1;
            }
        }
        return minSite;
    }

    /**
     * If crop production is below 4, queues the lowest cropland field for upgrade.
     */
    public void queueLowProductionField() {
        if (villageData.resInfo.production.l5 < 4) {
            CustBuildCmd resourceCmd = this.findNextResourceCmd();
            // A null from findNextResourceCmd also covers the case where it just removed a finished
            // command, so a cropland command can be added then as well.
            if ((resourceCmd != null && resourceCmd.gid != 4) || resourceCmd == null) {
                int lowestField = findLowestSiteOfType(4);
                if (lowestField > 0 && villageData.siteInfo[lowestField - 1].getLevel() < villageData.getBuildingMaxLevel(4)) {
                    // Inserted at the front, asking for one level above the lowest cropland field.
                    insertCommand(0, new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, villageData.siteInfo[lowestField - 1].getLevel() + 1, villageData.siteInfo[lowestField - 1].getGid(), lowestField));
                }
            }
        }
    }

    private boolean isCmdDue(CustBuildCmd cmd, Date now) {
        if (cmd == null) return false;
        if (VillageData.isResourceOrOasisSite(cmd.gid)) {
            // Both the side's start date and the command's must-build time must be strictly in the
            // past. Resource and oasis commands use the dorf1 date.
            return dorf1StartBuildDate.getTime() < now.getTime() && cmd.getMustBuildTime().getTime() < now.getTime();
        }
        return dorf2StartBuildDate.getTime() < now.getTime() && cmd.getMustBuildTime().getTime() < now.getTime();
    }

    public void resetContractLevels() {
        for (int i = 0; building_contract != null && i < building_contract.length; i++) {
            // aid is 1-based. The real level is set one below the contract level stufe, and the
            // upgrade level to stufe.
            villageData.siteInfo[building_contract[i].aid - 1].setLevel(building_contract[i].stufe - 1);
            villageData.siteInfo[building_contract[i].aid - 1].setUpgradeLevel(building_contract[i].stufe);
        }
    }

    public boolean hasBuilding(int gid) {
        return villageData.getMaxBuiltLevel(gid) > 0;
    }

    public boolean hasContractFor(int gid) {
        for (int i = 0; building_contract != null && i < building_contract.length; i++) {
            if (gid == building_contract[i].gid) return true;
        }
        return false;
    }

    public boolean isGidUpgradable(int gid) {
        SiteInfo siteInfo = villageData.getSiteByGid(gid);
        // A building at level 1 with a running contract for its gid is not upgradable. An empty
        // site or a missing building is never upgradable.
        return siteInfo != null && siteInfo.getLevel() != 0 && (siteInfo.getLevel() > 1 || !hasContractFor(gid));
    }

    /**
     * Refreshes the appropriate dorf page (dorf1 or dorf2) if it is stale.
     *
     * @param gid The gid of the building command; gid <= 4 means dorf1, otherwise dorf2
     * @return true if a refresh task was enqueued
     */
    public boolean refreshDorfIfStale(int gid) {
        if (gid <= 4) {
            // 120000 ms is two minutes since the last refresh of that page.
            if (System.currentTimeMillis() - dorf1RefreshDate.getTime() > 120000) {
                AppUtils.logMessage(accountInfo, "refreshBuildingForCommand village dorf1 " + villageData.name + " refresh date " + dorf1RefreshDate.toString());
                accountInfo.commandQueue.enqueue(new BaseTask(accountInfo, String.format(Locale.ENGLISH, "/dorf1.php%s", accountInfo.buildVillageQuery(villageData, true)), null, null, String.format(accountInfo.getStrings().logs[3], villageData.name)));
                return true;
            }
        } else {
            if (System.currentTimeMillis() - dorf2RefreshDate.getTime() > 120000) {
                AppUtils.logMessage(accountInfo, "village dorf2 " + villageData.name + " refresh date " + AppUtils.formatDateTime(dorf2RefreshDate));
                accountInfo.commandQueue.enqueue(new BaseTask(accountInfo, String.format(Locale.ENGLISH, "/dorf2.php%s", accountInfo.buildVillageQuery(villageData, true)), null, null, String.format(accountInfo.getStrings().logs[4], villageData.name)));
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes dorf1 and optionally dorf2 when the refresh interval has passed.
     *
     * @return true if a refresh task was enqueued
     */
    public boolean refreshVillageIfDue() {
        Date now = new Date();
        int interval = accountInfo.getAccountData().refreshTime;
        if (villageData.bSpecialRefresh)
            interval = AppUtils.randomInt(villageData.srfMin, villageData.srfMax) * 60 * 1000;

        if (now.getTime() - dorf1RefreshDate.getTime() > interval) {
            AppUtils.logMessage(accountInfo, "village dorf1 " + villageData.name + " refresh date " + AppUtils.formatDateTime(dorf1RefreshDate));
            accountInfo.commandQueue.enqueue(new BaseTask(accountInfo, String.format(Locale.ENGLISH, "/dorf1.php%s", accountInfo.buildVillageQuery(villageData, true)), null, null, String.format(accountInfo.getStrings().logs[3], villageData.name)));
            return true;
        }
        // dorf2 always uses the configured refreshTime, even with special refresh, and only when
        // autoRefreshDorf2 is set. At most one refresh task is added per call, and dorf1 goes
        // first.
        if (now.getTime() - dorf2RefreshDate.getTime() > accountInfo.getAccountData().refreshTime && villageData.autoRefreshDorf2) {
            AppUtils.logMessage(accountInfo, "village dorf2 " + villageData.name + " refresh date " + AppUtils.formatDateTime(dorf2RefreshDate));
            accountInfo.commandQueue.enqueue(new BaseTask(accountInfo, String.format(Locale.ENGLISH, "/dorf2.php%s", accountInfo.buildVillageQuery(villageData, true)), null, null, String.format(accountInfo.getStrings().logs[4], villageData.name)));
            return true;
        }
        return false;
    }

    /**
     * Checks whether a given command can actually be started right now.
     * Validates queue order, site occupancy, and resource availability.
     *
     * @param cmd The command to evaluate
     * @return true if the command can be begun now
     */
    private boolean canStartCmd(CustBuildCmd cmd) {
        if (cmd == null) //no commands id queue, so return true to continue other checks
            return true;
        // if the current cmd cant execute first because order, return false and wait next round
        rebuildSiteState(getCommands().indexOf(cmd) - 1);
        if (cmd.bid != -1) {
            if (villageData.siteInfo[cmd.bid - 1].getLevel() < cmd.level) {
                if (villageData.siteInfo[cmd.bid - 1].getLevel() == 0 && !villageData.canBuildLevel(cmd.gid, true, false, false)) {
                    if (villageData.canBuildLevel(cmd.gid, true, cmd.cmdType == CustBuildCmd.TYPE_CREATE, true)) {
                        // start dorf2 no later than the earliest contract end
                        Date dt = org.apache.commons.lang3.time.DateUtils.addSeconds(new Date(), 2200);
                        for (int i = 0; i < villageData.custBuildCmdHandler.building_contract.length; i++) {
                            if (dt.after(villageData.custBuildCmdHandler.building_contract[i].remain)) {
                                dt = new Date(villageData.custBuildCmdHandler.building_contract[i].remain.getTime());
                            }
                        }
                        dorf2StartBuildDate = dt;
                    } else if (villageData.canBuildLevel(cmd.gid, false, cmd.cmdType == CustBuildCmd.TYPE_CREATE, true)) {
                        dorf2StartBuildDate.setTime(dorf1StartBuildDate.getTime() + 10000l);
                    } else {
                        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
                        rebuildSiteState(Integer.MAX_VALUE);
                        return false;
                    }
                } else if (villageData.siteInfo[cmd.bid - 1].getGid() != 0 && villageData.siteInfo[cmd.bid - 1].getGid() != cmd.gid) {
                    rebuildSiteState(Integer.MAX_VALUE);
                    return false;
                }
            } else {
                rebuildSiteState(Integer.MAX_VALUE);
                return false;
            }
        } else {
            int bestSite = villageData.getBestSite(cmd);
            if (bestSite > 0 && villageData.siteInfo[bestSite - 1].getLevel() >= cmd.level) {
                rebuildSiteState(Integer.MAX_VALUE);
                return false;
            }
        }
        rebuildSiteState(Integer.MAX_VALUE);
        return true;
    }

    // Runs one round of the build queue: refreshes, demolishes, bonus buildings, queued builds and storage upgrades.
    @Override
    public void processCommands() {
        Date now = new Date();
        // A refresh task ends the round; commands are looked at again once the page data is
        // current.
        if (refreshVillageIfDue())
            return;

        //do nothing if a contract has ended and the page needs a refresh
        boolean busy = false;
        for (int i = 0; building_contract != null && i < building_contract.length; i++) {
            // A contract past its end means the page data is out of date. Setting the refresh date
            // to 0 makes refreshVillageIfDue refresh the page next round. The 3000 ms guard leaves
            // a page refreshed within the last 3 s alone.
            if (building_contract[i].remain != null && building_contract[i].remain.before(now)) {
                if (building_contract[i].gid > 4) {
                    if (System.currentTimeMillis() - dorf2RefreshDate.getTime() > 3000)
                        dorf2RefreshDate.setTime(0);
                } else {
                    if (System.currentTimeMillis() - dorf1RefreshDate.getTime() > 3000)
                        dorf1RefreshDate.setTime(0);
                }
                busy = true;
            }
        }

        if (busy)
            return;
        // A finished demolish lowers the local level by one and clears the gid at level 0, without
        // waiting for a page refresh.
        if (building_demolish != null && building_demolish.remain != null && building_demolish.remain.before(now)) {
            int level = villageData.siteInfo[building_demolish.aid - 1].getLevel();
            villageData.siteInfo[building_demolish.aid - 1].setLevel(level - 1);
            if (villageData.siteInfo[building_demolish.aid - 1].getLevel() == 0) {
                villageData.siteInfo[building_demolish.aid - 1].setGid(0);
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_DORF2, villageData.getVillageId());
            }
            building_demolish = null;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
        }

        // Build resource bonus buildings
        for (int i = 0; i < 5; i++) {
            if (resBonusBuilding[i]) {
                // Entry i maps to gid i+5, so the default flags enable gids 5, 6 and 7.
                int gid = i + 5;
                if (villageData.canBuildLevel(gid, true, true, false)) {
                    int site = -1;
                    // Looks for a free site from 40 down to 19.
                    for (int j = 39; j >= 18; j--) {
                        if (villageData.siteInfo[j].getGid() == 0) {
                            site = j + 1;
                            break;
                        }
                    }
                    // skip if a command for this gid is already queued
                    boolean cmdFound = false;
                    for (int j = 0; j < getCommandCount(); j++) {
                        if (getCommand(j).gid == gid) {
                            cmdFound = true;
                            break;
                        }
                    }
                    if (cmdFound) {
                        continue;
                    }
                    if (site != -1) {
                        villageData.siteInfo[site - 1].setUpgradeLevel(5);
                        villageData.siteInfo[site - 1].setUpgradeGid(gid);
                        // The create command goes to position 0 and the level-5 upgrade right
                        // behind it at position 1.
                        villageData.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, gid, site), 0); // create site
                        villageData.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, 5, gid, site), 1); // upgrade site to level 5
                        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
                    }
                    // The round ends after the first bonus building that can be built, whether or
                    // not a free site was found.
                    return;
                } else {
                    if ((villageData.getSiteByGid(gid) != null) && villageData.getSiteByGid(gid).getUpgradeLevel() < villageData.getBuildingMaxLevel(gid)) {
                        villageData.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, 5, gid, villageData.getSiteByGid(gid).getBid()), -1);
                    }
                }
            }
        }

        if (accountInfo.commandQueue.nextCommand() == null && getCommandCount() > 0) {
            boolean dorf1Busy = false;
            boolean dorf2Busy = false;
            for (int i = 0; building_contract != null && i < building_contract.length; i++) {
                if (building_contract[i].gid <= 4) {
                    dorf1Busy = true;
                } else {
                    dorf2Busy = true;
                }
            }


            CustBuildCmd cmd = null;
            // Tribe 1 picks resource and infrastructure commands independently. A dorf2 command
            // replaces the dorf1 pick when that pick is not due yet. Other tribes build only when
            // both sides are free.
            if (accountInfo.getAccountData().tribe == 1) {
                if (!dorf1Busy || !dorf2Busy) {
                    if (!dorf1Busy)
                        cmd = findNextResourceCmd();
                    if (!dorf2Busy && !isCmdDue(cmd, now))
                        cmd = findNextInfrastructureCmd();
                }

            } else if (!dorf1Busy && !dorf2Busy) {
                cmd = findFirstNonDemolishCmd();
            }

            if (accountInfo.commandQueue.nextCommand() == null) {
                updateBuildDates();
            }
            // A rejected command is removed from the queue, not kept for a later round. A null cmd
            // passes because canStartCmd returns true for it.
            if (!canStartCmd(cmd)) {
                removeCmd(cmd);
                cmd = null;
            }

            //when crop production is below 4, upgrade the lowest cropland first
            if (villageData.resInfo.production.l5 < 4) {
                CustBuildCmd resourceCmd = this.findNextResourceCmd();
                if ((resourceCmd != null && resourceCmd.gid != 4) || (resourceCmd == null)) {
                    int lowestField = findLowestSiteOfType(4);
                    if (lowestField > 0 && villageData.siteInfo[lowestField - 1].getLevel() < villageData.getBuildingMaxLevel(4)) {
                        insertCommand(0, new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, villageData.siteInfo[lowestField - 1].getLevel() + 1, villageData.siteInfo[lowestField - 1].getGid(), lowestField));
                        return; //added crop field cmd, leave for next round
                    }
                } else if (cmd != null && cmd.gid != 4) {
                    return;
                }
            }

            if (cmd != null && villageData.isCelebrationFirst()) {
                if (cmd.bid != -1) {
                    if (isCmdDue(cmd, now)) {
                        if (refreshDorfIfStale(cmd.gid)) return;

                        String urlStr;
                        if (cmd.cmdType == CustBuildCmd.TYPE_CREATE) { //create site
                            int category = ItemTables.buildingCategories[cmd.gid - 1];
                            urlStr = String.format(Locale.ENGLISH, "/build.php%sid=%d&category=%d", accountInfo.buildVillageQuery(villageData, false), cmd.bid, category);
                            accountInfo.commandQueue.enqueue(new BuildTask(accountInfo, urlStr, cmd, String.format(accountInfo.getStrings().logs[12], villageData.name, accountInfo.getStrings().buildingName(cmd.gid), cmd.bid)));
                        } else if (cmd.cmdType == CustBuildCmd.TYPE_UPGRADE) {//build or upgrade
                            urlStr = String.format(Locale.ENGLISH, "/build.php%sid=%d", accountInfo.buildVillageQuery(villageData, false), cmd.bid);
                            if (cmd.gid == 16) {
                                urlStr = String.format(Locale.ENGLISH, "/build.php%stt=0&id=%d", accountInfo.buildVillageQuery(villageData, false), cmd.bid);
                            } else if (cmd.gid == 17) {
                                urlStr = String.format(Locale.ENGLISH, "/build.php%st=0&id=%d", accountInfo.buildVillageQuery(villageData, false), cmd.bid);
                            } else if (cmd.gid == 25 || cmd.gid == 26) {
                                urlStr = String.format(Locale.ENGLISH, "/build.php%ss=0&id=%d", accountInfo.buildVillageQuery(villageData, false), cmd.bid);
                            }
                            accountInfo.commandQueue.enqueue(new BuildTask(accountInfo, urlStr, cmd, String.format(accountInfo.getStrings().logs[12], villageData.name, accountInfo.getStrings().buildingName(cmd.gid), cmd.bid)));
                        }
                    }
                } else {
                    // For bid -1 a temporary command for the next level of the best site is sent.
                    // The queue entry stays until the sites reach its level. With no best site (0),
                    // nothing is sent this round.
                    int bestSite = villageData.getBestSite(cmd);

                    if (bestSite > 0 && isCmdDue(cmd, now)) {
                        if (refreshDorfIfStale(villageData.siteInfo[bestSite - 1].getGid())) return;

                        String urlStr = String.format(Locale.ENGLISH, "/build.php%sid=%d", accountInfo.buildVillageQuery(villageData, false), bestSite);
                        CustBuildCmd tmpcmd = new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, villageData.siteInfo[bestSite - 1].getLevel() + 1, villageData.siteInfo[bestSite - 1].getGid(), bestSite);
                        accountInfo.commandQueue.enqueue(new BuildTask(accountInfo, urlStr, tmpcmd, String.format(accountInfo.getStrings().logs[12], villageData.name, accountInfo.getStrings().buildingName(villageData.siteInfo[bestSite - 1].getGid()), bestSite)));
                    }
                }
            }

            if (accountInfo.commandQueue.nextCommand() == null) {
                CustBuildCmd demCmd = findDemolishCmd();
                if (demCmd != null) {
                    //if cmd allready executed, delete it
                    if ((villageData.siteInfo[demCmd.bid - 1].getGid() == 0 || villageData.siteInfo[demCmd.bid - 1].getLevel() == 0) || (villageData.siteInfo[demCmd.bid - 1].getLevel() <= demCmd.level)) {
                        removeCmd(demCmd);
                    } else if (demolishEndDate.before(now)) {
                        SiteInfo mainBuilding = villageData.getSiteByGid(15);
                        // A demolish is only sent when the gid 15 building is at least level 10.
                        if (mainBuilding != null && mainBuilding.getLevel() >= 10) {
                            if (refreshDorfIfStale(15)) return;

                            String urlStr = String.format(Locale.ENGLISH, "/build.php%sid=%d", accountInfo.buildVillageQuery(villageData, false), mainBuilding.getBid());
                            accountInfo.commandQueue.enqueue(new BuildDemolishCommand(accountInfo, urlStr, villageData, demCmd, String.format(accountInfo.getStrings().logs[13], villageData.name, accountInfo.getStrings().buildingName(demCmd.gid), demCmd.bid)));
                        }
                    }
                }
            }
        }

        // Runs every round unless an earlier return ends it.
        queueStorageUpgrade();
    }

    /**
     * Inserts a command into the queue at the specified index,
     * refreshes flags, and updates build dates.
     *
     * @param cmd The command to insert
     * @param index The index to insert at, or -1 to append at the end
     */
    public void insertCmd(CustBuildCmd cmd, int index) {
        if (index == -1) {
            addCommand(cmd);
        } else {
            this.insertCommand(index, cmd);
        }
        // When index is -1 the command was appended, and refreshCommandFlags(-1) then refreshes around
        // the last entry.
        refreshCommandFlags(index);
        rebuildSiteState(Integer.MAX_VALUE);
        updateBuildDates();
    }

    // inserts the command after the last reward command and marks it as reward
    void addRewardCmd(CustBuildCmd rewardCmd) {
        // The command goes after the last reward command. For example, reward commands at 0, 1 and
        // 3 give position 4, so reward commands stay ahead of the others.
        int pos = 0;
        for (int i = 0; i < getCommandCount(); i++) {
            if (getCommand(i).bReward) {
                pos = i + 1;
            }
        }
        rewardCmd.bReward = true;
        insertCommand(pos, rewardCmd);
        refreshCommandFlags(pos);
        rebuildSiteState(Integer.MAX_VALUE);
        updateBuildDates();
    }

    private CustBuildCmd findFirstNonDemolishCmd() {
        for (int i = 0; i < getCommandCount(); i++) {
            CustBuildCmd cmd = getCommand(i);
            if (cmd.cmdType != CustBuildCmd.TYPE_DEMOLISH) {
                return getCommand(i);
            }
        }
        return null;
    }

    /**
     * Clears all commands from the build queue.
     */
    public void clearQueue() {
        clearCommands();
        // With an empty queue, rebuilding only resets sites to their real levels and marks
        // contract sites.
        rebuildSiteState(-1);
    }

    /**
     * Removes a single command from the queue.
     *
     * @param cmd The command to remove
     */
    public void removeCmd(CustBuildCmd cmd) {
        // The index is taken before removal, so the flags around the gap are refreshed. A command
        // not in the queue gives -1, which refreshes near the end.
        int idx = getCommands().indexOf(cmd);
        removeCommand(cmd);
        refreshCommandFlags(idx);
        // rebuild site level
        rebuildSiteState(Integer.MAX_VALUE);
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
    }

    /**
     * Sets the build contract list from the server, delays the remaining
     * times by 8 seconds and marks contract sites.
     *
     * @param building The array of active building contracts
     */
    public void setBuildingContract(JsonBuilding[] building) {
        building_contract = building;
        for (int i = 0; building_contract != null && i < building_contract.length; i++) {
            if (building_contract[i].remain != null) {
                // The end times are changed in place, so every holder of these Date objects sees
                // the 8 s delay.
                building_contract[i].remain.setTime(building[i].remain.getTime() + 8000); //add 8 s delay
            }
        }
        syncContractSites();
    }

    /**
     * Marks all actively-upgrading sites with their contract gid and level.
     */
    private void syncContractSites() {
        if (building_contract == null || building_contract.length <= 0) {
            return;
        }
        for (int i = 0; i < building_contract.length; i++) {
            // aid is 1-based.
            SiteInfo site = villageData.siteInfo[building_contract[i].aid - 1];

            site.setUpgradeGid(building_contract[i].gid);
            if (site.getUpgradeLevel() < building_contract[i].stufe) {
                site.setUpgradeLevel(building_contract[i].stufe);
            }
        }
    }

    /**
     * Returns the command at the given queue index, or null if empty or out of range.
     *
     * @param index The 0-based queue index
     * @return The command at that index, or null
     */
    public CustBuildCmd getCmdAt(int index) {
        if (getCommandCount() <= 0 || index >= getCommandCount()) return null;
        return getCommand(index);
    }

    // considers the situation where either warehouse or the granary is full and queue the associated storage upgrade.
    private void queueStorageUpgrade() {
        if (!villageData.bBuildFullStore)
            return;

        boolean storageCheck = false;
        boolean warehouseFull = false;
        boolean granaryFull = false;
        // The warehouse is checked first. When any of l1 to l3 is full, a full granary in the same
        // round is not handled.
        if (villageData.resInfo.storage.l1 >= villageData.resInfo.maxStorage.l1 || villageData.resInfo.storage.l2 >= villageData.resInfo.maxStorage.l2 || villageData.resInfo.storage.l3 >= villageData.resInfo.maxStorage.l3) {
            warehouseFull = true;
            storageCheck = true;
        } else if (villageData.resInfo.storage.l4 >= villageData.resInfo.maxStorage.l4) {
            granaryFull = true;
            storageCheck = true;
        }
        if (!storageCheck) {
            return;
        }

        boolean dorf1Busy = false;
        boolean dorf2Busy = false;
        for (int i = 0; building_contract != null && i < building_contract.length; i++) {
            if (building_contract[i].gid <= 4) {
                dorf1Busy = true;
            } else {
                dorf2Busy = true;
            }
        }

        // tribe 1 only waits for dorf2, other tribes wait until both dorfs are free
        if (accountInfo.getAccountData().tribe == 1) {
            // Tribe 1 only needs dorf2 to be free; other tribes need both sides free.
            if (dorf2Busy) {
                return;
            }
        } else {
            if (dorf1Busy || dorf2Busy) {
                return;
            }
        }

        // check build command and if queued build is not related to the storage issue, reorder queue.
        CustBuildCmd bcmd = findFirstNonDemolishCmd();
        // Nothing is added when the first non-demolish command already targets the matching
        // storage, gid 10 for the warehouse or 11 for the granary.
        if (bcmd == null || (warehouseFull && bcmd.gid != 10) || (granaryFull && bcmd.gid != 11)) {
            CustBuildCmd cmd;
            // take the lowest level storage site, if there is none, take an empty site
            int minSite = 0;
            int plannedSite = 0;
            // 20 is the upper bound, and the strict comparison means a storage at level 20 is
            // never picked.
            int minLevel = 20;
            for (int i = 18; i < 40; i++) {
                if ((warehouseFull && villageData.siteInfo[i].getGid() == 10) || (granaryFull && villageData.siteInfo[i].getGid() == 11)) {
                    if (villageData.siteInfo[i].getLevel() == 0)
                        plannedSite = i + 1; // level 1
                    else if (minLevel > villageData.siteInfo[i].getLevel()) {
                        minLevel = villageData.siteInfo[i].getLevel();
                        minSite = i + 1;
                    }
                }
            }
            int cmdType = CustBuildCmd.TYPE_UPGRADE;
            // With no built storage, a planned storage site or else the highest free site is used,
            // and the command becomes a create (type 3) for level 1.
            if (minLevel == 20 || minSite == 0) {
                if (plannedSite > 0) {
                    minSite = plannedSite;
                } else {
                    for (int i = 39; i >= 18; i--)
                        if (villageData.siteInfo[i].getGid() == 0) {
                            minSite = i + 1;
                            break;
                        }
                }
                if (minSite != 0) {
                    minLevel = 0;
                    cmdType = CustBuildCmd.TYPE_CREATE;
                }
            }

            if (minSite != 0) {
                cmd = new CustBuildCmd(cmdType, minLevel + 1, warehouseFull ? 10 : 11, minSite);
                insertCmd(cmd, 0);
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
            }
        }
    }

    // Place a new building on its site or on a free site
    private boolean placeNewBuilding(CustBuildCmd rewardCmd) {
        if (!villageData.canBuildLevel(rewardCmd.gid, false, true, true)) {
            return false;
        }

        // The requested site is used only when it is free and random placement is off.
        if (villageData.siteInfo[rewardCmd.bid - 1].getGid() == 0 && !accountInfo.getAccountData().randomSlot) {
            villageData.siteInfo[rewardCmd.bid - 1].setGid(rewardCmd.gid);
            villageData.siteInfo[rewardCmd.bid - 1].setUpgradeLevel(rewardCmd.level);
            villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
            return true;
        }
        int siteId = 0;
        if (!accountInfo.getAccountData().randomSlot) {// Place new building sequentially
            // Sequential placement takes the first free site from 19 to 38.
            for (int i = 18; i < 38; i++) {
                if (villageData.siteInfo[i].getGid() == 0) {
                    siteId = i + 1;
                    break;
                }
            }
        } else {
            int[] freeSites = new int[40];
            int freeSitesCount = 0;
            for (int i = 18; i < 38; i++) {
                if (villageData.siteInfo[i].getGid() == 0) { // free site
                    freeSites[freeSitesCount] = i + 1;
                    freeSitesCount++;
                }
            }
            siteId = freeSites[AppUtils.randomInt(0, freeSitesCount - 1)];
        }
        // siteId stays 0 when no site from 19 to 38 is free.
        if (siteId != 0) {
            rewardCmd.bid = siteId;
            villageData.siteInfo[rewardCmd.bid - 1].setGid(rewardCmd.gid);
            villageData.siteInfo[rewardCmd.bid - 1].setUpgradeLevel(rewardCmd.level);
            villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
            return true;
        }
        return false;
    }

    // Recursively try to place buildings at the correct place and upgrade
    private boolean upgradeExistingBuilding(CustBuildCmd rewardCmd) {
        // The recursion is at most one level deep: after placeNewBuilding sets the gid, the second
        // call takes this branch.
        if (villageData.getSiteByGid(rewardCmd.gid) != null) { //already has this building
            if (villageData.siteInfo[rewardCmd.bid - 1].getGid() == rewardCmd.gid && villageData.siteInfo[rewardCmd.bid - 1].getUpgradeLevel() < rewardCmd.level) {
                villageData.siteInfo[rewardCmd.bid - 1].setUpgradeLevel(rewardCmd.level);
                villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
                return true;
            } else {
                //otherwise look for another site with this building below the level
                for (int i = 18; i < 38; i++) {
                    if (villageData.siteInfo[i].getGid() == rewardCmd.gid && villageData.siteInfo[i].getUpgradeLevel() < rewardCmd.level) {
                        rewardCmd.bid = i + 1;
                        villageData.siteInfo[rewardCmd.bid - 1].setUpgradeLevel(rewardCmd.level);
                        villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
                        return true;
                    }
                }
            }
        } else {// new building. recursively create site and update it
            CustBuildCmd rewardCmdCreate = new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, rewardCmd.gid, rewardCmd.bid);
            // The create command gets its own bid from placeNewBuilding. The upgrade command keeps
            // its bid and is then matched by gid in the loop above.
            if (placeNewBuilding(rewardCmdCreate))
                return upgradeExistingBuilding(rewardCmd);
        }
        return false;
    }

    /**
     * Imports building commands from a previously exported JSON file
     * and schedules them in the build queue.
     *
     * @param nickName The file name prefix of the ".build" file
     */
    public void importCommands(String nickName) {
        Gson gson = AppUtils.createGson();
        try {
            // The file holds a serialized handler; only its command queue is read.
            CustBuildCmdHandler imported = gson.fromJson(AppUtils.readLog(nickName + ".build"), CustBuildCmdHandler.class);

            while (imported != null && imported.getCommandCount() > 0) {
                CustBuildCmd rewardCmd = imported.findFirstNonDemolishCmd();
                if (rewardCmd == null)
                    break;
                boolean bAdded = false;
                // cmdType 4 and above raise the planned level of all 18 resource fields.
                if (rewardCmd.cmdType >= CustBuildCmd.TYPE_BASED_LEVEL) {
                    for (int i = 0; i < 18; i++) {
                        villageData.siteInfo[i].setUpgradeLevel(rewardCmd.level);
                    }
                    villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
                    bAdded = true;
                } else if (rewardCmd.bid > 18 && rewardCmd.bid < 40) { // dorf2 sites
                    if (rewardCmd.cmdType == CustBuildCmd.TYPE_CREATE) { // site 19-40
                        bAdded = placeNewBuilding(rewardCmd);
                    } else { // upgrade an existing building
                        bAdded = upgradeExistingBuilding(rewardCmd);
                    }
                } else {
                    // Only levels above the highest built level of this gid are imported.
                    if (rewardCmd.gid <= 45 && (rewardCmd.level > villageData.getMaxBuiltLevel(rewardCmd.gid))) { // resource field upgrade
                        if (villageData.siteInfo[rewardCmd.bid - 1].getGid() == rewardCmd.gid && villageData.siteInfo[rewardCmd.bid - 1].getUpgradeLevel() < rewardCmd.level) {
                            villageData.siteInfo[rewardCmd.bid - 1].setUpgradeLevel(rewardCmd.level);
                            villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
                            bAdded = true;
                        } else {
                            for (int i = 0; i < 18; i++) {
                                if (villageData.siteInfo[i].getGid() == rewardCmd.gid && villageData.siteInfo[i].getUpgradeLevel() < rewardCmd.level) {
                                    rewardCmd.bid = i + 1;
                                    villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
                                    bAdded = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (rewardCmd.gid > 45) {
                        int bestSite = villageData.getBestSite(rewardCmd);
                        if (bestSite > 0 && villageData.siteInfo[bestSite - 1].getLevel() < rewardCmd.level) {
                            villageData.custBuildCmdHandler.addRewardCmd(rewardCmd);
                            bAdded = true;
                        }
                    }
                }
                // Every command is removed from the imported queue whether it was added or not, so
                // the loop ends.
                imported.getCommands().remove(rewardCmd);
                if (!bAdded) { //command was not added
                    AppUtils.logMessage(accountInfo, "not import command " + rewardCmd.toString());
                }
            }

            villageData.custBuildCmdHandler.refreshCommandFlags(-1);
            villageData.custBuildCmdHandler.rebuildSiteState(Integer.MAX_VALUE);
            imported.clearCommands();
        } catch (JsonSyntaxException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public int getCommandType() {
        return 2;
    }
}
