package com.taldavik.trbuilder.account;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.taldavik.data.AppConfig;
import com.taldavik.data.webview.TravianWebView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** A JSON answer that completes before the agent's first own load is still handed on. */
    @Test
    public void answerBeforeTheFirstLoadIsHandedOn() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().packageName = app.getPackageName();
        TravianWebView view = new TravianWebView(app);
        view.setWorking(true); // a page is on its way, so the script waits
        view.loadUrl("javascript:parseVillage();");
        shadowOf(app).clearStartedServices();

        view.onDocumentComplete("http://s1.example.com/dorf1.php", "{}");
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("http://s1.example.com/dorf1.php", sent.getStringExtra("url"));
    }

    /** A browser that refuses every load. */
    @Implements(WebView.class)
    public static class RefusingBrowser extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            throw new IllegalStateException("refused");
        }
    }

    /** A load the browser refuses leaves the queue, and the agent is free for the next one. */
    @Test
    @Config(shadows = RefusingBrowser.class)
    public void refusedLoadLeavesTheQueue() {
        TravianWebView view = new TravianWebView(RuntimeEnvironment.getApplication());
        view.loadUrl("http://s1.example.com/dorf1.php");
        assertFalse(view.isWorking());
    }
}
