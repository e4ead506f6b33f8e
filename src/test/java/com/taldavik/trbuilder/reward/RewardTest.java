/*
 * Checks reward handling end to end. Each test logs in, with reward/quest data or with no
 * directory for the daily test, then opens RewardActivity through a profile-page tile or calls
 * CustRewardHandler.processCommands directly. It checks the calls recorded in GameServer.loads,
 * the villages' build queues or the shown lists. The helpers share no state: openRewards and
 * pickVillage drive the UI, loads and hasCommand scan recorded calls and queued build commands,
 * and dailyRuns counts log lines. Waits on the server use player.device.runUntil with deadlines.
 */
package com.taldavik.trbuilder.reward;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.RewardActivity;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.command_ui.CustBuildCmdHandler;
import com.taldavik.trbuilder.command_ui.CustRewardHandler;
import com.taldavik.trbuilder.data.Quest;
import com.taldavik.trbuilder.datahandler.VillageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rewards from the profile page's tiles: the quest page (reward type, reward village, auto quest)
 * and the tutorial page (auto tutorial). The game's page data (reward/quest) lists three quests to
 * collect, Economy_01 (900 lumber: more than Millbrook's warehouse holds), Economy_03 (100 of each)
 * and Battle_02 (an item), and a tutorial step asking for the warehouse (gid 10) at level 4.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    private static final String DATA = "src/test/resources/reward/quest";

    @Test
    public void autoQuestCollectsTheChosenRewardTypeInTheChosenVillage() {
        Player player = Player.loggedIn(DATA);
        RewardActivity screen = openRewards(player, R.id.Layout_Quest);
        ListView quests = screen.findViewById(R.id.quest_list);
        // The three quests of the data are listed before anything is collected.
        assertEquals(3, quests.getAdapter().getCount());

        // Order matters: auto quest goes on first, then the "others" reward type, then the reward
        // village, after which collection can start.
        screen.findViewById(R.id.checkBox_auto_quest).performClick();
        screen.findViewById(R.id.radioButton_onlyOthers).performClick();
        pickVillage(screen, 1); // Millbrook, 2002

        assertTrue("a reward collected", player.device.runUntil(() -> loads("getReward(").size() > 0, 90000));
        // With only non-resource rewards chosen, Battle_02's item is the only reward collected.
        assertEquals("[nullgetReward('Battle_02');]", loads("getReward(").toString());
        List<String> switches = loads("switchVillage(");
        // The last village switch goes to 2002, the chosen reward village, before the reward is
        // taken.
        assertEquals("nullswitchVillage(2002);", switches.get(switches.size() - 1));
        // the game's answer no longer lists the collected quest
        assertTrue(player.device.runUntil(() -> quests.getAdapter().getCount() == 2, 10000));
    }

    @Test
    public void resourceRewardThatWouldOverflowTheStorageWaitsForALargerWarehouse() {
        Player player = Player.loggedIn(DATA);
        AccountController controller = player.controller(0);
        RewardActivity screen = openRewards(player, R.id.Layout_Quest);
        screen.findViewById(R.id.checkBox_auto_quest).performClick();
        screen.findViewById(R.id.radioButton_onlyResource).performClick();
        // Economy_01's 900 lumber on top of 410 makes 1310, over the 1200 that fits.
        pickVillage(screen, 1); // Millbrook: 410 lumber of 1200, warehouse level 1

        assertTrue("a reward collected", player.device.runUntil(() -> loads("getReward(").size() > 0, 90000));
        // So only Economy_03 is collected, and Economy_01 instead waits for a warehouse at level 3
        // (gid 10) in Millbrook's build queue.
        assertEquals("[nullgetReward('Economy_03');]", loads("getReward(").toString());
        CustBuildCmdHandler queue = controller.getAccountData().getVillageById(2002).custBuildCmdHandler;
        assertTrue("warehouse to level 3 for Economy_01", player.device.runUntil(() -> hasCommand(queue, 10, 3), 10000));
    }

    @Test
    public void autoTutorialQueuesTheBuildingItsStepAsksFor() {
        Player player = Player.loggedIn(DATA);
        AccountController controller = player.controller(0);
        RewardActivity screen = openRewards(player, R.id.Layout_Tutorial);
        ListView steps = screen.findViewById(R.id.tutorial_list);
        // Two tutorial steps are listed; the finished first one is drawn in green.
        assertEquals(2, steps.getAdapter().getCount());
        TextView done = steps.getAdapter().getView(0, null, steps).findViewById(R.id.TextView_Text);
        assertEquals(Color.GREEN, done.getCurrentTextColor());

        screen.findViewById(R.id.checkBox_auto_tutorial).performClick();

        CustBuildCmdHandler queue = controller.getAccountData().getVillageById(2001).custBuildCmdHandler;
        // The step's warehouse at level 4 is queued in village 2001's build queue.
        assertTrue("warehouse to level 4 queued", player.device.runUntil(() -> hasCommand(queue, 10, 4), 90000));
    }

    /**
     * The Daily tile's page: its box switches the daily-quest run on (the run's log line repeats
     * while the game gives no daily quests) and off; the points, steps and rewards that the game
     * gives then (reward/daily) are shown.
     */
    @Test
    public void dailyTileSwitchesTheDailyRunAndShowsTheDailyQuests() {
        Player player = Player.loggedIn();
        AccountController controller = player.controller(0);
        RewardActivity screen = openRewards(player, R.id.Layout_Daily);
        // The Daily tile opens the reward screen on its third page, index 2.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
        View box = screen.findViewById(R.id.checkBox_auto_daily_quest);

        box.performClick();
        // More than one log line shows the run repeating while the game gives no daily quests.
        assertTrue("daily run queued", player.device.runUntil(() -> dailyRuns(controller) > 1, 30000));
        box.performClick();
        // After switching off, the test waits for the queue to empty, then runs 5000 more and
        // expects no new log line.
        assertTrue(player.device.runUntil(() -> controller.getCommandQueue().nextCommand() == null, 30000));
        int runs = dailyRuns(controller);
        player.device.run(5000);
        assertEquals(runs, dailyRuns(controller));

        // The server's data is switched to reward/daily before the box goes back on, so the new
        // run finds daily quests.
        GameServer.useData(new File("src/test/resources/reward/daily"), new File("stubs/data"));
        box.performClick();
        TextView points = screen.findViewById(R.id.TextView_Points);
        assertTrue("daily quests shown", player.device.runUntil(() -> points.getText().toString().equals("Points: 35"), 30000));
        ListView steps = screen.findViewById(R.id.daily_step_list);
        ListView rewards = screen.findViewById(R.id.daily_reward_list);
        // Two steps are shown; step 1 has its text and progress 20/50, and reward 0 has its text
        // and a √ in its state column.
        assertEquals(2, steps.getAdapter().getCount());
        View step = steps.getAdapter().getView(1, null, steps);
        assertEquals("Train 50 troops", ((TextView) step.findViewById(R.id.TextView_Quest)).getText().toString());
        assertEquals("20/50", ((TextView) step.findViewById(R.id.TextView_State)).getText().toString());
        View reward = rewards.getAdapter().getView(0, null, rewards);
        assertEquals("500 of each resource", ((TextView) reward.findViewById(R.id.TextView_Quest)).getText().toString());
        assertEquals("√", ((TextView) reward.findViewById(R.id.TextView_State)).getText().toString());
    }

    /** A stored reward village that no longer exists: the pass goes on with the first village. */
    @Test
    public void lostRewardVillageFallsBackToTheFirstVillage() {
        Player player = Player.loggedIn(DATA);
        CustRewardHandler rewards = player.controller(0).getAccountData().custRewardHandler;
        // 9999 is not one of the villages; the test sets bDoTask itself and runs one pass
        // directly, with no UI.
        rewards.rewardVillageId = 9999;
        rewards.bDoTask = true;
        rewards.processCommands();
        assertEquals(2001, rewards.rewardVillageId);
    }

    /** A fields quest in a village with three fields at level 0 queues one all-fields command. */
    @Test
    public void fieldsQuestQueuesOneAllFieldsCommand() {
        Player player = Player.loggedIn(DATA);
        AccountController controller = player.controller(0);
        CustRewardHandler rewards = controller.getAccountData().custRewardHandler;
        VillageData oakridge = controller.getAccountData().getVillageById(2001);
        // Sets the first three sites to level 0 with no upgrade pending, so three fields qualify
        // for the quest.
        for (int j = 0; j < 3; j++) {
            oakridge.siteInfo[j].setLevel(0);
            oakridge.siteInfo[j].setUpgradeLevel(0);
        }
        Quest quest = new Quest();
        quest.id = "Economy_02";
        quest.reward = "Lumber 50";
        rewards.mQuests.clear();
        rewards.mQuests.add(quest);
        // Economy_02 is the only quest left in mQuests, so the pass acts on it alone.
        rewards.bDoTask = true;
        rewards.processCommands();
        int allFields = 0;
        for (CustBuildCmd cmd : oakridge.custBuildCmdHandler.getCommands())
            if (cmd.gid == 60)
                allFields++;
        // Exactly one command with gid 60 is queued, even though three fields qualify.
        assertEquals(1, allFields);
    }

    /**
     * Counts log lines ending in "Do daily quests", iterating over a copy of the lines.
     */
    private static int dailyRuns(AccountController controller) {
        int runs = 0;
        for (String line : new ArrayList<>(controller.getLogLines()))
            if (line.endsWith("Do daily quests"))
                runs++;
        return runs;
    }

    /** Opens the account's main screen from its row, then the given reward tile of the profile page. */
    private static RewardActivity openRewards(Player player, int tile) {
        ListView accounts = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        // The tile is looked up on MainActivity right after the account opens, on its first page,
        // the profile.
        player.top(MainActivity.class).findViewById(tile).performClick();
        return player.top(RewardActivity.class);
    }

    /** Opens the quest page's village drop-down and picks the row. */
    private static void pickVillage(RewardActivity screen, int row) {
        // The drop-down opens as a popup, whose list uses the spinner's id; the pick passes the
        // adapter's own item id, and the popup must close afterwards.
        screen.findViewById(R.id.spinner_quest_villages).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView villages = popup.getContentView().findViewById(R.id.spinner_quest_villages);
        villages.performItemClick(villages.getChildAt(row), row, villages.getAdapter().getItemId(row));
        assertFalse(popup.isShowing());
    }

    /**
     * Like AccountPagesTest's check, but returns every matching load in recorded order, under the
     * list's lock.
     */
    private static List<String> loads(String call) {
        List<String> found = new ArrayList<>();
        synchronized (GameServer.loads) {
            for (String load : GameServer.loads)
                if (load.contains(call))
                    found.add(load);
        }
        return found;
    }

    /**
     * Scans a copy of the queue for a command with exactly this gid and level.
     */
    private static boolean hasCommand(CustBuildCmdHandler queue, int gid, int level) {
        for (CustBuildCmd cmd : new ArrayList<>(queue.getCommands()))
            if (cmd.gid == gid && cmd.level == level)
                return true;
        return false;
    }
}
