/*
 * Drives the account manager through the player's UI under Robolectric and checks that its changes
 * survive a restart. Accounts are added from the manager, where an empty password is refused with
 * a toast and nothing is counted. One account is edited through its row menu's dialog and the
 * other is removed, and then account.txt in the app's files directory is read as raw text. Nulling
 * AppManager's static instance field makes the next getInstance build a fresh manager, which must
 * rebuild the one remaining account from that file. The editTexts helper collects a dialog's
 * fields so the test can index them.
 */
package com.taldavik.trbuilder.account;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.datahandler.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /** Add (an empty field refused), edit and remove in the manager; account.txt is what the next start reads. */
    @Test
    public void addEditRemoveKeptForNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player player = Player.start();

        // An empty password must be rejected: the latest toast is the empty-field prompt and the
        // manager's count stays at 0.
        player.addAccount("s1.example.com", "tester", "");
        assertEquals(app.getString(R.string.Account_Empty_Prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppManager.getInstance().accountMgr.getAccountCount());

        player.addAccount("s1.example.com", "tester", "secret");
        player.addAccount("s2.example.com", "other", "pw2");
        ListView list = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        assertEquals(2, list.getAdapter().getCount());

        player.chooseInRowMenu(0, 1); // edit: the dialog holds the account's values
        Dialog dialog = player.dialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
        // In the depth-first order that editTexts produces, index 1 is the field holding the
        // account name.
        assertEquals("tester", fields.get(1).getText().toString());
        fields.get(1).setText("tester2");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Gives the device 100 ms so the confirmed edit is applied before the next row menu is
        // used.
        player.device.run(100);

        player.chooseInRowMenu(1, 2); // remove the other one
        // Item 2 of row 1 removed the second account, so one row is left.
        assertEquals(1, list.getAdapter().getCount());

        // The file is read before any restart, so the edit and the removal must already be written
        // to disk.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "account.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("tester2"));
        assertFalse(saved, saved.contains("other"));

        // The next start builds the manager anew from the file.
        Field instance = AppManager.class.getDeclaredField("instance");
        // The field is private to AppManager, hence setAccessible. Without this reset, getInstance
        // would return the same in-memory manager and the file would never be read back.
        instance.setAccessible(true);
        instance.set(null, null);
        AppManager next = AppManager.getInstance();
        assertEquals(1, next.accountMgr.getAccountCount());
        Account account = next.accountMgr.getAccount(0);
        assertEquals("tester2", account.name);
        // The password and server, which the edit did not touch, must come back unchanged from the
        // file.
        assertEquals("secret", account.password);
        assertEquals("s1.example.com", account.server);
        assertNotNull(account.accountInfo);
    }

    /**
     * Appends each EditText under view to found, taking a node before its children and children in
     * index order. It returns the same list, so a call can start from a new ArrayList and use the
     * result directly.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}
