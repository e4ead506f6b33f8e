/*
 * Drives the account's main screen under Robolectric: each test logs a sample account in through
 * Player, taps its row to reach MainActivity, and swipes the ViewPager to one page (0 profile, 1
 * hero, 2 items, 3 misc). It then clicks widgets and checks labels, AccountData fields, started
 * intents or the calls recorded in GameServer.loads. start() must run first, because it sets
 * player, account and pager, which text, tapItem and the tests read. Effects that need the server
 * are awaited with player.device.runUntil and a deadline. clickText and firstEditText walk the
 * view trees of popups and dialogs.
 */
package com.taldavik.trbuilder.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.AllAttacksActivity;
import com.taldavik.trbuilder.activity.AllVillageActivity;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.activity.RewardActivity;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.command_ui.CustUICmdHandler;
import com.taldavik.trbuilder.data.HeroItem;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.adapter.CategorySection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account's pages (profile, hero, items, misc), opened by a tap on the account's row, filled
 * from what the game stand-in answered at login. pages/account: the sample account whose hero has
 * free points and a spare helmet, and the answers to the point spend and to the helmet's removal.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    /**
     * The default data directory for Player.loggedIn when start gets no directories;
     * AdventureScreenTest reuses it.
     */
    static final String DATA = "src/test/resources/pages/account";

    /**
     * player, account and pager stay null until start() runs.
     */
    private Player player;
    private AccountController account;
    private ViewPager pager;

    /** Taps the (first) account's row and returns the account's screen. */
    static MainActivity openAccount(Player player) {
        // Clicks position 0 with id 0, so only the first account's row is ever opened; it must
        // already be laid out as child 0.
        ListView list = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return player.top(MainActivity.class);
    }

    /** Logs the sample account in, opens its screen and swipes to the page. */
    private MainActivity start(int page, String... dataDirs) {
        // An empty varargs falls back to DATA alone; given directories replace it, so the hero
        // test passes DATA itself as its second directory.
        player = Player.loggedIn(dataDirs.length == 0 ? new String[]{DATA} : dataDirs);
        account = player.controller(0);
        MainActivity main = openAccount(player);
        pager = main.findViewById(R.id.view_pager);
        // Running the device for 100 after the swipe lets the chosen page settle before its views
        // are looked up through the pager.
        pager.setCurrentItem(page);
        player.device.run(100);
        return main;
    }

    /** A label of the pages (the title bar holds some of the same ids). */
    private String text(int id) {
        // The lookup goes through the pager rather than the activity, so a same-id view in the
        // title bar is never the one read.
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    /**
     * True when any recorded load contains the call as a substring, e.g. "setHeroPoints(0,2,1,0)";
     * the list's lock is held for the whole scan.
     */
    private static boolean loaded(String call) {
        synchronized (GameServer.loads) {
            for (String load : GameServer.loads)
                if (load.contains(call))
                    return true;
        }
        return false;
    }

    private static String string(int id) {
        // Resolves a string resource so that toast and popup texts can be compared with the app's
        // own wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void profilePageShowsTheAccountAndOpensEveryScreen() {
        start(0);
        assertEquals("tester", text(R.id.TextView_Player));
        assertEquals(": 20", text(R.id.TextView_Gold));
        assertEquals(": 150", text(R.id.TextView_Silver));
        assertEquals(": 1843", text(R.id.TextView_Rank));
        assertEquals(": 149", text(R.id.TextView_Population));
        assertEquals(": Oakridge", text(R.id.TextView_Capital));
        assertEquals("2", text(R.id.TextView_Village));

        // Each row holds the tile's view id, the screen it must start, and the expected "tag.page"
        // extra; -1 is getIntExtra's default, so those screens need no page extra.
        Object[][] tiles = {
                {R.id.Layout_Village, AllVillageActivity.class, -1},
                {R.id.Layout_CropSearch, SearchActivity.class, -1},
                {R.id.Layout_Building, DevelopActivity.class, 0},
                {R.id.Layout_Market, DevelopActivity.class, 1},
                {R.id.Layout_General, DevelopActivity.class, 2},
                {R.id.Layout_Troop, MilitaryActivity.class, 0},
                {R.id.Layout_FarmList, MilitaryActivity.class, 1},
                {R.id.Layout_Attack, MilitaryActivity.class, 2},
                {R.id.Layout_Incoming_Attack, AllAttacksActivity.class, -1},
                {R.id.Layout_Tutorial, RewardActivity.class, 0},
                {R.id.Layout_Quest, RewardActivity.class, 1},
                {R.id.Layout_Daily, RewardActivity.class, 2},
        };
        for (Object[] tile : tiles) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) tile[1];
            pager.findViewById((Integer) tile[0]).performClick();
            // Pops the oldest started intent not yet read, so each pass checks the intent its own
            // click produced.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
            assertEquals(screen.getSimpleName(), tile[2], started.getIntExtra("tag.page", -1));
        }
    }

    @Test
    public void heroPageShowsTheHeroAndSpendsPointsByTheRatios() {
        // pages/heropoints: the hero still has free points after a spend.
        start(1, "src/test/resources/pages/heropoints", DATA);
        assertEquals(": 87", text(R.id.TextView_Health));
        assertEquals(": 1500", text(R.id.TextView_Experience));
        assertEquals("in village", text(R.id.TextView_State));
        assertEquals(": 2", text(R.id.TextView_Adventures));
        assertEquals(": Oakridge", text(R.id.TextView_HeroVillage));

        // Auto-add starts checked; unchecking it enables the four ratio fields, and checking it
        // again saves the typed ratios and locks the fields.
        CheckBox autoAdd = pager.findViewById(R.id.checkBox_add_points);
        assertTrue(autoAdd.isChecked());
        autoAdd.performClick();
        EditText power = pager.findViewById(R.id.editText_power);
        assertTrue(power.isEnabled());
        power.setText("0");
        ((EditText) pager.findViewById(R.id.editText_off)).setText("2");
        ((EditText) pager.findViewById(R.id.editText_dff)).setText("1");
        ((EditText) pager.findViewById(R.id.editText_res)).setText("0");
        autoAdd.performClick();
        // The typed power, off, dff and res values 0, 2, 1, 0 land in pointsRatio in that order,
        // and reach the server as setHeroPoints(0,2,1,0).
        assertArrayEquals(new int[]{0, 2, 1, 0}, account.getAccountData().pointsRatio);
        assertTrue(account.getAccountData().bAutoAddPoints);
        assertFalse(power.isEnabled());
        assertTrue(player.device.runUntil(() -> loaded("setHeroPoints(0,2,1,0)"), 60000));
    }

    @Test
    public void heroPageRefusesAutoAddWhenAllRatiosAreZero() {
        start(1);
        CheckBox autoAdd = pager.findViewById(R.id.checkBox_add_points);
        // Only power is typed here, so the refusal relies on the other three ratios already being
        // 0 in the sample data.
        autoAdd.performClick();
        ((EditText) pager.findViewById(R.id.editText_power)).setText("0");
        autoAdd.performClick();
        // A refusal shows the prompt toast, leaves the box unchecked and the flag false, and keeps
        // the fields editable.
        assertEquals(string(R.string.set_hero_points_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(autoAdd.isChecked());
        assertFalse(account.getAccountData().bAutoAddPoints);
        assertTrue(pager.findViewById(R.id.editText_power).isEnabled());
    }

    /** Taps the inventory row of the item and picks the action of the row's popup. */
    private void tapItem(int itemId, int action) {
        ListView list = pager.findViewById(R.id.ListView_Item);
        int position = 0;
        // Skips rows that are not HeroItem, such as section headers, until the id matches; the
        // item must be listed or the scan runs past the adapter.
        while (!(list.getAdapter().getItem(position) instanceof HeroItem) || ((HeroItem) list.getAdapter().getItem(position)).id != itemId)
            position++;
        // setSelection scrolls the row into view, and run(100) lets it be laid out before its view
        // is fetched.
        list.setSelection(position);
        player.device.run(100);
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible one, e.g. position 5 with row 3 first visible gives child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        // The click must succeed, which needs a row in the popup whose text equals the action's
        // string.
        assertTrue(clickText(bar.getContentView(), string(action)));
        player.device.run(50);
    }

    /**
     * Depth-first search that clicks the ViewGroup holding the matching TextView, not the TextView
     * itself; a root that is not a ViewGroup never matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof TextView && text.equals(((TextView) child).getText().toString()))
                    return view.performClick();
                if (clickText(child, text))
                    return true;
            }
        return false;
    }

    /**
     * Depth-first, pre-order; returns null when the tree holds no EditText.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void itemsPageListsTheInventoryAndEquipsAndRemovesItems() {
        start(2);
        ListView list = pager.findViewById(R.id.ListView_Item);
        String[] categories = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.item_name);
        // Each item under its category: the helmets under the first, the ointment under its own.
        String section = null;
        StringBuilder shown = new StringBuilder();
        // Builds "title:id " for each item under the last header seen; an item before any header
        // would print "null:".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof CategorySection.Header)
                section = ((CategorySection.Header) row).title;
            else
                shown.append(section).append(':').append(((HeroItem) row).id).append(' ');
        }
        // Items 11 and 12 sit under the first category and 13 under the eleventh.
        assertEquals(categories[0] + ":11 " + categories[0] + ":12 " + categories[10] + ":13 ", shown.toString());

        // Equip commands are counted in the first village's custUICmdHandler.
        CustUICmdHandler commands = account.getAccountData().villages.get(0).custUICmdHandler;
        // A stack asks for the number to equip.
        tapItem(13, R.string.equip);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Types a count of 2 into the dialog's first text field and confirms, which queues one
        // command.
        firstEditText(dialog.getWindow().getDecorView()).setText("2");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        player.device.run(50);
        assertEquals(1, commands.getCommandCount());
        // One equip command at a time: a second one waits for the first.
        tapItem(11, R.string.remove);
        // The second tap only raises the wait toast; the queue still holds one command.
        assertEquals(string(R.string.wait_equip_cmd), ShadowToast.getTextOfLatestToast());
        assertEquals(1, commands.getCommandCount());
        // Only after equip(13, 2) reached the server and the queue drained is the removal
        // accepted, and it is sent as equip(11, 0).
        assertTrue(player.device.runUntil(() -> loaded("equip(13, 2)") && commands.getCommandCount() == 0, 60000));

        tapItem(11, R.string.remove);
        assertTrue(player.device.runUntil(() -> loaded("equip(11, 0)"), 60000));
    }

    @Test
    public void itemsPageAutoEquipPutsOnAnItemForAFreeSlot() {
        start(2);
        CheckBox autoEquip = pager.findViewById(R.id.checkBox_auto_equip);
        // Auto-equip starts on; turning it off clears bAutoEquip at once.
        assertTrue(autoEquip.isChecked());
        autoEquip.performClick();
        assertFalse(account.getAccountData().bAutoEquip);
        // The helmet comes off; with auto-equip off, nothing goes on in its place.
        tapItem(11, R.string.remove);
        AccountData data = account.getAccountData();
        CustUICmdHandler commands = data.villages.get(0).custUICmdHandler;
        // Waits until item 11's placeId is non-zero and the queue is empty, so nothing was queued
        // to replace it.
        assertTrue(player.device.runUntil(() -> data.inventory.findItemById(11).placeId != 0 && commands.getCommandCount() == 0, 60000));

        // Turning auto-equip back on queues exactly one command straight away, which reaches the
        // server as equip(12, 0).
        autoEquip.performClick();
        assertTrue(data.bAutoEquip);
        assertEquals(1, commands.getCommandCount());
        assertTrue(player.device.runUntil(() -> loaded("equip(12, 0)"), 60000));
    }

    @Test
    public void miscPageKeepsNewVillageDefaultsAndForcesReReads() throws Exception {
        MainActivity main = start(3);
        AccountData data = account.getAccountData();
        VillageData newest = data.getVillageById(2002);
        // Sets the date to 1 so that the reset to 0 caused by the res-in box is observable.
        newest.custBuildCmdHandler.dorf1RefreshDate.setTime(1);

        pager.findViewById(R.id.checkbox_res_in).performClick();
        // Checking res-in stores the flag together with village 2001 as the source and clears
        // village 2002's dorf1RefreshDate.
        assertTrue(data.newVillageSetting.bResIn);
        assertEquals(2001, data.newVillageSetting.resInVillageId);
        assertEquals(0, newest.custBuildCmdHandler.dorf1RefreshDate.getTime());
        CheckBox protection = pager.findViewById(R.id.checkbox_extend_beginner_protection);
        assertTrue(protection.isChecked());
        protection.performClick();
        assertFalse(data.autoExtendBeginnerProtection);
        // The settings are written at once to "s1.example.com_tester.txt" in the app's files
        // directory; the whole text serves as the failure message.
        String saved = new String(Files.readAllBytes(new File(main.getFilesDir(), "s1.example.com_tester.txt").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("\"autoExtendBeginnerProtection\":false"));
        assertTrue(saved, saved.contains("\"bResIn\":true"));

        pager.findViewById(R.id.button_marketplace).performClick();
        pager.findViewById(R.id.button_academy).performClick();
        pager.findViewById(R.id.button_rallypoint).performClick();
        // Each button sets its own refresh date to 100 on every village: marketplace the market's,
        // academy the military's, rally point the attack's.
        for (VillageData village : data.villages) {
            assertEquals(100, village.custMarketCmdHandler.mustRefreshDate.getTime());
            assertEquals(100, village.custMilitaryCmdHandler.academyRefreshDate.getTime());
            assertEquals(100, village.custAttackCmdHandler.rallyRefreshDate.getTime());
        }
    }
}
