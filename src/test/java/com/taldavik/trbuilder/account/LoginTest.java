/*
 * Covers a logged-in account's lifecycle and its timeout. The first test checks the login's page
 * loads, the parsed village and the log line. It then reopens the top screen through notification
 * 101's content intent, stops the account from its row menu, and checks that the stop is saved and
 * that no more pages load. The second test backdates the head task by three minutes and pumps the
 * main looper by hand until the controller rests. Then the queue must be empty, the account still
 * marked working, the rest line logged, and a start with a rest extra sent to AccountService.
 */
package com.taldavik.trbuilder.account;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.task.BaseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Start from the row's menu: the login page goes through the built-in agent and back to the
     * login command; the notification reopens the top screen; the row's menu stops the account.
     */
    @Test
    public void startRestoreAndStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player player = Player.loggedIn();
        AccountController controller = player.controller(0);
        // GameServer.loads records the loads in order: first the village page, then a script that
        // calls local_obj.showSource.
        assertEquals("http://s1.example.com/dorf1.php", GameServer.loads.get(0));
        assertTrue(GameServer.loads.get(1).contains("local_obj.showSource"));
        // Village 2001's name must have been parsed from the login pages.
        assertEquals("Oakridge", controller.getAccountData().getVillageById(2001).name);
        assertTrue(String.join("\n", controller.getLogLines()).contains("tester logged in"));

        ListView list = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        // Clicking the row opens MainActivity; main keeps this first instance so the one the
        // notification opens can be told apart from it.
        list.performItemClick(null, 0, 0);
        MainActivity main = player.top(MainActivity.class);

        // The notification's tap brings the top screen back.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(101).contentIntent.send();
        // Passes only when a MainActivity other than main is on top within 10000 ms.
        assertTrue(player.device.runUntil(() -> player.device.topActivity() instanceof MainActivity && player.device.topActivity() != main, 10000));

        // Both MainActivity instances are finished so that the account manager, whose row menu
        // comes next, is on top again.
        player.device.topActivity().finish();
        main.finish();
        player.chooseInRowMenu(0, 0); // started: the first item is logout
        // The stop clears both the controller's running flag and the account's bWork, and bWork
        // false is also written to account.txt.
        assertFalse(controller.running);
        assertFalse(controller.account.bWork);
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "account.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"bWork\":false"));
        // Loads are counted before 3000 ms pass; an unchanged count shows that the stopped account
        // loads nothing.
        int loads = GameServer.loads.size();
        player.device.run(3000);
        assertEquals("no load after the stop", loads, GameServer.loads.size());
    }

    /** A task without an answer for 2 minutes makes the account rest: queue emptied, 'rest' to the agent. */
    @Test
    public void restsAfterTaskTimeout() throws Exception {
        Player player = Player.loggedIn();
        AccountController controller = player.controller(0);
        // Waits up to 20000 ms for the queue to have a head task.
        assertTrue("a task runs", player.device.runUntil(() -> controller.commandQueue.nextCommand() != null, 20000));
        BaseTask head = controller.commandQueue.nextCommand();
        // Backdating the start by three minutes puts the task past the two-minute limit without
        // waiting.
        head.startDate = new Date(System.currentTimeMillis() - 3 * 60 * 1000);

        // The main looper alone runs the ticks, so the agent's intents stay to be read here.
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper and then sleeps 25 ms, for at most 10 seconds of real
        // time, and the loop ends as soon as resting is set.
        while (!controller.resting && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(controller.resting);
        assertNull(controller.commandQueue.nextCommand());
        // Resting is not a stop: bWork stays true, unlike after the logout in the first test.
        assertTrue(controller.account.bWork);
        // get(0) is checked for the rest text, so the newest log line comes first.
        assertTrue(controller.getLogLines().get(0).endsWith(RuntimeEnvironment.getApplication().getString(R.string.Log_Rest)));
        boolean restSent = false;
        // Any started service with a rest extra that targets AccountService sets restSent; the |=
        // keeps it true once one is found.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            restSent |= intent.hasExtra("rest") && intent.getComponent().getClassName().equals(AccountService.class.getName());
        assertTrue("rest sent to the agent", restSent);
    }
}
