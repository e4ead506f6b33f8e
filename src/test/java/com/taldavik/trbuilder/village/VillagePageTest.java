/*
 * Robolectric tests of the general tab (index 2 of the village screen): renaming, trade routes,
 * founding a village, resource balance rules, celebrations, the auto-refresh template and the
 * special refresh. One more test feeds results directly to the trade route reader. Most tests
 * change the page through its views, then wait with runUntil and BuildingPageTest.loaded until the
 * fake server has recorded the matching call. Some also wait for the new value to be read back
 * into the village data.
 */
package com.taldavik.trbuilder.village;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.ui_view.DevelopVillageView;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.read.RefreshTradeRouteTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.taldavik.trbuilder.village.BuildingPageTest.BASE;
import static com.taldavik.trbuilder.village.BuildingPageTest.loaded;
import static com.taldavik.trbuilder.village.MarketPageTest.MARKET;
import static com.taldavik.trbuilder.village.MarketPageTest.openPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: the general page of the village screen. */
@RunWith(RobolectricTestRunner.class)
public class VillagePageTest {

    @Test
    public void renameReachesGame() {
        // The rename directory is given ahead of BASE.
        Player p = Player.loggedIn("src/test/resources/village/rename", BASE);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 2);
        ((EditText) develop.findViewById(R.id.EditText_Name)).setText("Riverside");
        develop.findViewById(R.id.Button_Change).performClick();

        // The call must first reach the server, and the name must then come back into the village
        // data on a later read.
        assertTrue("rename reached the game", p.device.runUntil(() -> loaded("villageRename('Riverside')"), 30000));
        assertTrue("new name read back", p.device.runUntil(() -> "Riverside".equals(village.name), 10000));
    }

    @Test
    public void tradeRouteAddReachesGame() {
        Player p = Player.loggedIn("src/test/resources/village/trade", MARKET);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 2);
        // Asks for the trade routes to be read.
        develop.findViewById(R.id.button_refresh).performClick();
        // The market page has a spinner with the same id. The search therefore climbs from a view
        // on this page up to its DevelopVillageView and looks the spinner up there.
        android.view.View page = develop.findViewById(R.id.button_add);
        while (!(page instanceof com.taldavik.trbuilder.ui_view.DevelopVillageView))
            page = (android.view.View) page.getParent();
        com.taldavik.spinner.NiceSpinner targets = page.findViewById(R.id.Spinner_DestVillage);
        // One target village is listed once the routes are read.
        assertTrue("routes read", p.device.runUntil(() -> targets.getCount() == 1, 30000));

        develop.findViewById(R.id.button_add).performClick();
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_Wood)).setText("100");
        d.findViewById(R.id.positiveButton).performClick();
        // The recorded call names destination 2002 and the 100 wood entered.
        assertTrue("route added", p.device.runUntil(() -> loaded("add(2002, 100, 0, 0, 0, 0, 1);"), 30000));
    }

    @Test
    public void foundVillageValleyReachesGame() {
        Player p = Player.loggedIn(MARKET);
        DevelopActivity develop = openPage(p, 2);
        // Opens the dialog that takes the valley's coordinates.
        develop.findViewById(R.id.LinearLayout_SelectValley).performClick();
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_CoordinateX)).setText("20");
        ((EditText) d.findViewById(R.id.EditText_CoordinateY)).setText("-5");
        d.findViewById(R.id.positiveButton).performClick();

        TextView valley = develop.findViewById(R.id.TextView_FoundVillage);
        // The label shows the entered coordinates as soon as the dialog is confirmed.
        assertTrue("valley shown", p.device.runUntil(() -> valley.getText().toString().equals("Found a new village at (20|-5)"), 5000));
        // Every resource of Oakridge is over 750, so the valley is opened at once.
        assertTrue("valley opened", p.device.runUntil(() -> loaded("position_details.php?newdid=2001&x=20&y=-5"), 60000));
    }

    @Test
    public void resBalanceRuleRunsOnMarket() {
        Player p = Player.loggedIn(MARKET);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 2);
        ListView rules = develop.findViewById(R.id.MaxListView_BalanceCmd);
        // Row 0 is the rule for wood above a threshold.
        rules.performItemClick(rules.getAdapter().getView(0, null, rules), 0, 0);   // wood above
        Dialog d = p.dialog();

        // A rule without a threshold is refused and the dialog stays.
        ((EditText) d.findViewById(R.id.EditText_Threshold)).setText("0");
        d.findViewById(R.id.Button_Start).performClick();
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.EditText_Threshold)).setText("50");
        // Each resource proportion is set to 1.
        for (int id : new int[]{R.id.EditText_Wood, R.id.EditText_Clay, R.id.EditText_Iron, R.id.EditText_Crop})
            ((EditText) d.findViewById(id)).setText("1");
        d.findViewById(R.id.Button_Start).performClick();
        assertFalse(d.isShowing());
        // Start both saves the rule and marks it started.
        assertTrue(village.custResBalanceCmdHandler.getCommand(0).bStart);
        assertEquals(1, village.custResBalanceCmdHandler.getCommand(0).proportion.l4);

        // Wood 1240 of 2300 is above 50 %: the market page is read and the balance asked for.
        assertTrue("balance asked", p.device.runUntil(() -> loaded("balance(0,0,0,0)"), 60000));
    }

    @Test
    public void tradeRouteIsSwitchedOff() {
        Player p = Player.loggedIn("src/test/resources/village/route", MARKET);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 2);
        develop.findViewById(R.id.button_refresh).performClick();
        ListView routes = develop.findViewById(R.id.maxListView_Routes);
        assertTrue("routes read", p.device.runUntil(() -> routes.getAdapter().getCount() == 1, 30000));

        // The row is built by the adapter without being on screen, and its checkbox click still
        // takes effect.
        routes.getAdapter().getView(0, null, routes).findViewById(R.id.checkBox_Enabled).performClick();
        // The route from the data is switched off. The change must reach the server and then be
        // read back.
        assertTrue("switch reached the game", p.device.runUntil(() -> loaded("changeState(7, false);"), 30000));
        assertTrue("route read back off", p.device.runUntil(() -> !village.tradeRoute.routes.get(0).enable, 10000));
    }

    @Test
    public void smallCelebrationIsStartedAtTownHall() {
        Player p = Player.loggedIn("src/test/resources/village/celebration", MARKET);
        DevelopActivity develop = openPage(p, 2);
        CheckBox small = develop.findViewById(R.id.CheckBox_SmallCelebration);
        // At town hall level 1, only the small celebration is offered.
        assertTrue("town hall level 1 allows the small one", small.isEnabled());
        assertFalse(((CheckBox) develop.findViewById(R.id.CheckBox_GreatCelebration)).isEnabled());
        small.performClick();

        // The town hall (site 21) is entered for its offers first; the small one's costs fit the storage.
        assertTrue("celebration started", p.device.runUntil(() -> loaded("clickButtonById('celebrate_small');"), 60000));
        // Checked after the start call, since by then both loads are recorded.
        assertTrue(loaded("enterBuilding(21);"));
    }

    @Test
    public void autoRefreshTemplateReachesEveryVillage() {
        Player p = Player.loggedIn(MARKET);
        DevelopActivity develop = openPage(p, 2);
        // The page's checkboxes have ids counted up from CheckBox_AutoRefresh; the one at offset 1
        // is the marketplace.
        CheckBox market = develop.findViewById(R.id.CheckBox_AutoRefresh + 1);
        assertEquals("Marketplace", market.getText().toString());
        market.performClick();
        VillageData oakridge = p.controller(0).getAccountData().villages.get(0);
        // The click cleared this flag for Oakridge only.
        assertFalse(oakridge.autoRefreshBuilding[16]);

        // Saving the template, once confirmed, copies this page's flags to every village and to
        // the account.
        develop.findViewById(R.id.button_save_template).performClick();
        ((AlertDialog) p.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        p.device.run(50);
        for (VillageData v : p.controller(0).getAccountData().villages)
            assertFalse(v.name, v.autoRefreshBuilding[16]);
        assertFalse(p.controller(0).getAccountData().autoRefreshBuilding[16]);
    }

    @Test
    public void specialRefreshBeforeAnyVillageAsksToWait() {
        Player p = Player.loggedIn(MARKET);
        DevelopActivity develop = openPage(p, 2);
        // A page built from the activity alone has no village, so the special refresh shows the
        // InitPrompt message.
        DevelopVillageView page = new DevelopVillageView(develop);      // no village bound yet
        page.findViewById(R.id.CheckBox_Special_Refresh).performClick();
        assertEquals(develop.getString(R.string.InitPrompt), ShadowToast.getTextOfLatestToast());
    }

    /** The trade routes' second read, of the villages, comes back malformed, then empty: that step fails, nothing throws. */
    @Test
    public void tradeRouteVillageReadThatIsNotJsonFailsItsStep() {
        Player p = Player.loggedIn(MARKET);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        // Results are passed straight to onResult in order, with no server involved; the listener
        // is attached to the task first.
        RefreshTradeRouteTask task = new RefreshTradeRouteTask(p.controller(0), village);
        new TaskProgressListener(task);
        task.onResult("", "");
        // This JSON sets the routes' enabled flag and gives empty lists.
        task.onResult("", "{\"enabled\": true, \"edit\": true, \"routes\": [], \"villages\": []}");
        task.onResult("", "");
        // Not JSON: the villages read fails without an exception leaving the task.
        task.onResult("", "<div>");
        task.onResult("", "");
        // The values from the earlier JSON survive the failed read.
        assertTrue(village.tradeRoute.enabled);
        assertEquals(0, village.tradeRoute.villages.size());
    }
}
