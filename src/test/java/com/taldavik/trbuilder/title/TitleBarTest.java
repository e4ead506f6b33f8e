/*
 * Walks one logged-in account through the title bar on two screens. After opening the account's
 * main page, it checks the log popup against the controller's log lines. It checks the refresh tap
 * against the account data's refresh date and the page's population text. It then checks the
 * building screen's village switcher against the controller's selected village, and menu logout
 * against the running flags and the top activity. Each step works on the state the one before
 * left, so the order matters.
 */
package com.taldavik.trbuilder.title;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.datahandler.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {
    /** Log popup, refresh of the profile page, village switcher and logout, from the title bar. */
    @Test
    public void logRefreshVillageAndLogout() {
        Player player = Player.loggedIn("src/test/resources/account/loop");
        AccountController controller = player.controller(0);
        AccountData data = controller.getAccountData();
        ListView accounts = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        // Row 0 opens the account's main page; no row view is passed.
        accounts.performItemClick(null, 0, 0);
        MainActivity main = player.top(MainActivity.class);
        // Lets the page finish loading before the title bar is used.
        player.device.run(500);

        // The log popup lists the account's log, newest first.
        main.findViewById(R.id.RelativeLayout_Title_Log).performClick();
        // Robolectric keeps the latest shown popup, which is the log popup just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView log = popup.getContentView().findViewById(R.id.ListView_log);
        assertEquals(controller.getLogLines().size(), log.getAdapter().getCount());
        // Item 0 equals the controller's first log line, so the popup keeps the controller's
        // order.
        assertEquals(controller.getLogLines().get(0), log.getAdapter().getItem(0));
        popup.dismiss();

        // Refresh on the profile page: the profile is read again, and its flag redraws the page.
        TextView population = main.findViewById(R.id.TextView_Population);
        // Cleared first, so the redraw check below only passes once the page writes the value
        // again.
        population.setText("");
        main.findViewById(R.id.RelativeLayout_Title_Refresh).performClick();
        // The click resets the refresh date to 0 at once, so any later date shows the profile was
        // read again.
        assertEquals(0, data.accountRefreshDate.getTime());
        assertTrue("profile read", player.device.runUntil(() -> data.accountRefreshDate.getTime() > 0, 30000));
        // The page writes the population as ": " followed by the account data's number.
        assertTrue("page redrawn", player.device.runUntil(() -> population.getText().toString().equals(": " + data.population), 5000));

        // The village switcher of the building screen.
        main.findViewById(R.id.Layout_Building).performClick();
        DevelopActivity develop = player.top(DevelopActivity.class);
        View titleBar = develop.findViewById(R.id.LinearLayout_TitleContainer);
        titleBar.findViewById(R.id.Layout_Village).performClick();
        PopupWindow villages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = villages.getContentView().findViewById(R.id.ListView_VillageList);
        // The account has two villages; picking row 1 selects id 2002 and changes the title's
        // village name.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertEquals(2002, controller.selectedVillageId);
        assertTrue(((TextView) titleBar.findViewById(R.id.TextView_Village)).getText().toString().startsWith("Millbrook"));

        // Logout from the menu keeps only the account manager and stops the account.
        shadowOf(develop).clickMenuItem(4);
        // Gives the logout time to clear the activity stack and stop the account before the
        // checks.
        player.device.run(500);
        assertTrue(player.device.topActivity() instanceof AccountManagerActivity);
        assertFalse(controller.running);
        assertFalse(controller.account.bWork);
    }
}
