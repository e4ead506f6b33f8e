/*
 * Exercises academy research and armoury upgrades on the troops page. The first two tests open the
 * page, press refresh, and wait for row texts showing that the building was read. They then click
 * a row's research or upgrade control and wait for the matching button click in GameServer.loads
 * and for the under-way text. The third test builds an ArmouryUpgradeTask directly and feeds it
 * page callbacks, to check that it orders nothing when another troop's upgrade is shown in
 * progress.
 */
package com.taldavik.trbuilder.military;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.ArmouryUpgradeTask;
import com.taldavik.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The troops page: research in the academy and upgrades in the armoury, each read by the page's
 * refresh button and then ordered on the troop's row.
 */
@RunWith(RobolectricTestRunner.class)
public class MilitaryUpgradesTest {

    /** Opens the troops page from the profile tile of the started account. */
    private static MilitaryActivity openTroops(Player p) {
        ListView accounts = p.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(null, 0, 0);
        p.top(MainActivity.class).findViewById(R.id.Layout_Troop).performClick();
        return p.top(MilitaryActivity.class);
    }

    /**
     * Returns an empty string while the row is not laid out yet, so polling predicates compare
     * instead of failing before the list fills.
     */
    private static String text(ListView rows, int row, int id) {
        return rows.getChildCount() <= row ? "" : ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first WheelView in a view tree, or null if there is none.
     */
    private static WheelView wheel(View view) {
        if (view instanceof WheelView)
            return (WheelView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WheelView found = wheel(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void researchIsOrderedInAcademy() {
        Player p = Player.loggedIn("src/test/resources/military/academy");
        MilitaryActivity page = openTroops(p);
        CustMilitaryCmd second = p.controller(0).getAccountData().villages.get(0).custMilitaryCmdHandler.getCommand(1);
        ListView rows = page.findViewById(R.id.MaxListView_Command);

        // The refresh reads the academy (site 22), which offers the second troop.
        page.findViewById(R.id.button_refresh).performClick();
        // Row 1 is the second troop, and its step text turns to Research once the academy is read;
        // row 2 reads Cannot research.
        assertTrue("academy read", p.device.runUntil(() -> text(rows, 1, R.id.TextView_ResearchStep).equals("Research"), 30000));
        assertTrue(GameServer.loads.contains("nullenterBuilding(22);"));
        assertEquals("Cannot research", text(rows, 2, R.id.TextView_ResearchStep));

        rows.getChildAt(1).findViewById(R.id.LinearLayout_Research).performClick();
        assertTrue("research ordered", p.device.runUntil(() -> GameServer.loads.contains("nullclickButtonById('r2');"), 30000));
        assertTrue("research under way", p.device.runUntil(() -> text(rows, 1, R.id.TextView_ResearchState).startsWith("Research done at"), 30000));
        // Once the done-at text appears, the command reports research under way.
        assertEquals(CustMilitaryCmd.RESEARCH_UNDERPROGRESS, second.getResearchState());
    }

    @Test
    public void armouryUpgradeIsOrderedToChosenLevel() {
        Player p = Player.loggedIn("src/test/resources/military/armoury");
        MilitaryActivity page = openTroops(p);
        CustMilitaryCmd first = p.controller(0).getAccountData().villages.get(0).custMilitaryCmdHandler.getCommand(0);
        ListView rows = page.findViewById(R.id.MaxListView_Command);

        // The refresh reads the armoury (site 23, level 3), which offers the first troop at level 0.
        page.findViewById(R.id.button_refresh).performClick();
        assertTrue("armoury read", p.device.runUntil(() -> text(rows, 0, R.id.TextView_UpgradeStep).equals("Upgrade"), 30000));
        assertTrue(GameServer.loads.contains("nullenterBuilding(23);"));

        // The level wheel runs from 1 to the armoury's level; the second entry is level 2.
        rows.getChildAt(0).findViewById(R.id.LinearLayout_Upgrade).performClick();
        Dialog d = p.dialog();
        // The wheel starts at level 1, so item 1 is level 2, which confirming stores as
        // armouryTargetLevel.
        wheel(d.getWindow().getDecorView()).setCurrentItem(1);
        d.findViewById(R.id.positiveButton).performClick();
        assertEquals(2, first.armouryTargetLevel);

        assertTrue("upgrade ordered", p.device.runUntil(() -> GameServer.loads.contains("nullclickButtonById('u1');"), 30000));
        // The troop starts at level 0 and is ordered to level 2.
        assertTrue("upgrade under way", p.device.runUntil(() -> text(rows, 0, R.id.TextView_UpgradeState).startsWith("Level 0 to 2, done at"), 30000));
        // One level is under way; the second waits for it.
        assertTrue(first.willUpgrade);
        assertEquals(CustMilitaryCmd.UPGRADE_UNDERPROGRESS, first.getUpgradeState());
    }

    /**
     * The armoury page that the upgrade task reads shows another troop's upgrade under way: the
     * task orders nothing, and the troop's upgrade stays wanted.
     */
    @Test
    public void armouryBusyOnItsPageIsNotOrdered() {
        Player p = Player.loggedIn("src/test/resources/military/armoury");
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        CustMilitaryCmd first = village.custMilitaryCmdHandler.getCommand(0);
        first.armouryTargetLevel = 1;
        first.willUpgrade = true;
        // The task is built by hand with the first troop, target level 1 and the upgrade wanted,
        // so neither the page nor the device loop is involved.
        ArmouryUpgradeTask task = new ArmouryUpgradeTask(p.controller(0), "/build.php?gid=13", village, first, "");
        // The callbacks are called in order: an empty load, then a load whose JSON offers troop 1
        // at level 0 but shows troop 3 under progress, then the finish.
        task.onPageLoaded("", "");
        task.onPageLoaded("", "{\"bAbnormal\": false, \"ajaxToken\": \"5f2c8e1a9b7d4630\", \"curV\": 2001, \"curRes\": {\"production\": {},"
                + " \"maxStorage\": {\"l1\": 9000, \"l2\": 9000, \"l3\": 9000, \"l4\": 9000}, \"storage\": {}}, \"bArmoury\": true,"
                + " \"armoury\": {\"upgrade\": [{\"id\": 1, \"level\": 0, \"btnId\": \"u1\"}], \"underProgress\": {\"id\": 3, \"level\": 1, \"time\": \"1:00:00\"}}}");
        task.onFinished("", "");
        assertTrue(first.willUpgrade);
        assertEquals(CustMilitaryCmd.UPGRADE_VALID, first.getUpgradeState());
    }
}
