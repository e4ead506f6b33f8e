/*
 * Opens AdventureActivity as a user would: log in with AccountPagesTest.DATA, tap the first
 * account, swipe to the hero page and tap its adventure row. It then reads the preference list and
 * edits settings, checking the AccountData fields they write. open() must run first, since it sets
 * player and data. tap finds a preference's row by identity in the list adapter and clicks it;
 * enter builds on tap by filling and confirming the dialog that a number setting opens.
 */
package com.taldavik.trbuilder.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AdventureActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.datahandler.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The adventure screen, opened from the hero page: its settings go into the account's data and
 * its list shows the adventures that the game stand-in answered at login.
 */
@RunWith(RobolectricTestRunner.class)
public class AdventureScreenTest {
    private Player player;
    private AccountData data;

    private AdventureActivity open() {
        player = Player.loggedIn(AccountPagesTest.DATA);
        data = player.controller(0).getAccountData();
        MainActivity main = AccountPagesTest.openAccount(player);
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        player.device.run(100);
        // The adventure row sits on the hero page, index 1, which must have settled before it is
        // clicked.
        pager.findViewById(R.id.LinearLayout_Adventure).performClick();
        return player.top(AdventureActivity.class);
    }

    /** Taps the preference's row, as a person does. */
    private void tap(AdventureActivity screen, Preference preference) {
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == preference) {
                // Clicks by position and passes no row view; run(50) then lets the dialog open or
                // the change apply.
                list.performItemClick(null, i, i);
                player.device.run(50);
                return;
            }
        // Reached when the preference is not among the rows, e.g. a key that findPreference did
        // not resolve to a listed row.
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** Taps the number setting, types the value and confirms. */
    private void enter(AdventureActivity screen, String key, String value) {
        tap(screen, screen.findPreference(key));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        player.device.run(50);
    }

    @Test
    public void adventureScreenListsAdventuresAndKeepsItsSettings() {
        AdventureActivity screen = open();
        ListView list = screen.getListView();
        View adventures = null;
        // The adventure list's row is built with getView and no recycled view; if several rows
        // matched, the last would win.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof AdventureActivity.PreferenceAdventureList)
                adventures = list.getAdapter().getView(i, null, list);
        ListView locations = adventures.findViewById(R.id.maxListView1);
        // Two adventures are listed; row 1 shows the location name, its coordinates and the travel
        // time as h:mm:ss.
        assertEquals(2, locations.getAdapter().getCount());
        View lake = locations.getAdapter().getView(1, null, locations);
        assertEquals("Lake", ((TextView) lake.findViewById(R.id.TextView_Loacation)).getText().toString());
        assertEquals("(9,-2)", ((TextView) lake.findViewById(R.id.TextView_Position)).getText().toString());
        assertEquals("0:35:40", ((TextView) lake.findViewById(R.id.TextView_TimeMove)).getText().toString());

        enter(screen, "key_adventrue_range", "45");
        assertEquals(45, data.adventrueRange);
        enter(screen, "key_adventrue_health", "60");
        assertEquals(60, data.minimumHealth);
        // The toggles are checked against their prior values, so the test holds whatever the
        // sample data starts with.
        boolean enabled = data.bAdventure;
        tap(screen, screen.findPreference("key_adventure_enable"));
        assertEquals(!enabled, data.bAdventure);
        boolean easyFirst = data.bEasyFirst;
        tap(screen, screen.findPreference("key_adventure_easy_first"));
        assertEquals(!easyFirst, data.bEasyFirst);
    }

    @Test
    public void adventureScreenRefusesAHealthOver100() {
        AdventureActivity screen = open();
        int health = data.minimumHealth;
        // 120 is over the 100 limit: a toast appears, minimumHealth keeps its old value and the
        // summary never shows 120.
        enter(screen, "key_adventrue_health", "120");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.HealthError), ShadowToast.getTextOfLatestToast());
        assertEquals(health, data.minimumHealth);
        assertFalse(screen.findPreference("key_adventrue_health").getSummary().toString().contains("120"));
    }
}
