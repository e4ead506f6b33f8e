/*
 * Robolectric tests of the market tab (index 1 of the village screen) and of the market command
 * handler behind it. They cover a custom transfer sent to a chosen village, a transfer held back
 * for lack of room at the destination, the lower-limit dialog with its cancel and validation
 * paths, and a smart transfer that keeps those limits. openPage and pick are shared with the
 * village page tests, while openMain and loaded come from BuildingPageTest. Results are read from
 * the views, the handlers and the server's recorded loads.
 */
package com.taldavik.trbuilder.village;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.datahandler.VillageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.taldavik.trbuilder.village.BuildingPageTest.loaded;
import static com.taldavik.trbuilder.village.BuildingPageTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the market page of the village screen. */
@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {
    /**
     * Server data with a market; also used by the village page tests.
     */
    static final String MARKET = "src/test/resources/village/market";

    /** Opens the village screen from the profile tile and shows its tab of the given index. */
    static DevelopActivity openPage(Player p, int tab) {
        // Opens the screen of the account's first village.
        openMain(p).findViewById(R.id.Layout_Building).performClick();
        DevelopActivity develop = p.top(DevelopActivity.class);
        ((TabLayout) develop.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Lets the tab switch settle before the caller looks up views on that page.
        p.device.run(100);
        return develop;
    }

    /** Opens the spinner's drop-down and taps its row of the given index. */
    static void pick(Player p, View spinner, int row) {
        // The drop-down opens as a popup window and is found as the newest one the application
        // made.
        spinner.performClick();
        p.device.run(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The list sits somewhere inside the popup's content, so it is searched for.
        ListView list = findList(popup.getContentView());
        // getChildAt takes a laid-out child index, which equals the row position only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(row), row, row);
        p.device.run(50);
    }

    /**
     * Depth-first search, in child order, for the first ListView. Returns null when the tree has
     * none, and pick then fails on the null list.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    @Test
    public void customTransferIsSentToChosenVillage() {
        Player p = Player.loggedIn(MARKET);
        VillageData source = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 1);
        // Row 1 of the destination spinner.
        pick(p, develop.findViewById(R.id.Spinner_DestVillage), 1);      // Millbrook (15,-3)
        develop.findViewById(R.id.Button_CustomTransfer).performClick();
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_Wood)).setText("300");
        d.findViewById(R.id.positiveButton).performClick();
        // The command is queued as soon as the dialog is confirmed, before any call to the game.
        assertEquals(1, source.custMarketCmdHandler.getCommandCount());

        // The market is read first (the marketplace at site 21), then the transfer goes out.
        assertTrue("transfer reached the game", p.device.runUntil(() -> loaded("MarketSend(15, -3, 300 ,0, 0, 0);"), 60000));
        // The marketplace at site 21 was entered during the same run.
        assertTrue(loaded("nullenterBuilding(21);"));
        CustMarketCmd cmd = source.custMarketCmdHandler.getCommand(0);
        // Waits for the command's state to reach 2, which the assertion labels as merchants under
        // way.
        assertTrue("merchants under way", p.device.runUntil(() -> cmd.state == 2, 10000));
        TextView merchants = develop.findViewById(R.id.TextView_Merchants);
        // The merchants label changes later than the command's state, so it gets its own wait.
        assertTrue("merchants shown under way", p.device.runUntil(() -> merchants.getText().toString().equals("0/1"), 5000));
        ListView rows = develop.findViewById(R.id.ListView_MarketCmd);
        View row = rows.getAdapter().getView(0, null, rows);
        // Row 0, the sent command, shows its trip progress.
        assertEquals(View.VISIBLE, row.findViewById(R.id.MerchantProgressView_Trip).getVisibility());
    }

    @Test
    public void transferOverTheDestinationsRoomWaits() {
        Player p = Player.loggedIn(MARKET);
        VillageData source = p.controller(0).getAccountData().villages.get(0);
        VillageData dest = p.controller(0).getAccountData().villages.get(1);
        // The source's 1000 wood is set directly, so only the destination can limit the amount.
        source.resInfo.storage.l1 = 1000;
        // The destination holds 900 of its 1000 wood: there is room for 100 only.
        dest.resInfo.maxStorage.l1 = 1000;
        dest.resInfo.storage.l1 = 900;
        CustMarketCmd cmd = new CustMarketCmd();
        cmd.destVillageID = dest.getVillageId();
        cmd.srcLowerLimit = new ResInt(0, 0, 0, 0);
        cmd.destUpperLimit = new ResInt(100, 100, 100, 100);
        // Worked case: 900 held plus 300 sent gives 1200, above the 1000 storage, so the handler
        // marks the command with REASON_MORE_THAN_TOP_AFTER.
        cmd.res.l1 = 300;

        // Called straight on the handler, with no screen or server involved.
        source.custMarketCmdHandler.computeCmdResources(cmd);
        assertEquals(CustMarketCmd.REASON_MORE_THAN_TOP_AFTER, cmd.getReason());
    }

    @Test
    public void lowerLimitPresetIsDroppedOnCancel() {
        Player p = Player.loggedIn(MARKET);
        VillageData source = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 1);
        develop.findViewById(R.id.Button_ResLimit).performClick();
        Dialog d = p.dialog();
        // The preset fills the fields from the village's data; nothing is stored by it.
        d.findViewById(R.id.button_set_top).performClick();
        assertEquals("85", ((EditText) d.findViewById(R.id.EditText_LowerLimit_Wood)).getText().toString());
        // Cancelling closes the dialog and discards the filled values, so the limits below stay 0.
        d.findViewById(R.id.negativeButton).performClick();
        p.device.run(50);
        assertFalse(d.isShowing());
        assertEquals(0, source.resLimit.lowerLimit.l1);
        assertEquals(0, source.resLimit.lowerLimit.l4);
    }

    @Test
    public void smartTransferKeepsSourceLowerLimits() {
        Player p = Player.loggedIn(MARKET);
        VillageData source = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 1);
        pick(p, develop.findViewById(R.id.Spinner_DestVillage), 1);      // Millbrook (15,-3)

        // A lower limit over the storage is refused: the field is set back to the storage, nothing saved.
        develop.findViewById(R.id.Button_ResLimit).performClick();
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_LowerLimit_Wood)).setText("99999");
        d.findViewById(R.id.positiveButton).performClick();
        p.device.run(50);
        // A refused limit leaves the dialog open.
        assertTrue(d.isShowing());
        assertEquals("A limit cannot be above the storage", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(source.resInfo.maxStorage.l1),
                ((EditText) d.findViewById(R.id.EditText_LowerLimit_Wood)).getText().toString());
        assertEquals(0, source.resLimit.lowerLimit.l1);

        // Keep 1000 wood (over 100: an amount) and all clay, iron and crop (100 %).
        ((EditText) d.findViewById(R.id.EditText_LowerLimit_Wood)).setText("1000");
        ((EditText) d.findViewById(R.id.EditText_LowerLimit_Clay)).setText("100");
        ((EditText) d.findViewById(R.id.EditText_LowerLimit_Iron)).setText("100");
        ((EditText) d.findViewById(R.id.EditText_LowerLimit_Crop)).setText("100");
        d.findViewById(R.id.positiveButton).performClick();
        p.device.run(50);
        assertFalse(d.isShowing());
        // Wood is kept as the amount 1000, crop as the percentage 100.
        assertEquals(1000, source.resLimit.lowerLimit.l1);
        assertEquals(100, source.resLimit.lowerLimit.l4);

        // The destination's storage is known once the loop has read it.
        VillageData dest = p.controller(0).getAccountData().villages.get(1);
        // A smart transfer needs the destination's storage, so the test waits for the loop to read
        // it.
        assertTrue("destination read", p.device.runUntil(() -> dest.resInfo.maxStorage.l1 > 0, 60000));
        develop.findViewById(R.id.Button_SmartTransfer).performClick();
        // Confirms the smart transfer dialog, which queues one command for the picked village.
        p.dialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(1, source.custMarketCmdHandler.getCommandCount());
        CustMarketCmd cmd = source.custMarketCmdHandler.getCommand(0);
        // The destination id and coordinates come from the spinner row picked above.
        assertEquals(2002, cmd.destVillageID);
        assertEquals(15, cmd.posX);
        assertEquals(-3, cmd.posY);
        // With clay, iron and crop kept at 100 %, wood is the only resource that can be sent.
        assertEquals(1000, cmd.srcLowerLimit.l1);
        // 1240 wood less the kept 1000 leaves 240, rounded down to 200; the rest is all kept.
        assertEquals("(200,0,0,0)", cmd.res.toString());
    }
}
