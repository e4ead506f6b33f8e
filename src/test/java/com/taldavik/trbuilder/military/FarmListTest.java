/*
 * Drives the farm-list page against scripted game data. readLists opens the page, presses refresh
 * and waits for two raid lists, Near and Far, in a multiple-choice list. Tests then check, start
 * or long-press entries, and read the results from the first village's farm-list handler,
 * GameServer.loads and the account log. The import tests skip the page: importSecondTarget builds
 * a list command and a half-done import by hand, queues the import on the village's UI command
 * handler, and waits for the finish message in the log.
 */
package com.taldavik.trbuilder.military;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.command_ui.CustFarmListCmd;
import com.taldavik.trbuilder.command_ui.CustFarmListCmdHandler;
import com.taldavik.trbuilder.command_ui.CustUIFarmlistImportCmd;
import com.taldavik.trbuilder.data.JsonFarmList;
import com.taldavik.trbuilder.data.JsonSlot;
import com.taldavik.trbuilder.datahandler.VillageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The farm-list page: the game's raid lists read, raided and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FarmListTest {
    /**
     * Folder of farm-list game data, passed together with the attack test's folders.
     */
    private static final String FARM = "src/test/resources/military/farm";

    /** Opens the farm-list page from the profile tile and reads the lists with the refresh button. */
    private static ListView readLists(Player p) {
        ListView accounts = p.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(null, 0, 0);
        p.top(MainActivity.class).findViewById(R.id.Layout_FarmList).performClick();
        MilitaryActivity page = p.top(MilitaryActivity.class);
        // The lists view is found by its choice mode rather than by id, and it is captured before
        // refresh so the wait can poll its adapter.
        ListView lists = findChoiceList(page.getWindow().getDecorView());
        page.findViewById(R.id.RelativeLayout_Title_Refresh).performClick();
        assertTrue("lists read", p.device.runUntil(() -> lists.getAdapter().getCount() == 2, 30000));
        assertEquals("Near (2)", lists.getAdapter().getItem(0));
        assertEquals("Far (1)", lists.getAdapter().getItem(1));
        return lists;
    }

    /**
     * Depth-first search of the view tree that returns the first ListView in CHOICE_MODE_MULTIPLE,
     * or null when there is none.
     */
    private static ListView findChoiceList(View v) {
        if (v instanceof ListView && ((ListView) v).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findChoiceList(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Counts loads equal to the whole string, so a call with other arguments is not counted; the
     * scan runs under the list's lock.
     */
    private static int count(String load) {
        int n = 0;
        synchronized (GameServer.loads) {
            for (String l : GameServer.loads)
                if (l.equals(load))
                    n++;
        }
        return n;
    }

    private static CustFarmListCmdHandler handler(Player p) {
        // Handler of the first village; its commands follow the order of the lists read, Near at 0
        // and Far at 1.
        return p.controller(0).getAccountData().villages.get(0).custFarmListCmdHandler;
    }

    @Test
    public void startedListIsRaided() {
        Player p = Player.loggedIn(FARM, AttackTest.ATTACK, AttackTest.TROOPS);
        ListView lists = readLists(p);
        assertEquals(1, count("nullparseFarmList(0);"));
        CustFarmListCmd near = handler(p).getCommand(0);
        CustFarmListCmd far = handler(p).getCommand(1);

        // Clicking position 0 checks Near, which puts it in the start state.
        lists.performItemClick(null, 0, 0);
        assertEquals(CustFarmListCmd.FARMLIST_START, near.state);
        assertTrue("raided", p.device.runUntil(() -> near.sendTimes == 1, 60000));
        // First positions of the open and the send: a missing open fails open >= 0, and a missing
        // send gives -1, which fails open < send.
        int open = GameServer.loads.indexOf("nullopenRaid(5);");
        int send = GameServer.loads.indexOf("nullsendRaid(5, false, false, true);");
        assertTrue("opened, then sent", open >= 0 && open < send);
        // The extra run lets any repeated send show up; exactly one send must be recorded, and
        // none for Far.
        p.device.run(3000);
        assertEquals(1, count("nullsendRaid(5, false, false, true);"));
        assertEquals(0, far.sendTimes);
    }

    @Test
    public void longPressDeletesList() {
        Player p = Player.loggedIn(FARM, AttackTest.ATTACK, AttackTest.TROOPS);
        ListView lists = readLists(p);

        // The long-click listener is called directly for position 1, the Far list, and its
        // confirmation dialog is then accepted.
        lists.getOnItemLongClickListener().onItemLongClick(lists, null, 1, 1);
        Dialog d = p.dialog();
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        p.device.run(100);
        // bDeletingFarmList is true while the delete is pending and false once it is done; after
        // it clears, only Near is left.
        assertTrue("delete marked", p.controller(0).getAccountData().villages.get(0).bDeletingFarmList);
        assertTrue("deleted", p.device.runUntil(() -> !p.controller(0).getAccountData().villages.get(0).bDeletingFarmList, 60000));
        assertTrue(GameServer.loads.contains("nulldeleteRaidList(6);"));
        assertEquals(1, handler(p).getCommandCount());
        assertEquals("Near", handler(p).getCommand(0).raid.name);
        assertTrue(p.device.runUntil(() -> lists.getAdapter().getCount() == 1, 5000));
    }

    @Test
    public void lostListIsNotRaidedButReadAgain() {
        // The game no longer has the list when it is opened.
        Player p = Player.loggedIn("src/test/resources/military/farm_lost", FARM, AttackTest.ATTACK, AttackTest.TROOPS);
        AccountController c = p.controller(0);
        ListView lists = readLists(p);
        CustFarmListCmd near = handler(p).getCommand(0);

        // With farm_lost the list is gone when it is opened, so no send is recorded; the log
        // prompt and a second parseFarmList(0) call show the lists being read again.
        lists.performItemClick(null, 0, 0);
        String lost = RuntimeEnvironment.getApplication().getString(R.string.Raid_Lost_Prompt);
        assertTrue("lost", p.device.runUntil(() -> new ArrayList<>(c.getLogLines()).toString().contains(lost), 60000));
        assertTrue("read again", p.device.runUntil(() -> count("nullparseFarmList(0);") >= 2, 30000));
        assertEquals(0, count("nullsendRaid(5, false, false, true);"));
        assertEquals(0, near.sendTimes);
    }

    /** A list of a village the account does not hold yet (just founded) leaves the others read. */
    @Test
    public void listOfANewVillageLeavesTheOthersRead() {
        // readLists asserts both lists itself, so this passes only if the new village's list
        // leaves Near and Far read.
        readLists(Player.loggedIn("src/test/resources/military/farm_new_village", FARM, AttackTest.ATTACK, AttackTest.TROOPS));
    }

    /** An import resumes into its new list, which the game gave without slots: the target is added all the same. */
    @Test
    public void importIntoListWithoutSlotsAddsTheTarget() throws ReflectiveOperationException {
        Player p = Player.loggedIn(FARM, AttackTest.ATTACK, AttackTest.TROOPS);
        assertTrue("import finished", importSecondTarget(p, null));
        // With slots null, the second target (20,5) is added to list 7 exactly once.
        assertEquals(1, count("nulladdRaidListItem(7, '0,0,0,0,0,0,0,0,0,0','20,5')"));
    }

    /** The last target fills the list to 100 slots: the import finishes. */
    @Test
    public void importThatFillsTheListFinishes() throws ReflectiveOperationException {
        Player p = Player.loggedIn("src/test/resources/military/farm_import_full", FARM, AttackTest.ATTACK, AttackTest.TROOPS);
        // 99 slots plus the added target make 100; after finishing, the village's importAttackList
        // flag is false.
        assertTrue("import finished", importSecondTarget(p, new JsonSlot[99]));
        assertFalse(p.controller(0).getAccountData().villages.get(0).importAttackList);
    }

    /**
     * Resumes an import of (19|5) and (20|5) that was stopped after its first target, into list 7 with the given
     * slots; tells whether the import finished.
     */
    private static boolean importSecondTarget(Player p, JsonSlot[] slots) throws ReflectiveOperationException {
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        CustFarmListCmd list = new CustFarmListCmd();
        // JsonRaid is an inner class, so it is created on a JsonFarmList instance.
        list.raid = new JsonFarmList().new JsonRaid();
        list.raid.did = 2001;
        list.raid.lid = 7;
        list.raid.slots = slots;
        village.custFarmListCmdHandler.addCommand(list);
        ArrayList<CustAttackCmd> targets = new ArrayList<>();
        // Targets (19|5) and (20|5) in that order, so index 1 is the second one.
        for (int x = 19; x <= 20; x++) {
            CustAttackCmd target = new CustAttackCmd();
            target.target_x = x;
            target.target_y = 5;
            targets.add(target);
        }
        CustUIFarmlistImportCmd cmd = new CustUIFarmlistImportCmd(village, targets);
        // listId is set to 7 and importTargetIndex to 1 through reflection, so the import resumes
        // at the second target in list 7.
        for (String[] field : new String[][]{{"listId", "7"}, {"importTargetIndex", "1"}}) {
            java.lang.reflect.Field f = CustUIFarmlistImportCmd.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.setInt(cmd, Integer.parseInt(field[1]));
        }
        // The village flag is set before the command is queued; the result is whether the finish
        // message reaches the log within the wait.
        village.importAttackList = true;
        village.custUICmdHandler.addCommand(cmd, -1);
        String done = RuntimeEnvironment.getApplication().getString(R.string.Farmlist_Import_Finish);
        return p.device.runUntil(() -> new ArrayList<>(p.controller(0).getLogLines()).toString().contains(done), 60000);
    }
}
