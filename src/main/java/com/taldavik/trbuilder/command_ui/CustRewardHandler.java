/*
 * Turns quest, tutorial and daily-quest data into queued work for one account. The update methods
 * copy freshly read data into the held state and flag the reward view for redraw. processCommands
 * is called on each pass and uses that state to add refresh, inventory, build, reward-claim and
 * village-switch tasks to the account's command queue, or to add build commands to the chosen
 * village. setAccountInfo must be called first, because updateDailyQuest logs through the
 * inherited accountInfo and processCommands does nothing without it. Many branches return after
 * adding a task, so later checks, including the daily-quest check, wait for a later pass.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.JsonDailyQuest;
import com.taldavik.trbuilder.data.JsonDailyQuestReward;
import com.taldavik.trbuilder.data.JsonDailyQuestStep;
import com.taldavik.trbuilder.data.Quest;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.data.Tutorial;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.BuildTask;
import com.taldavik.trbuilder.task.InventoryTabTask;
import com.taldavik.trbuilder.task.QuestRewardTask;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.SwitchVillageCommand;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CustRewardHandler extends BaseCmdHandler {
    /**
     * Enables the daily-quest check at the end of processCommands.
     */
    public boolean bDoDailyQuest;
    /**
     * Time of the last daily-quest update. The constructor sets it to epoch 0, so the first daily
     * check is due at once.
     */
    public Date detectDateTime;
    public JsonDailyQuest dailyQuest;
    /**
     * Hours that must pass after detectDateTime before a daily-quest village switch is queued.
     */
    public int detectTime;

    /**
     * Held quest list, kept in step with the parsed list by updateQuests; transient, so it is not
     * carried with the saved settings.
     */
    public transient ArrayList<Quest> mQuests;
    public transient Tutorial mTurorial;
    /**
     * Village that rewards are claimed in; 0 means not chosen yet, and processCommands then picks
     * the first village.
     */
    public int rewardVillageId;
    /**
     * Task mode: quest handling runs only while this is set, tutorial mode is off, and the account
     * is waiting.
     */
    public boolean bDoTask;
    public boolean bTutorial;
    /**
     * Allows claiming quest rewards whose four resource amounts add up to zero.
     */
    public boolean bGetOthers;
    /**
     * Allows claiming resource rewards; claims that would overflow storage trigger storage or
     * field building instead.
     */
    public boolean bGetResource;

    public int dailyRewardVillageId;

    public CustRewardHandler() {
        mQuests = new ArrayList<>();
        mTurorial = new Tutorial();
        dailyQuest = new JsonDailyQuest();

        detectDateTime = new Date();
        rewardVillageId = 0;
        bDoTask = false;
        bTutorial = false;
        bGetOthers = true;
        bGetResource = true;

        dailyRewardVillageId = 0;
        bDoDailyQuest = false;
        detectTime = 1;

        // Epoch 0 makes the daily check due on the first pass that reaches it.
        detectDateTime.setTime(0);
    }

    public void setAccountInfo(AccountController accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Linear scan that returns the first quest with a matching id, or null; each held quest's id
     * must be non-null.
     */
    private Quest findQuest(ArrayList<Quest> quests, String id) {
        for (int i = 0; i < quests.size(); ++i) {
            if (quests.get(i).id.equals(id)) {
                return quests.get(i);
            }
        }
        return null;
    }

    /**
     * Merges the new list into mQuests in place so existing Quest objects keep their state. A null
     * list empties it; quests missing from the new list are removed, and the others are updated or
     * inserted as copies. Example: held [A,B], new [C,A] → B is removed giving [A], C is inserted
     * at index 0 giving [C,A], and A is updated.
     */
    public void updateQuests(ArrayList<Quest> quests) {
        if (quests == null) {
            mQuests.clear();
            return;
        }
        for (int i = 0; i < mQuests.size(); ++i) {
            if (findQuest(quests, mQuests.get(i).id) == null) {
                mQuests.remove(i);
                // Steps back so the element that shifted into slot i is also checked.
                i--;
            }
        }
        for (int i = 0; i < quests.size(); ++i) {
            Quest quest = findQuest(mQuests, quests.get(i).id);
            if (quest == null) {
                // Inserts at the incoming index; removals run first so the held list holds no ids
                // absent from the new list.
                mQuests.add(i, new Quest(quests.get(i)));
            } else {
                quest.updateFrom(quests.get(i));
            }
        }
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_REWARD, 0);
    }

    public void updateTutorial(Tutorial tutorial) {
        // Copies into the held object so that references to mTurorial stay valid.
        mTurorial.copyFrom(tutorial);
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_REWARD, 0);
    }

    /**
     * Replaces points, rewards and steps with copies of the given quest's values. It then restarts
     * the detectTime countdown from now and logs any available-reward text.
     */
    public void updateDailyQuest(JsonDailyQuest dailyQuest) {
        this.dailyQuest.points = dailyQuest.points;
        this.dailyQuest.rewards.clear();
        this.dailyQuest.steps.clear();
        for (int i = 0; i < dailyQuest.rewards.size(); i++) {
            this.dailyQuest.rewards.add(new JsonDailyQuestReward(dailyQuest.rewards.get(i)));
        }
        for (int i = 0; i < dailyQuest.steps.size(); i++) {
            this.dailyQuest.steps.add(new JsonDailyQuestStep(dailyQuest.steps.get(i)));
        }

        detectDateTime.setTime(System.currentTimeMillis());
        if (dailyQuest.avaibleReward != null && dailyQuest.avaibleReward.length() > 0) {
            accountInfo.addLog(dailyQuest.avaibleReward);
            detectDateTime.setTime(System.currentTimeMillis());
        }
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_REWARD, 0);
    }

    /**
     * Tutorial mode takes precedence over task mode. The daily-quest check runs only when neither
     * branch returned earlier.
     */
    @Override
    public void processCommands() {
        if (accountInfo == null ||
                accountInfo.getAccountData() == null ||
                accountInfo.getAccountData().villages.size() == 0) {
            return;
        }

        // Resolves the reward village before any branch uses villageData, which is the inherited
        // field that the queue helpers work on.
        if (rewardVillageId == 0) {
            rewardVillageId = accountInfo.getAccountData().villages.get(0).getVillageId();
        }
        villageData = accountInfo.getAccountData().getVillageById(rewardVillageId);
        // The stored id no longer matches a village. It falls back to the first village, for this
        // pass too.
        if (villageData == null) {
            villageData = accountInfo.getAccountData().villages.get(0);
            rewardVillageId = villageData.getVillageId();
        }

        // Tutorial work waits until the account is ready.
        if (bTutorial && accountInfo.ready) {
            // A pending request that is not a reward step is acted on; otherwise the tutorial page
            // is refreshed and logged with the current step's text.
            if (mTurorial.hasRequest && !"reward".equals(mTurorial.stepType)) {
                if (mTurorial.request.bDoAdventure) {
                    accountInfo.getAccountData().bAdventure = true;
                }
                if (mTurorial.request.bHeroProduction) {
                    // Queues two inventory visits, the first calling setHeroResource with 2 and
                    // the second with 0, then returns so nothing else is added this pass.
                    String activeRes = AppManager.getInstance().texts.get("setHeroResource") + String.format(Locale.ENGLISH, "setHeroResource(%d);", 2);
                    accountInfo.commandQueue.enqueue(new InventoryTabTask(accountInfo, AppManager.getInstance().texts.get("enterInventory"), activeRes, "", AppContext.getContext().getResources().getString(R.string.setHeroResource)));
                    String deactiveRes = AppManager.getInstance().texts.get("setHeroResource") + String.format(Locale.ENGLISH, "setHeroResource(%d);", 0);
                    accountInfo.commandQueue.enqueue(new InventoryTabTask(accountInfo, AppManager.getInstance().texts.get("enterInventory"), deactiveRes, "", AppContext.getContext().getResources().getString(R.string.setHeroResource)));
                    return;
                }
                // Tutorial 9 is handled by a direct BuildTask that upgrades the village's gid-16
                // site to level 1; this relies on such a site existing. The log line is filled
                // from cache.logs[12] with the village name, the building name and the bid.
                if (mTurorial.id == 9) {
                    String url = String.format(Locale.ENGLISH, "/build.php%stt=0&id=%d", accountInfo.buildVillageQuery(villageData, false), villageData.getSiteByGid(16).getBid());
                    CustBuildCmd buildCmd = new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, 1, 16, villageData.getSiteByGid(16).getBid());
                    accountInfo.commandQueue.enqueue(new BuildTask(
                            accountInfo,
                            url,
                            buildCmd,
                            String.format(AppManager.getInstance().cache.logs[12], villageData.name, AppManager.getInstance().cache.buildingName(buildCmd.gid), buildCmd.bid)));
                    return;
                }
                // Other requests are appended through queueBuilding only when both gid and level
                // are non-zero.
                if (mTurorial.request.gid != 0 && mTurorial.request.level != 0) queueBuilding(villageData, mTurorial.request.gid, mTurorial.request.level, true);
            } else {
                accountInfo.commandQueue.enqueue(new RefreshTask(
                        accountInfo,
                        AppManager.getInstance().texts.get("tutorial"),
                        "",
                        "",
                        AppContext.getContext().getResources().getString(R.string.tutorial) +
                                String.format(Locale.ENGLISH, " step:%d %s %s", mTurorial.id, mTurorial.title, mTurorial.stepInfo.get(mTurorial.currentStep))));
            }
        } else if (bDoTask && accountInfo.waiting) {
            // Any quest with an empty reward text means the reward page has not been read yet, so
            // the page is read before anything else and the pass ends.
            for (int i = 0; i < mQuests.size(); i++) {
                if (mQuests.get(i).reward.length() == 0) {
                    if (rewardVillageId == 0) {
                        rewardVillageId = accountInfo.getAccountData().villages.get(0).getVillageId();
                    }
                    // The switch is queued before the read so that the reward page is read in the
                    // reward village.
                    if (rewardVillageId != accountInfo.getAccountData().activeVillageData.getVillageId()) {
                        String url = AppManager.getInstance().texts.get("switchVillage") + String.format(Locale.ENGLISH, "switchVillage(%d);", rewardVillageId);
                        accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, url, "", "", String.format(AppContext.getContext().getString(R.string.Switch_Village), accountInfo.getAccountData().getVillageById(rewardVillageId).name)));
                    }

                    accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, AppManager.getInstance().texts.get("readReward"), "", "", AppContext.getContext().getResources().getString(R.string.refreah_reward)));
                    return;
                }
            }

            // A full granary grows by one level while it is below level 5, and only when the head
            // build command exists and is for another gid. Example: granary built to 2 and the
            // head command is gid 1 → granary level 3 is appended; an empty command list adds
            // nothing.
            if (villageData.isGranaryFull()) {
                int level = villageData.getMaxBuiltLevel(11);
                if (level < 5 && villageData.custBuildCmdHandler.getCmdAt(0) != null && villageData.custBuildCmdHandler.getCmdAt(0).gid != 11) {
                    queueBuilding(villageData, 11, level + 1, true);
                }
            }

            if (villageData.isWarehouseFull()) {
                int level = villageData.getMaxBuiltLevel(10);
                if (level < 5 && villageData.custBuildCmdHandler.getCmdAt(0) != null && villageData.custBuildCmdHandler.getCmdAt(0).gid != 10) {
                    queueBuilding(villageData, 10, level + 1, true);
                }
            }

            // Reward-step quests are claimed; the pass returns after the first claim. Quests that
            // would overflow storage are not claimed; storage or field commands are queued and the
            // loop goes on to the next quest.
            for (int i = 0; i < mQuests.size(); ++i) {
                Quest quest = mQuests.get(i);
                if (quest.isRewardStep()) {
                    if (quest.res[0] + quest.res[1] + quest.res[2] + quest.res[3] == 0) {
                        if (bGetOthers) {
                            accountInfo.commandQueue.enqueue(new QuestRewardTask(accountInfo, rewardVillageId, quest, String.format(AppContext.getContext().getResources().getString(R.string.get_reward), quest.title, quest.reward)));
                            return;
                        }
                    } else {
                        if (bGetResource) {
                            if (villageData.isStorageOverflow(quest.res)) {
                                quest.bStorageWillFull = true;
                                // Crop (res[3] against the l4 storage) gets the granary to level 3
                                // first. Example: reward 800, stored 400, cap 1000 → 1200 > 1000,
                                // so with the granary below 3 it is queued ahead with back false.
                                // Otherwise the warehouse goes to 3, and once both are there the
                                // fields are raised.
                                if (quest.res[3] + villageData.resInfo.storage.l4 > villageData.resInfo.maxStorage.l4 && villageData.getMaxLevelIncludingQueued(11) < 3) {
                                    queueBuilding(villageData, 11, 3, false);
                                } else if (villageData.getMaxLevelIncludingQueued(10) < 3) {
                                    queueBuilding(villageData, 10, 3, false);
                                } else {
                                    // Checks the built level (not the effective level) of the
                                    // first 18 sites; fields go to level 2 first and to 10 once
                                    // all are at 2.
                                    boolean allFieldsAtLeast2 = true;
                                    for (int j = 0; j < 18; j++) {
                                        if (villageData.siteInfo[j].getLevel() < 2) {
                                            allFieldsAtLeast2 = false;
                                        }
                                    }
                                    if (!allFieldsAtLeast2) {
                                        queueResourceFields(2);
                                    } else {
                                        queueResourceFields(10);
                                    }
                                }
                            } else {
                                accountInfo.commandQueue.enqueue(new QuestRewardTask(accountInfo, rewardVillageId, quest, String.format(AppContext.getContext().getResources().getString(R.string.get_reward), quest.title, quest.reward)));
                                return;
                            }
                        }
                    }
                } else {
                    // Non-reward quests are matched by id to preparation steps. Several ids can
                    // apply in one pass, and they are checked for every such quest in the list.
                    if ("Battle_08".equals(quest.id) || "Battle_15".equals(quest.id) || "Battle_01".equals(quest.id)) {
                        accountInfo.getAccountData().bAdventure = true;
                    }
                    if ("Battle_02".equals(quest.id) || "Battle_03".equals(quest.id)) {
                        // Needs an empty site; 0 from getFirstEmptySiteId means none, and then
                        // nothing is queued.
                        int siteId = villageData.getFirstEmptySiteId();
                        if (siteId != 0) {
                            int gid = 23;
                            if ("Battle_02".equals(quest.id)) {
                                gid = 23;
                            } else if ("Battle_03".equals(quest.id)) {
                                gid = 19;
                            }
                            if (villageData.getSiteByGid(gid) == null) {
                                if (gid == 19) {
                                    // Before gid 19 is created, the gid-15 site goes to level 3
                                    // and the gid-16 site to level 1; both sites must exist. All
                                    // three commands are appended in that order.
                                    villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, 3, 15, villageData.getSiteByGid(15).getBid()));
                                    villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, 1, 16, villageData.getSiteByGid(16).getBid()));
                                }
                                villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, gid, siteId));
                                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
                            }
                        }
                    }
                    if ("Battle_06".equals(quest.id)) {
                        // The gid comes from TribeUtils.tribeSpriteIndex for the account's tribe,
                        // target level 1.
                        queueBuilding(villageData, TribeUtils.tribeSpriteIndex(accountInfo.getAccountData().tribe), 1, true);
                    }
                    if ("Battle_10".equals(quest.id)) {
                        queueBuilding(villageData, 19, 3, true);
                    }
                    if ("Battle_11".equals(quest.id)) {
                        queueNewBuilding(villageData, 22, true);
                    }
                    if ("Battle_13".equals(quest.id)) {
                        queueNewBuilding(villageData, 13, true);
                    }
                    if ("Economy_02".equals(quest.id) || "Economy_04".equals(quest.id) || "Newvillage_03".equals(quest.id)) {
                        // Adds one all-fields command (type 6, gid 60, bid -1) when any field is
                        // still at effective level 0.
                        for (int j = 0; j < 18; j++) {
                            if (villageData.siteInfo[j].getEffectiveLevel() == 0) {
                                villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_BASED_RES_LOWLEVEL, 1, CustBuildCmd.GID_ALL_RES, -1));
                                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
                                break;
                            }
                        }
                    }
                    if ("Economy_08".equals(quest.id)) {
                        queueResourceFields(2);
                    }
                    if ("Economy_03".equals(quest.id)) {
                        queueNewBuilding(villageData, 11, true);
                    }
                    if ("Economy_05".equals(quest.id) || "Newvillage_04".equals(quest.id)) {
                        // Gids 1 to 4 each go to level 2; queueBuilding skips a gid whose level,
                        // queued work included, already reaches 2.
                        for (int id = 1; id <= 4; ++id) {
                            queueBuilding(villageData, id, 2, true);
                        }
                    }

                    if ("Economy_06".equals(quest.id)) {
                        // Runs only while gid 17 is neither built nor queued. New gid 11 and gid
                        // 10 buildings are queued before gid 17 is created at the empty site found
                        // first.
                        if (villageData.getMaxLevelIncludingQueued(17) == 0) {
                            int siteId = villageData.getFirstEmptySiteId();
                            if (siteId != 0) {
                                queueNewBuilding(villageData, 11, true);
                                queueNewBuilding(villageData, 10, true);
                                villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, 17, siteId));
                            }
                        }
                    }
                    if ("Economy_09".equals(quest.id)) {
                        queueBuilding(villageData, 10, 3, true);
                    }
                    if ("Economy_10".equals(quest.id)) {
                        queueBuilding(villageData, 11, 3, true);
                    }
                    if ("Economy_11".equals(quest.id) || "Newvillage_06".equals(quest.id)) {
                        queueResourceFields(5);
                        // The gid-8 building is added only once gid 4 is built to level 5 or more.
                        if (villageData.getMaxBuiltLevel(4) >= 5) {
                            queueNewBuilding(villageData, 8, true);
                        }
                    }
                    if ("Economy_12".equals(quest.id) || "Newvillage_07".equals(quest.id)) {
                        queueResourceFields(5);
                    }
                    // World_01, World_05 and World_06a queue a page visit and end the pass.
                    // World_02 appends a rename to the account name, logs it and ends the pass.
                    // The other World ids queue buildings and the loop continues.
                    if ("World_01".equals(quest.id)) {
                        accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, AppManager.getInstance().texts.get("enterStatistics"), "", "", AppContext.getContext().getResources().getString(R.string.view_statistics)));
                        return;
                    } else if ("World_02".equals(quest.id)) {
                        villageData.custUICmdHandler.addCommand(new CustUIRenameCmd(villageData, accountInfo.account.name), -1);
                        accountInfo.addLog(String.format(AppContext.getContext().getResources().getString(R.string.VillageRenameLog), villageData.name, accountInfo.account.name));
                        return;
                    } else if ("World_03".equals(quest.id)) {
                        queueBuilding(villageData, 15, 3, true);
                    } else if ("World_04".equals(quest.id)) {
                        queueNewBuilding(villageData, 18, true);
                    } else if ("World_05".equals(quest.id)) {
                        accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, AppManager.getInstance().texts.get("enterMap"), "", "", AppContext.getContext().getResources().getString(R.string.enterMap)));
                        return;
                    } else if ("World_06a".equals(quest.id)) {
                        accountInfo.commandQueue.enqueue(new RefreshTask(
                                accountInfo,
                                AppManager.getInstance().texts.get("enterMessage"),
                                AppManager.getInstance().texts.get("openMessage"),
                                "",
                                AppContext.getContext().getResources().getString(R.string.readMessage)));
                        return;
                    } else if ("World_09".equals(quest.id)) {
                        queueBuilding(villageData, 15, 5, true);
                    } else if ("World_12".equals(quest.id)) {
                        queueBuilding(villageData, 10, 7, true);
                    }
                }
            }
        }
        // detectTime is given in hours
        if (bDoDailyQuest && accountInfo.commandQueue.nextCommand() == null && System.currentTimeMillis() > detectDateTime.getTime() + detectTime * 3600 * 1000) {
            // Example: detectTime 1 and the last update at T → queued on the first pass after T +
            // 3,600,000 ms on which the command queue has no next command. It stays due on later
            // passes until updateDailyQuest resets detectDateTime.
            accountInfo.commandQueue.enqueue(new SwitchVillageCommand(accountInfo, rewardVillageId, AppContext.getContext().getResources().getString(R.string.DoDailyQuest)));
        }
    }
    /**
     * Gids up to 4 are fields, handled through the top site and the highest level including queued
     * work. Other gids are upgraded on their single site, or newly built at level 1 when absent,
     * so level is then ignored. back chooses between the plain addCommand and insertCmd called
     * with -1.
     */
    private void queueBuilding(VillageData villageData, int gid, int level, boolean back) {
        if (gid <= 4) {
            // Compares the level including queued work, so an order that is already queued is not
            // repeated. Example: gid 1 queued to level 2 and a request for level 2 → nothing is
            // added.
            if (villageData.getMaxLevelIncludingQueued(gid) < level) {

                SiteInfo siteInfo = villageData.getTopSiteByGid(gid);
                if (!back) {
                    villageData.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, level, gid, siteInfo.getBid()), -1);
                } else {
                    villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, level, gid, siteInfo.getBid()));
                }
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
            }
        } else {
            if (villageData.getSiteByGid(gid) == null) {
                queueNewBuilding(villageData, gid, back);
            } else {
                // Uses the effective level of the single site for the same reason.
                if (villageData.getSiteByGid(gid).getEffectiveLevel() < level) {
                    if (!back) {
                        villageData.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, level, gid, villageData.getSiteByGid(gid).getBid()), -1);
                    } else {
                        villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, level, gid, villageData.getSiteByGid(gid).getBid()));
                    }
                    ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
                }
            }
        }
    }

    /**
     * Creates gid at level 1 on the first empty site only when no site holds gid; when no empty
     * site is found nothing is queued and the view is not flagged.
     */
    private void queueNewBuilding(VillageData villageData, int gid, boolean back) {
        if (villageData.getSiteByGid(gid) == null) {
            int siteId = villageData.getFirstEmptySiteId();
            if (siteId > 0) {
                if (!back) {
                    villageData.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, gid, siteId), -1);
                } else {
                    villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, gid, siteId));
                }
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
            }
        }
    }

    /**
     * Adds one all-fields command at the given level when any of the first 18 sites is below it.
     * Works on the inherited villageData, not a parameter.
     */
    private void queueResourceFields(int level) {
        CustBuildCmd buildCmd = villageData.custBuildCmdHandler.getCmdAt(villageData.custBuildCmdHandler.getCommandCount() - 1);
        // When the last queued command is an all-fields order at level 2 or lower, nothing is
        // added. Example: last is all-fields level 2 and the call asks for 10 → it returns.
        if (buildCmd != null && buildCmd.gid == CustBuildCmd.GID_ALL_RES && buildCmd.level <= 2) {
            return;
        }
        for (int i = 0; i < 18; i++) {
            if (villageData.siteInfo[i].getEffectiveLevel() < level) {
                villageData.custBuildCmdHandler.addCommand(new CustBuildCmd(CustBuildCmd.TYPE_BASED_RES_LOWLEVEL, level, CustBuildCmd.GID_ALL_RES, -1));
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, villageData.getVillageId());
                break;
            }
        }
    }

    @Override
    public int getCommandType() {
        return 1;
    }
}
