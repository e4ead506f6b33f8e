/*
 * Logs a player in on data whose village page shows a rising attack count, then checks the alarm
 * screen that comes to the top: the count shown contains 2, the village line names Oakridge, and
 * the device vibrator was started.
 */
package com.taldavik.trbuilder.military;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AttackAlertPromptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming attacks: a rising attack count on the village page raises the alarm. */
@RunWith(RobolectricTestRunner.class)
public class IncomingAttackAlarmTest {
    @Test
    public void risingAttackCountRaisesAlarmScreen() {
        Player p = Player.loggedIn("src/test/resources/military/alarm", "src/test/resources/military/troops");
        AttackAlertPromptActivity alarm = p.top(AttackAlertPromptActivity.class);
        String shown = ((TextView) alarm.findViewById(R.id.TextView_IncomingAttacks)).getText().toString();
        assertTrue(shown, shown.contains("2"));
        assertTrue(((TextView) alarm.findViewById(R.id.TextView_VillageInfo)).getText().toString().contains("Oakridge"));
        // The account's default alert setting vibrates.
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Passes whether the vibration is still running or has already recorded a duration, so the
        // check does not depend on its timing.
        assertTrue(shadowOf(vibrator).isVibrating() || shadowOf(vibrator).getMilliseconds() > 0);
    }
}
