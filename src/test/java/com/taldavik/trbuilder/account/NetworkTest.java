/*
 * Checks how connectivity broadcasts reach a running account. The first test drops all networks
 * and sends CONNECTIVITY_ACTION. It then expects a toast, a 'Network lost' log line and no page
 * loads, even with the profile due. It then adds a connected mobile network, sends the broadcast
 * again, and expects 'Network back' and a new load. The second test forces SDK_INT to 19 with no
 * mobile network info and expects a 'Mobile disconnected' toast, restoring the real SDK_INT in a
 * finally block.
 */
package com.taldavik.trbuilder.account;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.trbuilder.account2.AccountController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /** A lost connection is toasted and logged, and the account waits; back online it goes on. */
    @Test
    public void offlineWaitsOnlineGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        // The telephony shadow reports data connected before the login, so only the connectivity
        // manager changes later in the test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
        Player player = Player.loggedIn();
        AccountController controller = player.controller(0);
        // Waits until the queue is empty and idle, so later loads can come only from the due
        // profile.
        player.device.runUntil(() -> controller.commandQueue.nextCommand() == null && !controller.commandQueue.loading, 20000);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Clearing all networks and the active info makes the manager report no connection when
        // the broadcast is handled.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 200 ms lets the receiver run, so the toast and the log line exist when checked.
        player.device.run(200);
        assertEquals("No connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.getLogLines().get(0).endsWith("Network lost"));

        // A refresh date at the epoch makes a profile read due, so during the next 3000 ms only
        // the lost connection holds the load back.
        controller.getAccountData().accountRefreshDate = new Date(0); // the profile is due
        int loads = GameServer.loads.size();
        player.device.run(3000);
        assertEquals("no load while offline", loads, GameServer.loads.size());

        // Arguments in order: detailed state CONNECTED, type mobile, subtype 0, available true,
        // state CONNECTED.
        NetworkInfo back = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The network is both added and made active, so a lookup through either one sees it.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), back);
        shadowOf(connectivity).setActiveNetworkInfo(back);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        player.device.run(200);
        assertTrue(controller.getLogLines().get(0).endsWith("Network back"));
        // A load beyond the count taken while offline shows that the due profile read resumed.
        assertTrue("profile read online", player.device.runUntil(() -> GameServer.loads.size() > loads, 20000));
    }

    /** Before Android 5, a device without a mobile radio still takes a change of network. */
    @Test
    public void changeWithoutMobileRadioBeforeAndroid5() {
        Application app = RuntimeEnvironment.getApplication();
        Player.start();
        // Null info for the mobile type gives a device without mobile network info.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and final, so ReflectionHelpers overwrites it; 19 is below Android 5.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper runs the receiver inside the try, while SDK_INT is still 19.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The real value is put back even if the broadcast throws, so later code sees the true
            // SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Mobile disconnected"));
    }
}
