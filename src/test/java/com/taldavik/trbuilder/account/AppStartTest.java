/*
 * Checks a cold start. account.txt is written first as JSON holding one account, and then a new
 * Device must reach the account manager without any launcher tap. At that point the TravianService
 * must be running, notification 101 must be posted and a repeating alarm must be set. The
 * manager's list must then show the saved account by its name.
 */
package com.taldavik.trbuilder.account;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.Device;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.TravianService;
import com.taldavik.trbuilder.activity.AccountManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The start runs the keep-alive service and opens the account manager with the saved accounts. */
    @Test
    public void startShowsSavedAccounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file has to exist before the device starts, since the start builds the account list
        // from it; the id and password are not checked here.
        Files.write(new File(app.getFilesDir(), "account.txt").toPath(),
                "{\"accounts\":[{\"name\":\"tester\",\"server\":\"s1.example.com\",\"password\":\"secret\",\"id\":7}]}"
                        .getBytes(StandardCharsets.UTF_8));

        // No launcher tap: the service that the application starts opens the manager on its first alarm.
        Player.forgetEarlierApp();
        Device device = new Device();
        // runUntil gives the manager up to 20000 ms to come on top; a false result fails the
        // assert with its message.
        assertTrue("account manager opens", device.runUntil(() -> device.topActivity() instanceof AccountManagerActivity, 20000));

        assertNotNull(device.service(TravianService.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by its id, 101.
        assertNotNull("notification 101", shadowOf(notifications).getNotification(101));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull("repeating alarm", alarm);
        // The alarm must repeat every 6000 ms, that is every 6 seconds.
        assertEquals(6000, alarm.getIntervalMs());

        ListView list = device.topActivity().findViewById(R.id.ListView_Accounts);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds a new row; its text1 view must contain the
        // account name.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertTrue(row.getText().toString().contains("tester"));
    }
}
