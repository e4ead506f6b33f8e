/*
 * Robolectric tests that drive the app through the Player harness. Each one logs in against server
 * data read from resource directories, taps through the account, village and building screens, and
 * checks two things: the views, and what the fake GameServer recorded in its loads list.
 * Player.device.run and runUntil advance the device so that queued work and dialogs settle between
 * steps. BASE and the helpers openMain, chooseAction, confirm and loaded are reused by the market
 * and village page tests through static imports.
 */
package com.taldavik.trbuilder.village;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.quickaction.ActionItem;
import com.taldavik.quickaction.QuickActionBar;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.AllVillageActivity;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.building.BuildingCosts;
import com.taldavik.trbuilder.building.StringResources;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.BaseTask;
import com.taldavik.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-14: the village list, the building page and the build queue run. */
@RunWith(RobolectricTestRunner.class)
public class BuildingPageTest {
    /**
     * Server data directory used by most tests here and imported by the other page tests. Its
     * first village has site 1 as a level 2 woodcutter, and its second is Millbrook, id 2002.
     */
    static final String BASE = "src/test/resources/village/base";

    /** Opens the account's pages from the account manager, as a tap on its row does. */
    static MainActivity openMain(Player p) {
        // Needs at least one account row that is already laid out, since getChildAt returns only
        // attached children and child 0 is the one clicked.
        ListView list = p.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return p.top(MainActivity.class);
    }

    /** Clicks the entry of the quick-action bar on screen that shows the given title. */
    public static void chooseAction(Player p, String title) {
        p.device.run(50);
        // getLatestPopupWindow returns the newest popup of the application, so the action bar must
        // be the last popup opened before this call; the short run above gives it time to show.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("action bar shows", popup != null && popup.isShowing());
        ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
        // Each cell is matched by its title view. Children without one, such as the separators
        // between cells, give null and are passed over.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView t = tracks.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares the characters of any CharSequence, so a styled title still
            // matches the plain string.
            if (t != null && title.contentEquals(t.getText())) {
                tracks.getChildAt(i).performClick();
                // Runs the device after the tap so the action's effect, such as a new activity, is
                // in place when the caller continues.
                p.device.run(100);
                return;
            }
        }
        // Reached only when no cell has the title, which fails the calling test.
        throw new AssertionError("no action " + title);
    }

    /**
     * Taps the positive button of the dialog the Player reports as current, then lets the device
     * run so the button's handler and any dismissal finish.
     */
    static void confirm(Player p) {
        Dialog d = p.dialog();
        d.findViewById(R.id.positiveButton).performClick();
        p.device.run(100);
    }

    /**
     * True when any load recorded by the fake server contains the text. For example, "Build("
     * matches any build call, while "Build(1)" only matches one naming 1. The list's own monitor
     * is held while iterating, so additions made under the same lock cannot interleave with the
     * loop.
     */
    static boolean loaded(String part) {
        synchronized (GameServer.loads) {
            for (String l : GameServer.loads)
                if (l.contains(part))
                    return true;
        }
        return false;
    }

    @Test
    public void villageListOpensBuildingPageOfTappedVillage() {
        Player p = Player.loggedIn(BASE);
        VillageData millbrook = p.controller(0).getAccountData().getVillageById(2002);
        // Waits up to 30000 for Millbrook's first stored resource to be read, so the list rows
        // show loaded values rather than zeros.
        assertTrue("Millbrook read", p.device.runUntil(() -> millbrook.resInfo.storage.l1 > 0, 30000));
        // The profile tile opens the list of all villages.
        openMain(p).findViewById(R.id.view_pager).findViewById(R.id.Layout_Village).performClick();   // the profile tile
        AllVillageActivity all = p.top(AllVillageActivity.class);
        ListView rows = all.findViewById(R.id.listView01);
        // BASE holds two villages; row 1 is Millbrook.
        assertEquals(2, rows.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Millbrook (15,-3)", ((TextView) row.findViewById(R.id.textView01)).getText().toString());
        assertEquals("120   ", ((TextView) row.findViewById(R.id.textView11)).getText().toString());

        // A tap on a row shows the quick-action bar, and the develop action is chosen from it.
        rows.performItemClick(row, 1, 1);
        chooseAction(p, all.getString(R.string.develop));
        DevelopActivity develop = p.top(DevelopActivity.class);
        // The develop page writes the coordinates right after the name, with no space, unlike the
        // list row.
        assertEquals("Millbrook(15,-3)", ((TextView) develop.findViewById(R.id.TextView_Village)).getText().toString());
    }

    @Test
    public void actionBarShownAgainListsEachActionOnce() {
        // No Player is made here, so state left by an earlier test is dropped before a bare
        // activity is built.
        Player.forgetEarlierApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        QuickActionBar bar = new QuickActionBar(anchor);
        bar.addAction(new ActionItem("Develop", v -> { }));
        bar.addAction(new ActionItem("Military", v -> { }));
        // Show, dismiss, show: the count below checks that the second show does not add both
        // actions again, which would give more than three children.
        bar.show();
        bar.dismiss();
        bar.show();
        assertEquals(3, ((ViewGroup) bar.getContentView().findViewById(R.id.tracks)).getChildCount()); // two cells, one separator
    }

    @Test
    public void buildDialogQueuesLevelReadFromWheel() {
        Player p = Player.loggedIn(BASE);
        openMain(p).findViewById(R.id.Layout_Building).performClick();
        DevelopActivity develop = p.top(DevelopActivity.class);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        GridView sites = develop.findViewById(R.id.GridView_Site);
        // A null view at position 0 opens the build dialog for site 1.
        sites.performItemClick(null, 0, 0);           // site 1: woodcutter level 2
        Dialog d = p.dialog();
        WheelView wheel = d.findViewById(R.id.WheelView_New_Building);
        // The wheel starts one above the current level 2, so index 0 is level 3, index 1 is level
        // 4 and index 2 is level 5.
        assertEquals(" 3", wheel.getAdapter().getItem(0));
        wheel.setCurrentItem(2);                       // the user turns the wheel to level 5
        confirm(p);

        // The confirmed dialog adds exactly one command: site 1 as bid, type 1 as gid, target
        // level 5.
        ArrayList<CustBuildCmd> queue = village.custBuildCmdHandler.getCommands();
        assertEquals(1, queue.size());
        assertEquals(1, queue.get(0).bid);
        assertEquals(1, queue.get(0).gid);
        assertEquals(5, queue.get(0).level);
    }

    @Test
    public void queuedUpgradeIsSentOnceResourcesAllowIt() {
        // The poor directory is given ahead of BASE, so the village starts with little stock.
        Player p = Player.loggedIn("src/test/resources/village/poor", BASE);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        openMain(p).findViewById(R.id.Layout_Building).performClick();
        DevelopActivity develop = p.top(DevelopActivity.class);
        develop.findViewById(R.id.RelativeLayout_Title_Refresh).performClick();
        // The second resource must settle between 60 and 69, far below the 280 the upgrade needs,
        // so the command cannot be sent yet.
        assertTrue("stock read", p.device.runUntil(() -> village.resInfo.storage.l2 > 59 && village.resInfo.storage.l2 < 70, 30000));
        ((GridView) develop.findViewById(R.id.GridView_Site)).performItemClick(null, 0, 0);
        confirm(p);                                    // upgrade site 1 to level 3: 110,280,140,165
        // Gives the queue 10000 to act; no build call may appear while the stock is short.
        p.device.run(10000);
        assertFalse("not affordable: not sent", loaded("Build("));

        // The village's stock grows; the user refreshes the page from the title bar.
        GameServer.useData(new File(BASE), new File("stubs/data"));
        develop.findViewById(R.id.RelativeLayout_Title_Refresh).performClick();
        // The refresh re-reads the stock, after which the queued command for site 1 must go out.
        assertTrue("build call reached the game", p.device.runUntil(() -> loaded("Build(1)"), 40000));
    }

    @Test
    public void costOutsideTheLevelsIsZero() {
        // Type 40 below its first level, and any type below level 1, cost nothing.
        assertEquals("(0,0,0,0)", BuildingCosts.getCost(40, 0).toString());
        // Negative levels fall outside the table as well.
        assertEquals("(0,0,0,0)", BuildingCosts.getCost(1, -1).toString());
    }

    @Test
    public void autoSiteRowWithoutSiteShowsItsOwnCommand() {
        Player p = Player.loggedIn(BASE);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        openMain(p).findViewById(R.id.Layout_Building).performClick();
        DevelopActivity develop = p.top(DevelopActivity.class);
        // Both commands are added after the page is built, which is why the adapter is notified
        // below.
        village.custBuildCmdHandler.insertCmd(new CustBuildCmd(1, 3, 1, 1), -1);     // upgrade site 1
        village.custBuildCmdHandler.insertCmd(new CustBuildCmd(4, 5, 60, -1), -1);   // all fields by level
        // Array index 17 holds site 18, one below its number.
        village.siteInfo[17] = new SiteInfo(18);         // a field not read yet: no site is found

        ListView queue = develop.findViewById(R.id.ListView_BuildCmd);
        BaseAdapter rows = (BaseAdapter) queue.getAdapter();
        rows.notifyDataSetChanged();
        // Row 0's view is handed back as the convertView for row 1. The check below therefore also
        // proves that values set for row 0, such as its resource text, are cleared rather than
        // left behind.
        View row = rows.getView(1, rows.getView(0, null, queue), queue);   // the first row's view, recycled
        StringResources s = p.controller(0).getStrings();
        // The expected label is built from the account's own StringResources, joined the same way
        // the row joins them.
        assertEquals(">" + s.autobuildDorf1 + "," + s.basedLevel, ((TextView) row.findViewById(R.id.TextView_BuildType)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.TextView_Res)).getText().toString());
    }

    /**
     * A step for a building that its village lacks (Oakridge has no academy, gid 22), reached
     * after a switch to that village: the step's page is loaded, not taken as already open.
     */
    @Test
    public void stepForMissingBuildingIsLoadedAfterVillageSwitch() {
        // No data directory is given, so the harness's default server data is used.
        Player p = Player.loggedIn();
        AccountController c = p.controller(0);
        // The first task switches to village 2002. The second asks for village 2001's building
        // page for gid 22, so the queue has to switch back before that page is loaded.
        c.getCommandQueue().enqueue(new BaseTask(c, "/dorf1.php?newdid=2002", null, null, null));
        c.getCommandQueue().enqueue(new BaseTask(c, "/build.php?newdid=2001&gid=22", null, null, null));
        assertTrue("switched back", p.device.runUntil(() -> loaded("switchVillage(2001);"), 30000));
        assertTrue("page loaded", p.device.runUntil(() -> loaded("/build.php?newdid=2001&gid=22"), 30000));
    }
}
