package com.taldavik.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: does what a person does with the app on the device stand-in, against the game
 * stand-in: starts the app, adds an account and starts it from the account manager, opens screens.
 */
public class Player {
    public final Device device = new Device();

    /**
     * Starts the app from its launcher icon, up to the account manager, with the game stand-in serving the given data
     * folders (a file is taken from the first that has it), then the sample data of stubs/data.
     */
    public static Player start(String... dataDirs) {
        File[] dirs = new File[dataDirs.length + 1];
        for (int i = 0; i < dataDirs.length; i++)
            dirs[i] = new File(dataDirs[i]);
        dirs[dataDirs.length] = new File("stubs/data");
        GameServer.useData(dirs);
        forgetEarlierApp();
        Player player = new Player();
        player.device.launch();
        assertTrue("account manager opens", player.device.runUntil(() -> player.device.topActivity() instanceof AccountManagerActivity, 20000));
        return player;
    }

    /**
     * Tests share one JVM and one sandbox, so the app's singleton from an earlier test would still
     * hold that test's accounts: their timers are stopped, their pending ticks dropped, and the app
     * builds its manager anew. The
     * earlier test's screens are dropped from the view-update dispatcher with its pending flags.
     */
    public static void forgetEarlierApp() {
        try {
            java.lang.reflect.Field field = AppManager.class.getDeclaredField("instance");
            field.setAccessible(true);
            AppManager earlier = (AppManager) field.get(null);
            if (earlier != null)
                for (com.taldavik.trbuilder.datahandler.Account account : earlier.accountMgr.accounts)
                    if (account.accountInfo != null && account.accountInfo.refreshTimer != null) {
                        account.accountInfo.refreshTimer.cancel();
                        // Ticks it posted since the last test ended would save its account into this test's files.
                        java.lang.reflect.Field handler = AccountController.class.getDeclaredField("handler");
                        handler.setAccessible(true);
                        ((android.os.Handler) handler.get(account.accountInfo)).removeCallbacksAndMessages(null);
                    }
            field.set(null, null);
            for (String name : new String[]{"listeners", "flags"}) {
                java.lang.reflect.Field list = ViewUpdateDispatcher.class.getDeclaredField(name);
                list.setAccessible(true);
                ((java.util.List<?>) list.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sample account, added and logged in, with its villages read; data as in start(). */
    public static Player loggedIn(String... dataDirs) {
        Player player = start(dataDirs);
        player.addAccount("s1.example.com", "tester", "secret");
        player.startAccount(0);
        return player;
    }

    public <T extends Activity> T top(Class<T> cls) {
        assertTrue("top screen is " + cls.getSimpleName(), device.runUntil(() -> cls.isInstance(device.topActivity()), 10000));
        return cls.cast(device.topActivity());
    }

    /** Fills the account manager's add dialog and confirms it. */
    public void addAccount(String server, String name, String password) {
        top(AccountManagerActivity.class).findViewById(R.id.Button_Add).performClick();
        Dialog dialog = dialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(server);
        fields.get(1).setText(name);
        fields.get(2).setText(password);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.run(100);
    }

    /** Long-presses the account's row and picks the first item (start, or logout when started). */
    public AccountController startAccount(int index) {
        chooseInRowMenu(index, 0);
        AccountController controller = controller(index);
        assertTrue("account running", device.runUntil(() -> controller.running, 60000));
        assertTrue("villages read", device.runUntil(() -> controller.getAccountData().villages.size() > 0, 20000));
        return controller;
    }

    /** Long-presses the account's row and picks the given item of its menu. */
    public void chooseInRowMenu(int index, int item) {
        ListView list = top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        list.getOnItemLongClickListener().onItemLongClick(list, null, index, index);
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(items.getChildCount() > item ? items.getChildAt(item) : null, item, item);
        device.run(100);
    }

    public AccountController controller(int index) {
        return AppManager.getInstance().accountMgr.getAccount(index).accountInfo;
    }

    /** Starts a screen as the app does, with the given intent, and returns it once it is on top. */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        Activity from = device.topActivity();
        from.startActivity(intent.setClass(from, cls));
        return top(cls);
    }

    /** The dialog on screen now. */
    public Dialog dialog() {
        device.run(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}
