package com.taldavik.trbuilder.account;

import android.widget.ListView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /** The profile page's (hidden) browser button opens the game page the agent reported last. */
    @Test
    public void browserButtonOpensTheCurrentPage() {
        Player player = Player.loggedIn();
        AccountController controller = player.controller(0);
        ListView accounts = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(null, 0, 0);
        MainActivity main = player.top(MainActivity.class);
        String page = controller.statusText;
        int loads = GameServer.loads.size();

        main.findViewById(R.id.Button_Browser).performClick();
        player.top(WebViewActivity.class);
        assertTrue(GameServer.loads.subList(loads, GameServer.loads.size()).contains(page));
    }
}
