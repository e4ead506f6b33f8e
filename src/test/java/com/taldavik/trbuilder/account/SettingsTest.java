/*
 * Checks where the settings end up. After an account is added and opened, the title bar's setting
 * button opens SettingActivity. The test clicks three preference rows by key, types 20 into the
 * refresh-time dialog and confirms it. The refresh time and action prompt must then be on the
 * account's AccountData and in a file named after its server and name. Keep awake must be off in
 * AppManager and in the default shared preferences. The click helper turns a key into a list
 * position.
 */
package com.taldavik.trbuilder.account;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.SettingActivity;
import com.taldavik.trbuilder.datahandler.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The title bar's setting button opens the settings; the account's are saved in its file, keep awake in the preferences. */
    @Test
    public void settingsAreSavedWhereTheCodeReadsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player player = Player.start();
        player.addAccount("s1.example.com", "tester", "secret");
        ListView accounts = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(null, 0, 0);
        player.top(MainActivity.class).findViewById(R.id.RelativeLayout_Title_Setting).performClick();
        SettingActivity settings = player.top(SettingActivity.class);

        // One click each: keep awake must end false and show action prompt must end true.
        click(settings, "key_keep_wakeup");
        click(settings, "key_show_action_prompt");
        // The refresh-time row opens an EditTextPreference dialog; its text is set, and the latest
        // dialog's positive button confirms it.
        click(settings, "key_refresh_time");
        ((EditTextPreference) settings.findPreference("key_refresh_time")).getEditText().setText("20");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        player.device.run(200);

        AccountData data = AppManager.getCurrentController().getAccountData();
        // The typed 20 is in minutes: 20 × 60000 = 1200000 ms, the same number the file holds.
        assertEquals(20 * 60000, data.refreshTime);
        assertTrue(data.showActionPrompt);
        // The account's file is named server + '_' + name + '.txt'.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "s1.example.com_tester.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"refreshTime\":1200000") && saved.contains("\"showActionPrompt\":true"));
        assertFalse(AppManager.getInstance().keepWakeupEnabled);
        // getBoolean is given true as its default, so a missing key fails the check and only a
        // stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_keep_wakeup", true));
    }

    /** Clicks the preference's row in the settings list, as a finger does. */
    private static void click(SettingActivity settings, String key) {
        // Only the screen's top-level preferences are scanned, and index i is used as the list
        // position. Every preference whose key matches is clicked, and getKey must not be null for
        // any preference on the screen.
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (screen.getPreference(i).getKey().equals(key))
                shadowOf(settings.getListView()).performItemClick(i);
    }
}
