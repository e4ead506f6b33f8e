/*
 * Drives the building page of village 2001 and the build queue behind it, reading the queue
 * through queue() as type/level/gid/site strings. Dialog tests tap a site or a page tile, set the
 * dialog's wheel or check boxes and confirm through BuildingPageTest's helpers. They then compare
 * the queue and the planned levels kept in the village's site info. Row edits go through the queue
 * list's popup menu. Other tests set up the command handler directly and run one planning round
 * through round(). That round first marks both pages as just read and empties the account's
 * command queue.
 */
package com.taldavik.trbuilder.village;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.command_ui.CustBuildCmdHandler;
import com.taldavik.trbuilder.data.JsonBuilding;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the building page's auto-build and bonus dialogs, the build dialog's new building and
 * demolish, the queue's row menu and clear, and the export / import of build lists. The village
 * (village/queue) holds too little stock for anything to be sent, so the queue only changes
 * through the page and the queue's own planning rules.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildQueueTest {
    /**
     * Recorded replies of the account that every test here logs in with.
     */
    static final String QUEUE = "src/test/resources/village/queue";

    @Test
    public void autoBuildAndBonusDialogsPlanTheQueue() {
        Player p = Player.loggedIn(QUEUE, BuildingPageTest.BASE);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        DevelopActivity develop = openBuildingPage(p);

        // Bonus buildings: the user unticks the sawmill and ticks the bakery, which brings the
        // grain mill (its prerequisite) along; only the grain mill can be built here (cropland 5).
        develop.findViewById(R.id.LinearLayout_AutoBuildResBonus).performClick();
        Dialog d = p.dialog();
        CheckBox sawmill = d.findViewById(R.id.checkbox1);
        CheckBox bakery = d.findViewById(R.id.checkbox5);
        assertEquals("Bakery", bakery.getText().toString());
        sawmill.performClick();
        bakery.performClick();
        BuildingPageTest.confirm(p);
        // The five bonus entries in dialog order: the first is now off, and the other four, the
        // fifth included, are on.
        assertArrayEquals(new boolean[]{false, true, true, true, true}, village.custBuildCmdHandler.resBonusBuilding);
        // The label is redrawn later, so its text is awaited rather than read at once.
        assertTrue("bonus names shown", p.device.runUntil(
                () -> "Brickyard|Iron Foundry|Grain Mill|Bakery".equals(text(develop, R.id.TextView_ResBonusList)), 5000));
        // The dialog only stores the choice; the two commands appear after a later planning round
        // of the handler.
        assertTrue("grain mill planned by the queue's round",
                p.device.runUntil(() -> village.custBuildCmdHandler.getCommandCount() == 2, 30000));
        // Both commands target site 38 with gid 8: first one of type 3 at level 1, then one of
        // type 1 raising it to level 5.
        assertEquals("3/1/8/38 1/5/8/38", queue(village));

        // Fields: based on production, crop excluded, up to level 6.
        develop.findViewById(R.id.Layout_AutoBuild_Dorf1).performClick();
        d = p.dialog();
        d.findViewById(R.id.RadioButton_BasedProduct).performClick();
        d.findViewById(R.id.RadioButton_Exclude_Crop).performClick();
        ((WheelView) d.findViewById(R.id.WheelView_New_Building)).setCurrentItem(5);
        BuildingPageTest.confirm(p);
        // The added command has site -1, so the field to raise is chosen later rather than now.
        assertEquals("3/1/8/38 1/5/8/38 5/6/61/-1", queue(village));
        // siteInfo is 0-based: index 0 is site 1 and index 1 is site 2.
        assertEquals("woodcutter planned", 6, village.siteInfo[0].getUpgradeLevel());
        assertEquals("cropland left", 5, village.siteInfo[1].getUpgradeLevel());

        // Buildings: a stable, with the academy and smithy it needs, on the first empty sites.
        develop.findViewById(R.id.Layout_AutoBuild_Dorf2).performClick();
        d = p.dialog();
        pick(d.findViewById(R.id.WheelView_New_Building), "Stable");
        // Dependencies come in the order they are queued below: the academy to level 5, the smithy
        // to level 3, then the stable.
        ListAdapter depends = ((ListView) d.findViewById(R.id.ListView_Depends)).getAdapter();
        assertEquals(3, depends.getCount());
        assertEquals("Academy 0 -> 5", depends.getItem(0));
        assertEquals("Smithy 0 -> 3", depends.getItem(1));
        assertEquals("Stable 0 -> 1", depends.getItem(2));
        BuildingPageTest.confirm(p);
        // Five new commands. Gid 22 is placed on site 24 and raised to 5, gid 13 on site 25 raised
        // to 3, and gid 20 on site 27. Site 26 is skipped because it is not empty.
        assertEquals("3/1/8/38 1/5/8/38 5/6/61/-1 3/1/22/24 1/5/22/24 3/1/13/25 1/3/13/25 3/1/20/27", queue(village));
    }

    @Test
    public void buildDialogAndRowMenuEditTheQueue() {
        Player p = Player.loggedIn(QUEUE, BuildingPageTest.BASE);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        DevelopActivity develop = openBuildingPage(p);

        tapSite(develop, 1);                                         // woodcutter level 2
        ((WheelView) p.dialog().findViewById(R.id.WheelView_New_Building)).setCurrentItem(1);
        BuildingPageTest.confirm(p);
        tapSite(develop, 24);                                        // an empty site
        pick(wheelIn(p.dialog().getWindow().getDecorView()), "Academy");
        BuildingPageTest.confirm(p);
        tapSite(develop, 19);                                        // warehouse level 3
        ((WheelView) p.dialog().findViewById(R.id.WheelView_New_Building)).setCurrentItem(1);
        BuildingPageTest.confirm(p);
        // Wheel entry 1 plans two levels above the current one, so woodcutter 2 becomes 4 and
        // warehouse 3 becomes 5. The academy on site 24 starts at level 1.
        assertEquals("1/4/1/1 3/1/22/24 1/5/10/19", queue(village));

        // Move up on row 2 swaps it with row 1.
        rowAction(p, develop, 2, "Move up");
        assertEquals("1/4/1/1 1/5/10/19 3/1/22/24", queue(village));
        rowAction(p, develop, 0, "Move down");
        assertEquals("1/5/10/19 1/4/1/1 3/1/22/24", queue(village));
        // Deleting the woodcutter's command also restores the level planned on its site.
        rowAction(p, develop, 1, "Delete");
        assertEquals("1/5/10/19 3/1/22/24", queue(village));
        assertEquals("woodcutter back to its level", 2, village.siteInfo[0].getUpgradeLevel());

        // The planned academy is raised to level 3: its creation can then neither be deleted nor
        // moved below the upgrade, only up.
        tapSite(develop, 24);
        ((WheelView) p.dialog().findViewById(R.id.WheelView_New_Building)).setCurrentItem(1);
        BuildingPageTest.confirm(p);
        // Wheel entry 1 from the planned level 1 gives level 3.
        assertEquals("1/5/10/19 3/1/22/24 1/3/22/24", queue(village));
        clickRow(p, develop, 1);
        // The popup for the academy's first command offers only one entry.
        assertEquals("[Move up]", popupTitles().toString());
        BuildingPageTest.chooseAction(p, "Move up");
        assertEquals("3/1/22/24 1/5/10/19 1/3/22/24", queue(village));
        // The move changed the order, but no row was lost.
        assertEquals(3, ((ListView) develop.findViewById(R.id.ListView_BuildCmd)).getAdapter().getCount());

        develop.findViewById(R.id.LinearLayout_More).performClick();
        BuildingPageTest.chooseAction(p, "Clear");
        // Clear empties the queue and undoes the levels and buildings planned on the sites.
        assertEquals("", queue(village));
        assertEquals("warehouse back to its level", 3, village.siteInfo[18].getUpgradeLevel());
        // siteInfo[23] is site 24, whose planned gid 22 is gone.
        assertEquals("the academy's site empty again", 0, village.siteInfo[23].getGid());
        ListView rows = develop.findViewById(R.id.ListView_BuildCmd);
        // The list redraws later than the queue changes, so its count is awaited.
        assertTrue("list emptied", p.device.runUntil(() -> rows.getAdapter().getCount() == 0, 5000));

        tapSite(develop, 23);                                        // cranny level 3
        Dialog d = p.dialog();
        d.findViewById(R.id.RadioButton_Demolish).performClick();
        ((WheelView) d.findViewById(R.id.WheelView_New_Building)).setCurrentItem(1);
        d.findViewById(R.id.positiveButton).performClick();   // checked at once: the round would send it
        // Demolishing with wheel entry 1 from level 3 plans level 1, keeping the site's own gid
        // and number.
        assertEquals("2/1/23/23", queue(village));
        // siteInfo[22] is site 23.
        assertEquals(1, village.siteInfo[22].getUpgradeLevel());
    }

    @Test
    public void exportedListIsImportedAfterClearing() throws Exception {
        Player p = Player.loggedIn(QUEUE, BuildingPageTest.BASE);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        DevelopActivity develop = openBuildingPage(p);
        // Wheel entry 2 from level 2 gives the woodcutter level 5.
        tapSite(develop, 1);
        ((WheelView) p.dialog().findViewById(R.id.WheelView_New_Building)).setCurrentItem(2);
        BuildingPageTest.confirm(p);
        tapSite(develop, 24);
        pick(wheelIn(p.dialog().getWindow().getDecorView()), "Academy");
        BuildingPageTest.confirm(p);
        tapSite(develop, 24);
        ((WheelView) p.dialog().findViewById(R.id.WheelView_New_Building)).setCurrentItem(1);
        BuildingPageTest.confirm(p);
        assertEquals("1/5/1/1 3/1/22/24 1/3/22/24", queue(village));

        develop.findViewById(R.id.LinearLayout_More).performClick();
        BuildingPageTest.chooseAction(p, "Export");
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_Name)).setText("plan");
        BuildingPageTest.confirm(p);
        // Export writes the typed name plus ".build" into the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.build");
        // The saved JSON holds the academy commands' gid.
        assertTrue("list saved", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("\"gid\":22"));

        develop.findViewById(R.id.LinearLayout_More).performClick();
        BuildingPageTest.chooseAction(p, "Clear");
        assertEquals("", queue(village));

        develop.findViewById(R.id.LinearLayout_More).performClick();
        BuildingPageTest.chooseAction(p, "Import");
        d = p.dialog();
        WheelView lists = d.findViewById(R.id.WheelView_CmdList);
        // Only the one exported list is offered.
        assertEquals(1, lists.getAdapter().getItemsCount());
        assertEquals("plan", lists.getAdapter().getItem(0));
        BuildingPageTest.confirm(p);
        // New buildings go to a free site chosen at random (the account's default); the upgrade
        // must follow the academy to that site.
        int site = village.custBuildCmdHandler.getCmdAt(1).bid;
        // 24 to 37 is the range checked as free; 26 is left out because it is taken in this
        // village, as the stable test also shows.
        assertTrue("a free site", site >= 24 && site <= 37 && site != 26);
        assertEquals("1/5/1/1 3/1/22/" + site + " 1/3/22/" + site, queue(village));
        // The planned level 3 moved along to the drawn site.
        assertEquals(3, village.siteInfo[site - 1].getUpgradeLevel());
    }

    @Test
    public void allFieldsCommandWaitsForItsFields() {
        Player p = Player.loggedIn(QUEUE, BuildingPageTest.BASE);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        // The fields are not read: no site can be picked for the command yet.
        for (int i = 0; i < 18; i++) {
            // Clearing both gid and upgrade gid on sites 1 to 18 makes the fields look unread.
            village.siteInfo[i].setUpgradeGid(0);
            village.siteInfo[i].setGid(0);
        }
        // Site -1 leaves the field choice to the handler, which cannot choose with no fields
        // known.
        village.custBuildCmdHandler.addCommand(new CustBuildCmd(5, 6, 61, -1));
        round(p, village.custBuildCmdHandler);
        // The command is kept unchanged, waiting for the fields to be read.
        assertEquals("5/6/61/-1", queue(village));
    }

    @Test
    public void plannedStartLeavesTheContractsEnd() {
        Player p = Player.loggedIn(QUEUE, BuildingPageTest.BASE);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        CustBuildCmdHandler h = village.custBuildCmdHandler;
        // The grain mill waits for cropland 2, under way to level 5; the other croplands are at 4.
        for (int i = 2; i < 18; i++)
            if (village.siteInfo[i].getGid() == 4)
                village.siteInfo[i].setLevel(4);
        // A running contract that ends one minute from now.
        JsonBuilding contract = new JsonBuilding(1, 4, 2, new Date(System.currentTimeMillis() + 60000));
        h.building_contract = new JsonBuilding[]{contract};
        h.addCommand(new CustBuildCmd(3, 1, 8, 24));
        // A copy of the end, so that a change made in place to the contract's Date would still be
        // caught.
        Date end = new Date(contract.remain.getTime());
        round(p, h);
        // Recomputes the planned dates after the round; the contract's end must stay where it was.
        h.updateBuildDates();
        assertEquals(end, contract.remain);
    }

    @Test
    public void listOfDemolitionsImportsNothing() {
        Player p = Player.loggedIn(QUEUE, BuildingPageTest.BASE);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        // Writes the list under the name the import reads; its only command is of type 2.
        AppUtils.saveLog("razed.build", "{\"commands\":[{\"cmdType\":2,\"level\":1,\"gid\":23,\"bid\":23}]}");
        // The import takes the name without the ".build" ending.
        village.custBuildCmdHandler.importCommands("razed");
        assertEquals("", queue(village));
    }

    /** One round of the village's build queue, with its pages just read and no task waiting. */
    private static void round(Player p, CustBuildCmdHandler h) {
        // Both pages are marked as just read so the round does not wait for a refresh first.
        h.dorf1RefreshDate.setTime(System.currentTimeMillis());
        h.dorf2RefreshDate.setTime(System.currentTimeMillis());
        // Leaves no other task queued ahead of the round.
        p.controller(0).commandQueue.cancelAll();
        h.processCommands();
    }

    static DevelopActivity openBuildingPage(Player p) {
        // openMain opens the account's main page, whose building tile leads to the building
        // screen.
        BuildingPageTest.openMain(p).findViewById(R.id.Layout_Building).performClick();
        return p.top(DevelopActivity.class);
    }

    /** The queue as "type/level/gid/site" in order. */
    static String queue(VillageData village) {
        // Commands are joined by single spaces; an empty queue gives the empty string.
        StringBuilder sb = new StringBuilder();
        for (CustBuildCmd c : village.custBuildCmdHandler.getCommands())
            sb.append(sb.length() > 0 ? " " : "").append(c.cmdType).append('/').append(c.level)
                    .append('/').append(c.gid).append('/').append(c.bid);
        return sb.toString();
    }

    static String text(DevelopActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sites are numbered from 1, while the grid's positions start at 0.
     */
    static void tapSite(DevelopActivity develop, int site) {
        ((GridView) develop.findViewById(R.id.GridView_Site)).performItemClick(null, site - 1, site - 1);
    }

    /** Turns the wheel to the entry that reads the given text. */
    static void pick(WheelView wheel, String item) {
        // Fails the test if no entry matches the text exactly.
        for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++)
            if (item.equals(wheel.getAdapter().getItem(i))) {
                wheel.setCurrentItem(i);
                return;
            }
        throw new AssertionError("no entry " + item);
    }

    /**
     * Depth-first search for the first WheelView under v, returning null if there is none. It is
     * used where the dialog's wheel is found by walking its views rather than by id.
     */
    static WheelView wheelIn(View v) {
        if (v instanceof WheelView)
            return (WheelView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WheelView w = wheelIn(((ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }

    static void clickRow(Player p, DevelopActivity develop, int position) {
        ListView rows = develop.findViewById(R.id.ListView_BuildCmd);
        VillageData village = p.controller(0).getAccountData().getVillageById(2001);
        // Waits until the list shows as many rows as the queue holds, so the clicked row is
        // current.
        assertTrue("queue shown", p.device.runUntil(
                () -> rows.getAdapter().getCount() == village.custBuildCmdHandler.getCommandCount(), 5000));
        // getView with no recycled view draws the row fresh for the click.
        View row = rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, position);
    }

    static void rowAction(Player p, DevelopActivity develop, int position, String action) {
        clickRow(p, develop, position);
        BuildingPageTest.chooseAction(p, action);
    }

    static List<String> popupTitles() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        // Children without a title view are skipped, so only the menu's entries are counted.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView t = tracks.getChildAt(i).findViewById(R.id.title);
            if (t != null)
                titles.add(t.getText().toString());
        }
        return titles;
    }
}
