/*
 * Holds the live state of one village (its 40 sites, resource stock and production, limits, attack
 * counters and a set of per-village command handlers) and answers the build-planning questions the
 * handlers ask about it. initDefaults fills every site slot and creates the handlers. bindAccount
 * then links them to this village and fixes the order in which updateMovements runs them. Each
 * updateMovements call first extrapolates storage from the stored backup, then ages the
 * incoming-attack counter, then lets handlers run until one of them puts a command on the
 * account's queue. The buildability and site-choice queries read siteInfo together with the static
 * BuildingTables, ItemTables and BuildingCosts data.
 */
package com.taldavik.trbuilder.datahandler;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.building.BuildingCosts;
import com.taldavik.trbuilder.building.BuildingTables;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.command_ui.BaseCmdHandler;
import com.taldavik.trbuilder.command_ui.CustAttackCmdHandler;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.command_ui.CustBuildCmdHandler;
import com.taldavik.trbuilder.command_ui.CustCelebrationCmdHandler;
import com.taldavik.trbuilder.command_ui.CustFarmListCmdHandler;
import com.taldavik.trbuilder.command_ui.CustFoundVillageCmdHandler;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.command_ui.CustMarketCmdHandler;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmdHandler;
import com.taldavik.trbuilder.command_ui.CustResBalanceCmdHandler;
import com.taldavik.trbuilder.command_ui.CustUICmdHandler;
import com.taldavik.trbuilder.command_ui.CustUIReadIncomingAttackCmd;
import com.taldavik.trbuilder.data.JsonDemolish;
import com.taldavik.trbuilder.data.JsonIncomingAttack;
import com.taldavik.trbuilder.data.JsonMovements;
import com.taldavik.trbuilder.data.JsonTradeRoute;
import com.taldavik.trbuilder.data.ResInfo;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.data.ResLimit;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;

public class VillageData{
    public String name;
    public String href;
    public ResInfo resInfo = null;
    public ResLimit resLimit = null;
    /**
     * initDefaults sets all 45 flags to true except index 21, which it sets to false.
     */
    public boolean[] autoRefreshBuilding = new boolean[45];
    public boolean autoRefreshDorf2 = true;
    public boolean celebrationPriority = false;
    public boolean isCapital = false;
    /**
     * Slot i holds the site whose id is i + 1, so every method taking a site id subtracts one.
     * getBestSite only looks at slots 0–17, and getFirstEmptySiteId only scans slots 18–39.
     */
    public final SiteInfo[] siteInfo = new SiteInfo[40];
    public CustBuildCmdHandler custBuildCmdHandler = null;
    public CustMarketCmdHandler custMarketCmdHandler = null;
    public CustMilitaryCmdHandler custMilitaryCmdHandler = null;
    public CustFarmListCmdHandler custFarmListCmdHandler = null;
    public CustAttackCmdHandler custAttackCmdHandler = null;
    public CustResBalanceCmdHandler custResBalanceCmdHandler = null;
    public CustCelebrationCmdHandler custCelebrationCmdHandler = null;
    public CustFoundVillageCmdHandler custFoundVillageCmdHandler = null;
    /**
     * Its count and time are overwritten wholesale by applyMovements and are decremented one step
     * at a time by updateMovements.
     */
    public final JsonMovements attackInfo = new JsonMovements();
    public final ArrayList<JsonIncomingAttack.JsonAttackInfo> incomingAttacks = new ArrayList<JsonIncomingAttack.JsonAttackInfo>();
    public boolean bBuildFullStore = false;
    public JsonTradeRoute tradeRoute = null;
    public boolean bActive;
    public int mapId;
    public int x, y;
    public int mapType;
    public boolean bSpecialRefresh = false;
    public int srfMin = 10;
    public int srfMax = 30;
    public JsonDemolish demolish;
    public int population;
    /**
     * getIncomingResources matches this value against each market command's destVillageID, so it
     * must be set before that method can find deliveries.
     */
    private int villageId;
    /**
     * The transient fields below are not stored with the village. Their values are built by
     * initDefaults and bindAccount instead.
     */
    public transient CustUICmdHandler custUICmdHandler = null;
    public transient boolean readingRaidList = false;
    public transient boolean importAttackList = false;
    public transient boolean bDeletingFarmList = false;
    public transient AccountController accountInfo = null;
    public transient CustUIReadIncomingAttackCmd custUIReadIncomingAttackCmd = null;
    /**
     * This list stays empty until bindAccount fills it, and its order is the order in which
     * updateMovements offers work to the handlers.
     */
    private transient ArrayList<BaseCmdHandler> cmdHandlers;

    /**
     * The handlers exist after this constructor but are not yet linked to the village, and
     * accountInfo stays null. Any method that reads the account (isAllowedForTribe, canBuildLevel,
     * updateMovements, getIncomingResources, applyMovements) therefore needs bindAccount to be
     * called first.
     */
    public VillageData(){
        initDefaults();
    }

    public VillageData(AccountController accountInfo){
        initDefaults();
        bindAccount(accountInfo);
    }

    private void initDefaults(){
        resLimit = new ResLimit();
        custBuildCmdHandler = new CustBuildCmdHandler();
        custMarketCmdHandler = new CustMarketCmdHandler();
        custUICmdHandler = new CustUICmdHandler();
        custMilitaryCmdHandler = new CustMilitaryCmdHandler();
        custFarmListCmdHandler = new CustFarmListCmdHandler();
        custAttackCmdHandler = new CustAttackCmdHandler();
        custResBalanceCmdHandler = new CustResBalanceCmdHandler();
        custCelebrationCmdHandler = new CustCelebrationCmdHandler();
        custFoundVillageCmdHandler = new CustFoundVillageCmdHandler();
        resInfo = new ResInfo();
        for (int i=0; i<siteInfo.length; i++){
            // Site ids run from 1 to 40, matching the id - 1 indexing used elsewhere.
            siteInfo[i] = new SiteInfo(i+1);
        }
        for(int i =0; i < autoRefreshBuilding.length; i++){
            autoRefreshBuilding[i] = true;
        }
        autoRefreshBuilding[21] = false;
        // The list is created empty here, and only bindAccount adds handlers to it.
        cmdHandlers = new ArrayList<BaseCmdHandler>();
        // This command receives the village in its constructor and is not included in
        // bindAccount's setVillageData calls or in the handler list.
        custUIReadIncomingAttackCmd = new CustUIReadIncomingAttackCmd(this);
        tradeRoute = new JsonTradeRoute();
    }

    /**
     * Links each handler back to this village and rebuilds the run order with the UI handler first
     * and the found-village handler last. The list is cleared first, so calling this again
     * replaces the entries instead of adding duplicates.
     */
    public void bindAccount(AccountController accountController){
        accountInfo = accountController;
        custBuildCmdHandler.setVillageData(this);
        custMarketCmdHandler.setVillageData(this);
        custUICmdHandler.setVillageData(this);
        custMilitaryCmdHandler.setVillageData(this);
        custFarmListCmdHandler.setVillageData(this);
        custAttackCmdHandler.setVillageData(this);
        custResBalanceCmdHandler.setVillageData(this);
        custCelebrationCmdHandler.setVillageData(this);
        custFoundVillageCmdHandler.setVillageData(this);
        cmdHandlers.clear();
        cmdHandlers.add(custUICmdHandler);
        cmdHandlers.add(custBuildCmdHandler);
        cmdHandlers.add(custMarketCmdHandler);
        cmdHandlers.add(custMilitaryCmdHandler);
        cmdHandlers.add(custFarmListCmdHandler);
        cmdHandlers.add(custAttackCmdHandler);
        cmdHandlers.add(custResBalanceCmdHandler);
        cmdHandlers.add(custCelebrationCmdHandler);
        cmdHandlers.add(custFoundVillageCmdHandler);
    }

    /**
     * Returns the level cap for a gid, read from ItemTables.maxLevels at index btype - 1.
     */
    public int getBuildingMaxLevel(int btype){
        // resource fields are capped at level 10 outside the capital
        if (!isCapital && btype <= 4)
            return 10;
        // Gid 0 has no row in the table, so it is answered before the lookup.
        if (btype == 0)
            return 0;
        // The table is indexed by gid - 1, so gid 5 reads maxLevels[4].
        return ItemTables.maxLevels[btype - 1];
    }

    /**
     * Returns the first site in id order whose current gid matches, or null if none does. Passing
     * 0 therefore yields the first empty slot, if there is one.
     */
    public SiteInfo getSiteByGid(int gid){
        for (int i = 0; i < siteInfo.length; i ++){
            if (siteInfo[i].getGid() == gid)
                return siteInfo[i];
        }
        return null;
    }

    /**
     * A site counts if either its built gid or its pending upgrade gid matches. The result is the
     * larger of its current and upgrade level, so a site at level 3 with level 4 queued gives 4.
     * It returns 0 when no site matches.
     */
    public int getMaxLevelIncludingQueued(int gid) {
        int max = 0;
        for (int i = 0; i < 40; i++) {
            if (siteInfo[i].getGid() == gid || siteInfo[i].getUpgradeGid() == gid) {
                if (max < siteInfo[i].getLevel()) {
                    max = siteInfo[i].getLevel();
                }
                if (max < siteInfo[i].getUpgradeLevel()) {
                    max = siteInfo[i].getUpgradeLevel();
                }
            }
        }
        return max;
    }

    /**
     * Unlike getMaxLevelIncludingQueued, this method ignores pending upgrades and reads only built
     * gid and level. It returns 0 when the gid is absent.
     */
    public int getMaxBuiltLevel(int siteType) {
        int maxLevel = 0;
        for (int i = 0; i < 40; i++) {
            if (siteInfo[i].getGid() == siteType
                    && maxLevel < siteInfo[i].getLevel()) {
                maxLevel = siteInfo[i].getLevel();
            }
        }
        return maxLevel;
    }

    /**
     * Takes a 1-based site id and returns one of the BUILDABLE_* codes. The code depends on
     * whether the site's upgrade level equals, exceeds or trails its current level, and on whether
     * demolishing is possible. Example: gid 20 at level 5 with nothing queued and a main building
     * below level 10 skips every branch and ends at BUILDABLE_ONLY_UPGRADE.
     */
    public int getBuildableStatus(int id){
        int buildable = BUILDABLE_NONE;
        if (!siteInfo[id - 1].isEnable())
            return buildable;
        boolean bCanDemolish = false;
        SiteInfo maininfo = getSiteByGid(GID_MAINBUILDING);
        if (maininfo != null) {
            int mainBuildingLevel = getSiteByGid(GID_MAINBUILDING).getLevel();
            // A level of the main building that is still under contract does not count, so level
            // 10 with a contract running is treated as 9 and blocks demolishing.
            if (custBuildCmdHandler.hasContractFor(GID_MAINBUILDING)) {
                mainBuildingLevel--;
            }
            if (mainBuildingLevel >= 10)
                bCanDemolish = true;
        }
        // This branch handles a site with no pending change.
        if (siteInfo[id - 1].getUpgradeLevel() == siteInfo[id - 1].getLevel()) {
            // This branch covers gid 0 and gids above 4. A level of 0 means the slot can take a
            // new building. Otherwise the choice depends on bCanDemolish and on whether the site
            // is at its cap.
            if (siteInfo[id - 1].getGid() > 4 || siteInfo[id - 1].getGid() == 0){
                if (siteInfo[id - 1].getUpgradeLevel() == 0){
                    return BUILDABLE_CREATE;
                }else if (bCanDemolish && siteInfo[id - 1].getUpgradeLevel() == getBuildingMaxLevel(siteInfo[id - 1].getGid())){
                    return BUILDABLE_ONLY_DEMOLISH;
                }else if (bCanDemolish){
                    return BUILDABLE_MIX;
                }
            } else if (siteInfo[id - 1].getUpgradeLevel() == getBuildingMaxLevel(siteInfo[id - 1].getGid())) {
                return BUILDABLE_NONE;
            }
        } else {
            // An upgrade is already pending. Reaching the cap blocks further work; otherwise only
            // further upgrades are offered.
            if (siteInfo[id - 1].getUpgradeLevel() > siteInfo[id - 1].getLevel()) {
                if (siteInfo[id-1].getUpgradeLevel()== getBuildingMaxLevel(siteInfo[id-1].getGid()))
                    return BUILDABLE_NONE;
                else
                    return BUILDABLE_ONLY_UPGRADE;
            }
            else if (siteInfo[id - 1].getUpgradeLevel() < siteInfo[id - 1].getLevel()){
                // The pending level is below the current one. A pending level of 0 returns NONE;
                // otherwise demolishing is offered if allowed.
                if (siteInfo[id - 1].getUpgradeLevel() == 0){
                    return BUILDABLE_NONE;
                }else if (bCanDemolish) {
                    return BUILDABLE_ONLY_DEMOLISH;
                }
            }
            // This return is reached only when the pending level is below the current one and
            // demolishing is not allowed.
            return BUILDABLE_MIX;
        }
        // This return is reached when nothing is pending and no earlier case returned.
        return BUILDABLE_ONLY_UPGRADE;
    }

    /**
     * Checks whether gid bitem may be built given the highest level of each gid in the village.
     * bCount chooses built levels (when true) or pending upgrade levels (when false), and
     * bIncludeContract false subtracts contracted levels in the built mode. Three table passes
     * follow in order: a full match in anotherCopyTable accepts at once, any matching
     * exclusionTable entry rejects, and otherwise every requirementTable entry must hold.
     */
    public boolean canBuildLevel(int bitem, boolean bCount, boolean bIgnoreSpecialOneShot, boolean bIncludeContract) {
        int i, j;
        // Gids above 45 have no table rows and are accepted without checks.
        if (bitem > 45)
            return true;
        if (!isAllowedForTribe(bitem))
            return false;
        // With bIgnoreSpecialOneShot set, these gids are always rejected, because the expression
        // returns the negation of a flag already known to be true.
        if ((bitem <= 4 || bitem == 16 || bitem == 31 || bitem == 32 || bitem == 33) && bIgnoreSpecialOneShot){
            return !bIgnoreSpecialOneShot;
        }
        boolean bAll = true;
        // highest level per gid, indexed by gid - 1
        int[] requirements = new int[45];

        // Built-level mode keeps the highest current level per gid. Gids of 45 and above are
        // skipped by the gid < 45 test.
        if (bCount) {
            for (i = 0; i < 40; i++) {
                if (siteInfo[i].getGid() != 0) {
                    int gid = siteInfo[i].getGid();
                    if (gid < 45 && requirements[gid - 1] < siteInfo[i].getLevel()) {
                        requirements[gid - 1] = siteInfo[i].getLevel();
                        // When bIncludeContract is false, each building contract aimed at this
                        // site lowers the recorded level by one. This happens only when the site
                        // has just raised the maximum for its gid.
                        if (custBuildCmdHandler.building_contract != null && !bIncludeContract) {
                            for (int k = 0; k < custBuildCmdHandler.building_contract.length; k ++) {
                                if (custBuildCmdHandler.building_contract[k].aid - 1 == i) {
                                    requirements[gid - 1] = requirements[gid - 1] - 1;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Pending mode keys on the upgrade gid and upgrade level, so a queued upgrade counts
            // as already reached.
            for (i = 0; i < 40; i++) {
                if (siteInfo[i].getGid() != 0 || siteInfo[i].getUpgradeGid() != 0) {
                    int upgradeGid = siteInfo[i].getUpgradeGid();
                    if (upgradeGid < 45) {
                        if (requirements[upgradeGid - 1] < siteInfo[i]
                                .getUpgradeLevel()) {
                            requirements[upgradeGid - 1] =
                                    siteInfo[i]
                                            .getUpgradeLevel();
                        }
                    }
                }
            }
        }

        // Rows are [gid, value] pairs terminated by gid 0. A row holds when its REQ_* marker
        // condition is met, or when its value equals the recorded level exactly. An empty list
        // (terminator first) sets bAll false, so this pass can never accept such a gid.
        for (i = 0; i < BuildingTables.anotherCopyTable[bitem - 1].length; i++) {
            if (BuildingTables.anotherCopyTable[bitem - 1][i][0] == 0) {
                if (i == 0) {
                    bAll = false;
                }
                break;
            } else {
                // NOTMAX needs the gid present. MUST_MAX needs it present but below the cap of
                // bitem itself (not of the required gid). NOTOPT always holds.
                if ((BuildingTables.anotherCopyTable[bitem - 1][i][1] == REQ_NOTMAX && requirements[BuildingTables.anotherCopyTable[bitem - 1][i][0] - 1] > 0) ||
                        (BuildingTables.anotherCopyTable[bitem - 1][i][1] == REQ_MUST_MAX &&
                                requirements[BuildingTables.anotherCopyTable[bitem - 1][i][0] - 1] < getBuildingMaxLevel(bitem) &&
                                requirements[BuildingTables.anotherCopyTable[bitem - 1][i][0] - 1] > 0)
                        || BuildingTables.anotherCopyTable[bitem - 1][i][1] == REQ_NOTOPT) {
                } else {
                    if (BuildingTables.anotherCopyTable[bitem - 1][i][1] !=
                            requirements[BuildingTables.anotherCopyTable[bitem - 1][i][0] - 1]) {
                        bAll = false;
                    }
                }
            }
        }
        // The test i != 0 means at least one row was checked, so an all-satisfied list accepts
        // bitem without looking at the other tables.
        if (i != 0 && bAll) {
            return bAll;
        }

        // bAll is reset to true here, so the result of the previous pass does not carry over.
        bAll = true;
        for (i = 0; i < BuildingTables.exclusionTable[bitem - 1].length; i++) {
            if (BuildingTables.exclusionTable[bitem - 1][i][0] == 0) {
                if (i == 0) {
                    bAll = true;
                }
                break;
            } else {
                if ((BuildingTables.exclusionTable[bitem - 1][i][1] == REQ_NOTMAX && requirements[BuildingTables.exclusionTable[bitem - 1][i][0] - 1] > 0)
                        || (BuildingTables.exclusionTable[bitem - 1][i][1] == REQ_MUST_MAX &&
                        requirements[BuildingTables.exclusionTable[bitem - 1][i][0] - 1] < getBuildingMaxLevel(bitem)
                        && requirements[BuildingTables.exclusionTable[bitem - 1][i][0] - 1] > 0)
                        || BuildingTables.exclusionTable[bitem - 1][i][1] == REQ_NOTOPT) {
                    // Unlike the previous pass, a satisfied marker condition here counts as a hit
                    // against bitem. A NOTOPT row therefore rejects bitem whenever it is reached.
                    bAll = false;
                } else {
                    if (BuildingTables.exclusionTable[bitem - 1][i][1] ==
                            requirements[BuildingTables.exclusionTable[bitem - 1][i][0] - 1])
                        bAll = false;
                }
            }
        }
        // A single matching exclusion row is enough to reject bitem.
        if (i != 0 && !bAll) {
            return bAll;
        }

        // Rows with gid 0 are skipped rather than ending the loop. The loop breaks on the first
        // unmet row: a marker whose condition failed (value ≤ 0), or a required level above the
        // recorded one. Example: row [15, 5] with main building at level 3 breaks the loop, so j
        // is less than the length and the method returns false.
        for (j = 0; j < BuildingTables.requirementTable[bitem - 1].length; j++) {
            if (BuildingTables.requirementTable[bitem - 1][j][0] != 0) {
                if ((BuildingTables.requirementTable[bitem - 1][j][1] == REQ_NOTMAX && requirements[BuildingTables.requirementTable[bitem - 1][j][0] - 1] > 0)
                        || (BuildingTables.requirementTable[bitem - 1][j][1] == REQ_MUST_MAX &&
                        requirements[BuildingTables.requirementTable[bitem - 1][j][0] - 1] < getBuildingMaxLevel(bitem)
                        && requirements[BuildingTables.requirementTable[bitem - 1][j][0] - 1] > 0)
                        || BuildingTables.requirementTable[bitem - 1][j][1] == REQ_NOTOPT) {
                } else {
                    if (BuildingTables.requirementTable[bitem - 1][j][1] <= 0)
                        break;
                    if (BuildingTables.requirementTable[bitem - 1][j][1] >
                            requirements[BuildingTables.requirementTable[bitem - 1][j][0] - 1])
                        break;
                }
            }
        }
        // The loop completes only when every row held. bAll is still true at this point, because a
        // rejection in the exclusion pass would already have returned false.
        if (j != BuildingTables.requirementTable[bitem - 1].length)
            bAll = false;
        return bAll;
    }

    /**
     * Lists gids 5–45 that pass canBuildLevel in pending mode with special gids excluded. The
     * matches are packed at the front of a 45-entry array, and the unused tail is 0.
     */
    public int[] getBuildableBuildingIds(){
        int[] gids = new int[45];
        for(int h =0; h < gids.length; h++){
            gids[h] = 0;
        }
        int index = 0;
        for (int i =4; i<45; i++){
            if (canBuildLevel(i + 1, false, true, true)){
                gids[index] = i + 1;
                index++;
            }
        }
        return gids;
    }

    /**
     * Returns the 1-based id of a site among the first 18 to upgrade for bcmd, or 0 if any of
     * those slots still has gid 0. bcmd.cmdType selects the strategy. bcmd.gid may drop gid-4
     * sites (GID_EXCLUDE_CROP) or keep only them (GID_ONLY_CROP). Strategies that find nothing
     * fall back to site 1.
     */
    public int getBestSite(CustBuildCmd bcmd) {
        int[] baseTypeWeights = {0, 0, 0, 0};
        boolean[] typeAtTargetLevel = {true, true, true, true};
        int bestSiteId = 1;

        // resource fields not yet read
        for (int i = 0; i < 18; i++) {
            if (siteInfo[i].getGid() == 0) {
                return 0;
            }
        }

        // A type t keeps the value true only if every site of gid t + 1 is already at or above
        // bcmd.level. Such types are skipped by the production and stock strategies.
        for (int i = 0; i < 18; i++) {
            if (siteInfo[i].getGid() != 0 && siteInfo[i].getLevel() < bcmd.level) {
                typeAtTargetLevel[siteInfo[i].getGid() - 1] = false;
            }
        }
        // Picks the lowest-level eligible site. Starting lowestlevel at 255 lets the first
        // eligible site always win the first comparison.
        if (bcmd.cmdType == CustBuildCmd.TYPE_BASED_LEVEL) {
            for (int i = 0; i < 18; i++) {
                baseTypeWeights[siteInfo[i].getGid() - 1] += siteInfo[i].getLevel();
            }

            int lowestlevel = 255;
            for (int i = 0; i < 18; i++) {
                if ((bcmd.gid != CustBuildCmd.GID_EXCLUDE_CROP || siteInfo[i].getGid() != 4) && (bcmd.gid != CustBuildCmd.GID_ONLY_CROP || siteInfo[i].getGid() == 4)) {
                    if (lowestlevel > siteInfo[i].getLevel()) {
                        lowestlevel = siteInfo[i].getLevel();
                        bestSiteId = i + 1;
                    } else if (lowestlevel == siteInfo[i].getLevel() && baseTypeWeights[siteInfo[bestSiteId - 1].getGid() - 1] > baseTypeWeights[siteInfo[i].getGid() - 1]) {
                        lowestlevel = siteInfo[i].getLevel();
                        bestSiteId = i + 1;
                    }
                }
            }
        }
        // Each type's production is scaled to l2 and compared with the target. Example: l1 900, l2
        // 1000, l3 700, l4 600 give 0, 0, -1 and +1, so type 3 has the largest deficit. fRatio[1]
        // is left at 0.
        if (bcmd.cmdType == CustBuildCmd.TYPE_BASED_PRODUCT) {
            double[] fRatio = {0, 0, 0, 0};
            double[] fBestRatio = {9, 10, 8, 5};
            // production relative to clay, compared with the target ratio
            fRatio[0] = (double) resInfo.production.l1 * 10 / resInfo.production.l2 - fBestRatio[0];
            fRatio[2] = (double) resInfo.production.l3 * 10 / resInfo.production.l2 - fBestRatio[2];
            fRatio[3] = (double) resInfo.production.l4 * 10 / resInfo.production.l2 - fBestRatio[3];

            int bestfield = -1;
            double bestfieldvalue = 1000000f;
            for (int i = 0; i < 4; i++) {
                if ((bcmd.gid != CustBuildCmd.GID_EXCLUDE_CROP || i + 1 != 4) && (bcmd.gid != CustBuildCmd.GID_ONLY_CROP || i + 1 == 4)) {
                    // The lowest ratio among types not yet at the target level wins. If every type
                    // is excluded, bestfield stays -1, no site matches gid 0, and site 1 is
                    // returned.
                    if (bestfieldvalue > fRatio[i] && !typeAtTargetLevel[i]) {
                        bestfieldvalue = fRatio[i];
                        bestfield = i;
                    }
                }
            }
            // Within the chosen type, the lowest-level site wins, and among equal levels the
            // earliest id wins because the comparison is strict.
            int loweslevel = 100;
            for (int i = 0; i < 18; i++) {
                if (siteInfo[i].getGid() == bestfield + 1 && loweslevel > siteInfo[i].getLevel()) {
                    loweslevel = siteInfo[i].getLevel();
                    bestSiteId = i + 1;
                }
            }
        }
        // Chooses the type with the smallest current stock among types below the target level,
        // then that type's lowest-level site.
        if (bcmd.cmdType == CustBuildCmd.TYPE_BASED_RES_LOWLEVEL) {
            double fLowRes = 10000000f;
            int iLowRes = -1;
            // Despite its name, maxstock holds the current storage of type i, not the capacity.
            double maxstock = 0;
            for (int i = 0; i < 4; i++) {
                if ((bcmd.gid != CustBuildCmd.GID_EXCLUDE_CROP || i + 1 != 4) && (bcmd.gid != CustBuildCmd.GID_ONLY_CROP || i + 1 == 4)) {
                    if (i == 0)
                    {
                        maxstock = resInfo.storage.l1;
                    }
                    if (i == 1)
                    {
                        maxstock = resInfo.storage.l2;
                    }
                    if (i == 2)
                    {
                        maxstock = resInfo.storage.l3;
                    }
                    if (i == 3)
                    {
                        maxstock = resInfo.storage.l4;
                    }
                    if (fLowRes > maxstock && !typeAtTargetLevel[i]) {
                        iLowRes = i + 1;
                        fLowRes = maxstock;
                    }
                }
            }

            int loweslevel = 100;
            for (int i = 0; i < 18; i++) {
                if (siteInfo[i].getGid() == iLowRes && loweslevel > siteInfo[i].getLevel()) {
                    loweslevel = siteInfo[i].getLevel();
                    bestSiteId = i + 1;
                }
            }
        }
        // fRes[i] is the stock left after paying for site i's next level. A negative entry means
        // that resource is short.
        if (bcmd.cmdType == CustBuildCmd.TYPE_BASED_RES_HIGHLEVEL) {
            // resources left over after paying for the next level of each field
            double[][] fRes = new double[18][4];
            ResInt res;
            for (int i = 0; i < 18; i++) {
                res = BuildingCosts.getCost(siteInfo[i].getGid(), siteInfo[i].getLevel() + 1);
                fRes[i][0] = resInfo.storage.l1 - res.l1;
                fRes[i][1] = resInfo.storage.l2 - res.l2;
                fRes[i][2] = resInfo.storage.l3 - res.l3;
                fRes[i][3] = resInfo.storage.l4 - res.l4;
            }
            // First pass: among affordable eligible sites below bcmd.level, pick the one whose
            // largest leftover is smallest. Example: leftovers 100, 50, 300 and 20 give fNeed 300.
            int isite = 0;
            double fLowestDifference = 100000000;
            for (int i = 0; i < 18; i++) {
                if ((bcmd.gid != CustBuildCmd.GID_EXCLUDE_CROP || siteInfo[i].getGid() != 4) && (bcmd.gid != CustBuildCmd.GID_ONLY_CROP || siteInfo[i].getGid() == 4) && siteInfo[i].getLevel() < bcmd.level) {
                    if (fRes[i][0] >= 0 && fRes[i][1] >= 0 && fRes[i][2] >= 0 && fRes[i][3] >= 0) {
                        double fNeed = -1;
                        for (int j = 0; j < 4; j++) {
                            if (fNeed < fRes[i][j]) {
                                fNeed = fRes[i][j];
                            }
                        }
                        if (fLowestDifference > fNeed) {
                            fLowestDifference = fNeed;
                            isite = i + 1;
                        }
                    }
                }
            }
            if (isite > 0) {
                return isite;
            }
            // nothing affordable: pick the field whose missing resources arrive first
            fLowestDifference = 100000000;
            isite = 0;
            // Second pass, run only if nothing was affordable. For each unaffordable site, fTime
            // is the longest shortfall divided by hourly production, in hours, and the site with
            // the smallest fTime wins.
            for (int i = 0; i < 18; i++) {
                if ((bcmd.gid != CustBuildCmd.GID_EXCLUDE_CROP || siteInfo[i].getGid() != 4) && (bcmd.gid != CustBuildCmd.GID_ONLY_CROP || siteInfo[i].getGid() == 4) && siteInfo[i].getLevel() < bcmd.level) {
                    if (fRes[i][0] >= 0 && fRes[i][1] >= 0 && fRes[i][2] >= 0 && fRes[i][3] >= 0) {
                    } else {
                        double fTime = -100000000;
                        if (fRes[i][0] < 0 && fTime < -fRes[i][0] / resInfo.production.l1) {
                            fTime = -fRes[i][0] / resInfo.production.l1;
                        }
                        if (fRes[i][1] < 0 && fTime < -fRes[i][1] / resInfo.production.l2) {
                            fTime = -fRes[i][1] / resInfo.production.l2;
                        }
                        if (fRes[i][2] < 0 && fTime < -fRes[i][2] / resInfo.production.l3) {
                            fTime = -fRes[i][2] / resInfo.production.l3;
                        }
                        if (fRes[i][3] < 0 && fTime < -fRes[i][3] / resInfo.production.l4) {
                            fTime = -fRes[i][3] / resInfo.production.l4;
                        }
                        if (fLowestDifference > fTime) {
                            fLowestDifference = fTime;
                            isite = i + 1;
                        }
                    }
                }
            }
            if (isite != 0) {
                return isite;
            }
        }
        // This is reached by the level, production and low-stock strategies, and by the high-level
        // strategy only when no eligible site was found.
        return bestSiteId;
    }

    /**
     * Returns the time when stock covers cost at the current per-hour production. Shortfall
     * divided by production gives hours, which is then multiplied by 3,600,000 to give
     * milliseconds. Example: 500 short at 1000 per hour gives 1,800,000 ms.
     */
    public Date getTimeWhenAffordable(ResInt cost){
        Date date = new Date();
        int millis, newMillis;
        // -10000000 marks "already affordable"
        millis = -10000000;
        if (resInfo.storage.l1 < cost.l1) {
            newMillis = (int)((cost.l1 - resInfo.storage.l1) / resInfo.production.l1  * 3600000.0);
            if (millis < newMillis)
                millis = newMillis;
        }
        if (resInfo.storage.l2 < cost.l2) {
            newMillis = (int)((cost.l2 - resInfo.storage.l2) / resInfo.production.l2  * 3600000.0);
            if (millis < newMillis)
                millis = newMillis;
        }
        if (resInfo.storage.l3 < cost.l3) {
            newMillis = (int)((cost.l3 - resInfo.storage.l3) / resInfo.production.l3  * 3600000.0);
            if (millis < newMillis)
                millis = newMillis;
        }
        if (resInfo.storage.l4 < cost.l4) {
            newMillis = (int)((cost.l4 - resInfo.storage.l4) / resInfo.production.l4  * 3600000.0);
            if (millis < newMillis)
                millis = newMillis;
        }
        // A negative wait that is not the sentinel (for example from negative production) is
        // replaced by 10,000,000 ms. The untouched sentinel yields a date 10,000,000 ms before
        // now, which marks the cost as already affordable.
        if (millis < 0 && millis != -10000000)
            millis = 10000000;
        return new Date (date.getTime() + millis);
    }

    /**
     * Gids 12 and 38–40 are always refused. Each other listed pair is allowed only for the one
     * tribe value it is compared with, and every unlisted gid is allowed. Reads the tribe through
     * accountInfo, so bindAccount must have run.
     */
    private boolean isAllowedForTribe(int btype) {
        int tribe = accountInfo.getAccountData().tribe;
        if ((btype == 12) || (btype == 38) || (btype == 39) || (btype == 40))
            return false;
        if ((btype == 41 || btype == 31) && tribe != 1)
            return false;
        if ((btype == 35 || btype == 32) && tribe != 2)
            return false;
        if ((btype == 44 || btype == 43) && tribe != 7)
            return false;
        if ((btype == 45 || btype == 42) && tribe != 6)
            return false;
        if ((btype == 36 || btype == 33) && tribe != 3)
            return false;
        return true;
    }

    /**
     * Collects gids 5–44 that the tribe allows and that no site currently holds. The matches are
     * packed at the front of a 45-entry array, and the unused tail is 0.
     */
    public int[] getUnbuiltBuildingIds(){
        int[] gids = new int[45];
        int index = 0;
        for (int i = 4; i <44; i++){
            if (isAllowedForTribe(i + 1) && getSiteByGid(i + 1) == null)
                gids[index++] = i + 1;
        }
        return gids;
    }

    /**
     * Builds [gid, level] rows. Every occupied site's gid is listed first with level 0, then
     * addRequirement fills in the levels needed to reach level 1 of gid. Rows still at level 0
     * need no work.
     */
    public int[][] getRequiredBuildings(int gid) {
        int[][] result = new int[40][2];
        int index = 0;
        for (int i = 0; i < 40; i++) {
            if (siteInfo[i].getGid() != 0) {
                result[index][0] = siteInfo[i].getGid();
                index++;
            }
        }
        addRequirement(gid, 1, result);
        return result;
    }

    /**
     * Returns the first row holding target or the first empty row, whichever comes first. Because
     * existing gids are packed at the front, a present gid is found before any empty row. Returns
     * -1 only when all 40 rows are taken by other gids.
     */
    private int findSlot(int[][] data, int target) {
        for (int i = 0; i < 40; i++) {
            if (data[i][0] == target) {
                return i;
            }
            if (data[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For a gid already on a site, this records level only if it beats both the row's current
     * value and the site's upgrade level. For an absent gid, it first recurses into every positive
     * requirementTable row and only then adds the gid itself, so prerequisites are placed ahead of
     * what needs them.
     */
    private void addRequirement(int gid, int level, int[][] result) {
        SiteInfo site = getSiteByGid(gid);
        if (site != null) {
            int slot = findSlot(result, gid);
            // Example: the main building is queued to level 3 and level 5 is required, so its row
            // becomes 5. If level 2 were required instead, the row would stay 0.
            if (level > result[slot][1] && level > site.getUpgradeLevel()) {
                result[slot][1] = level;
            }
        } else {
            // gids 25 and 26 exclude each other
            if (gid == 25 && getSiteByGid(26) != null) {
                return;
            }
            if (gid == 26 && getSiteByGid(25) != null) {
                return;
            }
            int[] buildingLevels = new int[45];
            for (int i = 0; i < 40; i++) {
                if (siteInfo[i].getGid() != 0) {
                    int siteGid = siteInfo[i].getGid();
                    if (siteGid < 45) {
                        if (buildingLevels[siteGid - 1] < siteInfo[i].getUpgradeLevel()) {
                            buildingLevels[siteGid - 1] = siteInfo[i].getUpgradeLevel();
                        }
                        if (siteGid == gid && siteInfo[i].getLevel() > 0)
                            return;
                    }

                }
            }
            int gidIndex = gid - 1;
            // Rows whose level is a REQ_* marker or 0 are skipped, so only concrete level
            // requirements are followed.
            for (int j = 0; j < BuildingTables.requirementTable[gidIndex].length; j++) {
                int requiredGid = BuildingTables.requirementTable[gidIndex][j][0];
                if (requiredGid != 0 && BuildingTables.requirementTable[gidIndex][j][1] > 0) {
                    addRequirement(requiredGid, BuildingTables.requirementTable[gidIndex][j][1], result);
                }
            }
            // The new gid takes the first free row. When none is left, the user is shown a message
            // and the gid is not recorded.
            int slot = findSlot(result, gid);
            if (slot != -1) {
                result[slot][0] = gid;
                result[slot][1] = level;
            } else {
                ToastUtil.show(R.string.no_enough_empty_site);
            }
        }
        return;
    }

    /**
     * Call order matters here. Storage is refreshed first so that handlers see current stock, and
     * handlers with a command type above maxCommandType are skipped.
     */
    public void updateMovements(int maxCommandType) {
        extrapolateStorage();
        if (attackInfo.attacktimes > 0) {
            // A count with no time cannot be aged, so it is cleared.
            if (attackInfo.latesttime == null) {
                attackInfo.attacktimes = 0;
            } else if (attackInfo.latesttime.before(new Date())) {
                attackInfo.attacktimes --;
                // At most one attack is removed per call, and the next expiry is pushed 2200
                // seconds later.
                attackInfo.latesttime = org.apache.commons.lang3.time.DateUtils.addSeconds(attackInfo.latesttime, 2200);
                accountInfo.updateAttackCount();
            }
        }
        // Handlers run in the order set by bindAccount. If the queue already held a command, the
        // loop stops after the first handler that runs.
        for (int i = 0; i < cmdHandlers.size(); i++){
            if (cmdHandlers.get(i).getCommandType() <= maxCommandType){
                cmdHandlers.get(i).processCommands();
                // stop once a handler has queued a command
                if (accountInfo.getCommandQueue().nextCommand() != null)
                    break;
            }
        }
    }

    /**
     * Only recomputes storage. storageBak and bakDate are not moved, so each call starts again
     * from the backup instead of adding up. Example: 720 per hour over 600 s adds 120.
     */
    private void extrapolateStorage() {
        // extrapolate storage from the last backup using hourly production
        double elapsed = (new Date().getTime() - resInfo.bakDate.getTime());
        // The elapsed time is converted from milliseconds to seconds, because production is per
        // hour and is divided by 3600 below.
        elapsed /= 1000;
        resInfo.storage.l1 = resInfo.storageBak.l1 + resInfo.production.l1 * elapsed / 3600;
        resInfo.storage.l2 = resInfo.storageBak.l2 + resInfo.production.l2 * elapsed / 3600;
        resInfo.storage.l3 = resInfo.storageBak.l3 + resInfo.production.l3 * elapsed / 3600;
        resInfo.storage.l4 = resInfo.storageBak.l4 + resInfo.production.l4 * elapsed / 3600;

        // Only the upper bound is enforced; nothing limits storage from below.
        if (resInfo.storage.l1 > resInfo.maxStorage.l1)
            resInfo.storage.l1 = resInfo.maxStorage.l1;
        if (resInfo.storage.l2 > resInfo.maxStorage.l2)
            resInfo.storage.l2 = resInfo.maxStorage.l2;
        if (resInfo.storage.l3 > resInfo.maxStorage.l3)
            resInfo.storage.l3 = resInfo.maxStorage.l3;
        if (resInfo.storage.l4 > resInfo.maxStorage.l4)
            resInfo.storage.l4 = resInfo.maxStorage.l4;
    }

    /**
     * Copies count and time from movements even when they drop. A notification fires only when
     * the count rises to a non-zero value, and a null movements changes nothing.
     */
    void applyMovements(JsonMovements movements) {
        if (movements == null)
            return;
        boolean attackRising = false;
        // A fall, or a rise to zero, does not notify.
        if ((attackInfo.attacktimes < movements.attacktimes) && movements.attacktimes != 0)
            attackRising = true;
        attackInfo.attacktimes = movements.attacktimes;
        attackInfo.latesttime = movements.latesttime;
        if (attackRising)
        {
            AppUtils.notifyAttack(accountInfo, this);
        }
        // The account's attack count is refreshed on every non-null call, not only when an attack
        // is rising.
        accountInfo.updateAttackCount();
    }

    public int getVillageId() {
        return villageId;
    }

    public void setVillageId(int villageId) {
        this.villageId = villageId;
    }


    /**
     * Values from 1 to 100 are read as a percentage of maxStorage. Any other value, including 0,
     * is copied as an absolute amount. Example: a maxStorage.l1 of 80000 and an input of 25 give
     * 20000.
     */
    public ResInt percentToAmount(ResInt amount) {
        ResInt result;
        result = new ResInt(amount);
        if (amount.l1 <= 100 && amount.l1 > 0) {
            result.l1 = resInfo.maxStorage.l1 * amount.l1 / 100;
        }
        if (amount.l2 <= 100 && amount.l2 > 0) {
            result.l2 =
                    resInfo.maxStorage.l2 * amount.l2 / 100;
        }
        if (amount.l3 <= 100 && amount.l3 > 0) {
            result.l3 =
                    resInfo.maxStorage.l3 * amount.l3 / 100;
        }
        if (amount.l4 <= 100 && amount.l4 > 0) {
            result.l4 =
                    resInfo.maxStorage.l4 * amount.l4 / 100;
        }
        return result;
    }

    /**
     * Sums the resources of market commands in the account's other villages that are aimed at this
     * villageId and arrive in the future. Commands with state 1 are left out. The method reads the
     * account, so bindAccount must have run.
     */
    public ResInt getIncomingResources() {
        ResInt res = new ResInt();
        AccountData accountData = accountInfo.getAccountData();
        for (int i = 0; i < accountData.villages.size(); i++) {
            VillageData village = accountData.villages.get(i);
            if (village != this) {
                for (CustMarketCmd marketCmd : village.custMarketCmdHandler.getCommands()) {
                    if (marketCmd.state != 1 &&
                            marketCmd.destVillageID == villageId &&
                            marketCmd.arriveTime.getTime() > System.currentTimeMillis()) {
                        res.add(marketCmd.res);
                    }
                }
            }
        }
        return res;
    }

    /**
     * The amount is added to storageBak as well, so the next extrapolateStorage, which restarts
     * from the backup, keeps the delivery. Only storage is clamped here; storageBak may stay above
     * capacity.
     */
    public void addResources(ResInt amount) {
        resInfo.storage.l1 += amount.l1;
        resInfo.storage.l2 += amount.l2;
        resInfo.storage.l3 += amount.l3;
        resInfo.storage.l4 += amount.l4;
        resInfo.storageBak.l1 += amount.l1;
        resInfo.storageBak.l2 += amount.l2;
        resInfo.storageBak.l3 += amount.l3;
        resInfo.storageBak.l4 += amount.l4;

        if (resInfo.storage.l1 > resInfo.maxStorage.l1)
            resInfo.storage.l1 = resInfo.maxStorage.l1;
        if (resInfo.storage.l2 > resInfo.maxStorage.l2)
            resInfo.storage.l2 = resInfo.maxStorage.l2;
        if (resInfo.storage.l3 > resInfo.maxStorage.l3)
            resInfo.storage.l3 = resInfo.maxStorage.l3;
        if (resInfo.storage.l4 > resInfo.maxStorage.l4)
            resInfo.storage.l4 = resInfo.maxStorage.l4;
    }

    /**
     * Military limits use the percentToAmount rule, so 0 or values above 100 pass through
     * unchanged.
     */
    public ResInt getMilitaryResourceLimit() {
        return percentToAmount(resLimit.militaryLimit);
    }

    /**
     * The result codes of getBuildableStatus.
     */
    public static final int BUILDABLE_NONE = 1;
    public static final int BUILDABLE_ONLY_DEMOLISH = 2;
    public static final int BUILDABLE_CREATE = 3;
    public static final int BUILDABLE_ONLY_UPGRADE = 4;
    public static final int BUILDABLE_MIX = 5;


    /**
     * Returns false only when celebrationPriority is on, a small or great celebration is selected,
     * and none is active.
     */
    public boolean isCelebrationFirst() {
        if (!celebrationPriority) {
            return true;
        }
        return !(custCelebrationCmdHandler.bSmall || custCelebrationCmdHandler.bGreat) || custCelebrationCmdHandler.isCelebrationActive();
    }

    /**
     * res holds four amounts added in order l1–l4. Reaching exactly the capacity is not an
     * overflow, because the comparison is strict.
     */
    public boolean isStorageOverflow(int[] res) {
        if ((resInfo.storage.l1 + res[0]) > resInfo.maxStorage.l1)
            return true;
        if ((resInfo.storage.l2 + res[1]) > resInfo.maxStorage.l2)
            return true;
        if ((resInfo.storage.l3 + res[2]) > resInfo.maxStorage.l3)
            return true;
        if ((resInfo.storage.l4 + res[3]) > resInfo.maxStorage.l4)
            return true;
        return false;
    }

    /**
     * Only l4 is checked, and equality with the capacity counts as full.
     */
    public boolean isGranaryFull() {
        return resInfo.storage.l4 >= resInfo.maxStorage.l4;
    }

    /**
     * Checks only l1–l3. Any one of them at or above capacity counts as full.
     */
    public boolean isWarehouseFull() {
        if (resInfo.storage.l1 >= resInfo.maxStorage.l1)
            return true;
        if (resInfo.storage.l2 >= resInfo.maxStorage.l2)
            return true;
        if (resInfo.storage.l3 >= resInfo.maxStorage.l3)
            return true;
        return false;
    }

    /**
     * Scans only site ids 19–40 and returns the first with gid 0, or 0 when all are taken.
     */
    public int getFirstEmptySiteId() {
        for (int i = 18; i < 40; i ++) {
            if (siteInfo[i].getGid() == 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the site with the highest effective level. Starting max at -1 lets a level-0 site
     * qualify, ties keep the lowest id, and the result is null when no site holds gid.
     */
    public SiteInfo getTopSiteByGid(int gid) {
        int max = -1;
        SiteInfo topSite = null;
        for (int i = 0; i < 40; i ++) {
            if (siteInfo[i].getGid() == gid && max < siteInfo[i].getEffectiveLevel()) {
                topSite = siteInfo[i];
                max = siteInfo[i].getEffectiveLevel();
            }
        }
        return topSite;
    }

    // special values in the requirement tables
    private static final int REQ_NOTMAX = -1;
    private static final int REQ_NOTOPT = -3;
    private static final int REQ_MUST_MAX = -2;
    /**
     * The main building's gid, used by getBuildableStatus to decide whether demolishing is
     * possible.
     */
    private static final int GID_MAINBUILDING = 15;

    /**
     * Unlike percentToAmount, every value up to 100 is treated as a percentage, so 0 gives 0 and
     * negative inputs give negative amounts. Only values above 100 are copied unchanged.
     */
    public ResInt percentToAmountAllowed(ResInt resInt){
        ResInt res;
        res = new ResInt(resInt);
        if (resInt.l1 <= 100)
            res.l1 = resInfo.maxStorage.l1 * resInt.l1 / 100;
        if (resInt.l2 <= 100)
            res.l2 = resInfo.maxStorage.l2 * resInt.l2 / 100;
        if (resInt.l3 <= 100)
            res.l3 = resInfo.maxStorage.l3 * resInt.l3 / 100;
        if (resInt.l4 <= 100)
            res.l4 = resInfo.maxStorage.l4 * resInt.l4 / 100;
        return res;
    }

    /**
     * True for gids 1–4 and for any id at or above CustBuildCmd.GID_ALL_RES.
     */
    public static boolean isResourceOrOasisSite(int id){
        return id <= 4 || id>= CustBuildCmd.GID_ALL_RES;
    }

}
