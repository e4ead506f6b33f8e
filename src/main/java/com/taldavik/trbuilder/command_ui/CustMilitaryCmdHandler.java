package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.data.JsonAcademy;
import com.taldavik.trbuilder.data.JsonArmoury;
import com.taldavik.trbuilder.data.JsonTrain;
import com.taldavik.trbuilder.data.JsonTroop;
import com.taldavik.trbuilder.data.JsonUnderResearch;
import com.taldavik.trbuilder.data.JsonUnderUpgrade;
import com.taldavik.trbuilder.data.ResDouble;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.AcademyResearchTask;
import com.taldavik.trbuilder.task.ArmouryUpgradeTask;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.TrainTask;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Holds one command per troop of the account's tribe with its research, armoury and training
 * settings, and turns them into academy, armoury and training tasks. Only resources above the
 * village's military limit are spent.
 */
public class CustMilitaryCmdHandler extends BaseCmdHandler<CustMilitaryCmd> {
    private static final int GID_ACADEMY = 22;
    private static final int GID_ARMOURY = 13;

    public TrainBuildingMgr trainBuildingMgr = new TrainBuildingMgr();
    // A time of exactly 100 ms marks a forced refresh, as for the training buildings.
    public Date academyRefreshDate = new Date(0);
    public Date armouryRefreshDate = new Date(0);
    public JsonUnderUpgrade underUpgrade;
    public JsonUnderResearch underResearch;

    @Override
    public void setVillageData(VillageData villageData) {
        super.setVillageData(villageData);
        trainBuildingMgr.setContext(this, villageData);
    }

    @Override
    public int getCommandType() {
        return 3;
    }

    @Override
    public void processCommands() {
        refreshCommands();

        if (trainBuildingMgr.tryTrainAny())
            return;
        if (refreshIfDue(GID_ACADEMY, academyRefreshDate, underResearch == null ? null : underResearch.time, "academy_info"))
            return;
        if (refreshIfDue(GID_ARMOURY, armouryRefreshDate, underUpgrade == null ? null : underUpgrade.time, "armoury_info"))
            return;

        ResDouble available = villageData.resInfo.storage.subtract(villageData.getMilitaryResourceLimit());
        Date now = new Date();
        for (CustMilitaryCmd cmd : getCommands()) {
            String troopName = TribeUtils.tribeTroopNameFromGlobal(accountInfo.getAccountData().tribe, cmd.troopId);

            if (cmd.willResearch && cmd.getResearchState() == CustMilitaryCmd.RESEARCH_VALID
                    && villageData.custBuildCmdHandler.hasBuilding(GID_ACADEMY) && !isResearchPending()
                    && (cmd.researchRes == null || !cmd.researchRes.anyGreater(available))) {
                accountInfo.commandQueue.enqueue(new AcademyResearchTask(accountInfo, buildUrl(GID_ACADEMY), villageData, cmd,
                        actionLog(GID_ACADEMY, troopName)));
                return;
            }

            if (cmd.willUpgrade && cmd.armouryLevel >= cmd.armouryTargetLevel) {
                cmd.willUpgrade = false;
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());
            }
            if (cmd.willUpgrade && cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_VALID
                    && villageData.custBuildCmdHandler.hasBuilding(GID_ARMOURY) && !isUpgradePending()
                    && (cmd.upgradeRes == null || !cmd.upgradeRes.anyGreater(available))) {
                accountInfo.commandQueue.enqueue(new ArmouryUpgradeTask(accountInfo, buildUrl(GID_ARMOURY), villageData, cmd,
                        actionLog(GID_ARMOURY, troopName)));
                return;
            }

            for (int slot = 0; slot < cmd.trainInfo.length; slot++) {
                TrainInfo info = cmd.trainInfo[slot];
                int gid = ItemTables.buildingPairs[cmd.troopId - 1][slot];
                if (!info.willTrain || gid == 0 || info.trainState == TrainInfo.TRAIN_INVALID)
                    continue;
                // A total of 0 trains without end.
                if (info.total != 0 && info.trained >= info.total) {
                    info.willTrain = false;
                    ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());
                    continue;
                }
                // Waits for the next batch, or for the building's own queue when no interval is set.
                if (now.before(info.finishTime))
                    continue;
                SiteInfo site = villageData.getSiteByGid(gid);
                if (site == null || info.needLevel > site.getLevel())
                    continue;
                if (info.totalCost(available).anyGreater(available))
                    continue;
                // The building page is read again when older than two minutes, so the input name
                // and the maximum are current.
                if (trainBuildingMgr.tryTrain(gid))
                    return;
                int count = info.calculateOnceNumber(available);
                if (info.total != 0)
                    count = Math.min(count, info.total - info.trained);
                count = Math.min(count, info.maxNumber);
                if (info.input == null || count <= 0)
                    continue;
                accountInfo.commandQueue.enqueue(new TrainTask(accountInfo, trainBuildingMgr.buildUrl(gid), villageData, cmd, slot, count,
                        String.format(Locale.ENGLISH, "%s %d", actionLog(gid, troopName), count)));
                return;
            }
        }
    }

    /**
     * Makes sure there is one command per troop of the tribe and marks training slots whose
     * building is missing as invalid.
     */
    public void refreshCommands() {
        int tribe = accountInfo.getAccountData().tribe;
        if (getCommandCount() != 10 || getCommand(0).troopId != TribeUtils.toGlobalTroopIndex(tribe, 0)) {
            clearCommands();
            for (int i = 0; i < 10; i++) {
                addCommand(new CustMilitaryCmd(TribeUtils.toGlobalTroopIndex(tribe, i)));
            }
            // The first troop of a tribe needs no research.
            getCommand(0).setResearchState(CustMilitaryCmd.RESEARCH_DONE);
        }
        for (CustMilitaryCmd cmd : getCommands()) {
            for (int slot = 0; slot < cmd.trainInfo.length; slot++) {
                int gid = ItemTables.buildingPairs[cmd.troopId - 1][slot];
                SiteInfo site = gid == 0 ? null : villageData.getSiteByGid(gid);
                if (site == null || site.getLevel() == 0)
                    cmd.trainInfo[slot].trainState = TrainInfo.TRAIN_INVALID;
            }
        }
    }

    public void saveCmd(CustMilitaryCmd cmd) {
        for (int i = 0; i < getCommandCount(); i++) {
            if (getCommand(i).troopId == cmd.troopId) {
                getCommands().set(i, cmd);
                return;
            }
        }
        addCommand(cmd);
    }

    /**
     * Troops missing from the academy page are researched; listed ones can be researched when
     * they carry a button, otherwise they wait for their buildings.
     */
    public void setAcademy(JsonAcademy academy) {
        refreshCommands();
        underResearch = academy.underProgress;
        for (CustMilitaryCmd cmd : getCommands()) {
            int state = CustMilitaryCmd.RESEARCH_DONE;
            for (int i = 0; academy.research != null && i < academy.research.length; i++) {
                JsonAcademy.JsonResearch r = academy.research[i];
                if (r.id != cmd.troopId)
                    continue;
                cmd.researchBtnId = r.btnId;
                cmd.researchRes = r.res;
                cmd.researchDepends = r.dep;
                state = r.btnId != null ? CustMilitaryCmd.RESEARCH_VALID : CustMilitaryCmd.RESEARCH_INVALID;
            }
            if (underResearch != null && underResearch.id == cmd.troopId)
                state = CustMilitaryCmd.RESEARCH_UNDERPROGRESS;
            if (state == CustMilitaryCmd.RESEARCH_DONE)
                cmd.willResearch = false;
            cmd.setResearchState(state);
        }
    }

    /**
     * Troops listed on the armoury page get their level and can be upgraded when they carry a
     * button. An unlisted troop is at its end, or not yet researched.
     */
    public void setArmoury(JsonArmoury armoury) {
        refreshCommands();
        underUpgrade = armoury.underProgress;
        for (CustMilitaryCmd cmd : getCommands()) {
            int state = cmd.getResearchState() == CustMilitaryCmd.RESEARCH_DONE ? CustMilitaryCmd.UPGRADE_DONE : CustMilitaryCmd.UPGRADE_INVALID;
            for (int i = 0; armoury.upgrade != null && i < armoury.upgrade.length; i++) {
                JsonArmoury.JsonUpgrade u = armoury.upgrade[i];
                if (u.id != cmd.troopId)
                    continue;
                cmd.armouryLevel = u.level;
                cmd.upgradeBtnId = u.btnId;
                cmd.upgradeRes = u.res;
                state = u.btnId != null ? CustMilitaryCmd.UPGRADE_VALID : CustMilitaryCmd.UPGRADE_INVALID;
            }
            if (underUpgrade != null && underUpgrade.id == cmd.troopId)
                state = CustMilitaryCmd.UPGRADE_UNDERPROGRESS;
            cmd.setUpgradeState(state);
        }
    }

    /**
     * A training page lists the troops its building can train now. Without an interval the slot
     * waits until the building's queue is done.
     */
    public void setTrain(JsonTrain train) {
        refreshCommands();
        trainBuildingMgr.markRefreshed(train);
        for (CustMilitaryCmd cmd : getCommands()) {
            for (int slot = 0; slot < cmd.trainInfo.length; slot++) {
                if (ItemTables.buildingPairs[cmd.troopId - 1][slot] != train.gid)
                    continue;
                TrainInfo info = cmd.trainInfo[slot];
                info.trainState = TrainInfo.TRAIN_INVALID;
                for (int i = 0; train.troop != null && i < train.troop.length; i++) {
                    JsonTrain.JsonTrainTroop t = train.troop[i];
                    if (t.id != cmd.troopId)
                        continue;
                    boolean busy = train.finishTime != null && train.finishTime.getTime() > System.currentTimeMillis();
                    info.trainState = busy ? TrainInfo.TRAIN_UNDERPROGRESS : TrainInfo.TRAIN_VALID;
                    info.input = t.input;
                    info.maxNumber = t.max;
                    info.trainRes = t.res;
                    if (info.interval == 0 && train.finishTime != null)
                        info.finishTime = train.finishTime;
                }
            }
        }
    }

    public void setTroops(JsonTroop[] troops) {
        refreshCommands();
        for (CustMilitaryCmd cmd : getCommands()) {
            for (JsonTroop t : troops) {
                if (t.id == cmd.troopId)
                    cmd.curNumber = t.n;
            }
        }
    }

    public boolean isResearchPending() {
        return underResearch != null && underResearch.time != null && underResearch.time.getTime() > System.currentTimeMillis();
    }

    public boolean isUpgradePending() {
        return underUpgrade != null && underUpgrade.time != null && underUpgrade.time.getTime() > System.currentTimeMillis();
    }

    /**
     * Reads the academy or armoury page when it was marked (100 ms) or when the running work has
     * ended since the last read.
     */
    private boolean refreshIfDue(int gid, Date refreshDate, Date workEnd, String header) {
        if (!villageData.custBuildCmdHandler.hasBuilding(gid))
            return false;
        boolean workEnded = workEnd != null && workEnd.getTime() < System.currentTimeMillis() && refreshDate.before(workEnd);
        if (refreshDate.getTime() != 100 && !workEnded)
            return false;
        accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, buildUrl(gid), null, accountInfo.getTexts().get(header),
                String.format(accountInfo.getStrings().logs[22], villageData.name, accountInfo.getStrings().buildingName(gid))));
        return true;
    }

    private String buildUrl(int gid) {
        return String.format(Locale.ENGLISH, "/build.php%sgid=%d", accountInfo.buildVillageQuery(villageData, false), gid);
    }

    private String actionLog(int gid, String troopName) {
        return String.format(Locale.ENGLISH, "%s: %s %s", villageData.name, accountInfo.getStrings().buildingName(gid), troopName);
    }
}
