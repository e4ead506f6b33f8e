/*
 * Runs the bot as a foreground service. On creation it shows a persistent notification, can hold a
 * wake lock and schedules a repeating alarm that restarts it with an "Alarm" extra about every six
 * seconds. It also starts the view update dispatcher and puts a Firebase "url" value into the
 * notification. onStartCommand acts on intent extras: "html" passes a page to an account's command
 * queue, "Alarm" checks the exit flag and may bring AccountManagerActivity forward, "Restore"
 * reopens the top activity, and "keepWakeUp" switches the wake lock. An "exit" preference tells
 * alarm ticks whether to stop the service: onDestroy sets it and any start without "Alarm" clears
 * it.
 */
package com.taldavik.trbuilder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account.WebViewActivity;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.extension.NotificationHelper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.common.AppContext;
import com.taldavik.wxlib.HtmlCompressor;

import java.io.IOException;
import java.util.zip.CRC32;

public class TravianService extends Service {
    /**
     * Preference key written in onDestroy and in the non-alarm branch of onStartCommand, and read
     * by the alarm branch.
     */
    private final String exitExtraKey = "exit";
    /**
     * 6000 ms between alarms; setInexactRepeating lets the system batch alarms, so the real
     * spacing can be longer.
     */
    private final long alarmIntervalMs = 6000;
    private NotificationHelper notifier = null;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private boolean stopping = false;
    private AppManager botManager = null;
    /**
     * Stays true until the first "html" or "Alarm" intent; while it is true, an alarm tick opens
     * AccountManagerActivity whatever state the active controller is in.
     */
    private boolean firstRun = true;

    public TravianService() {
    }

    @Override
    public void onCreate() {
        botManager = AppManager.getInstance();
        notifier = new NotificationHelper(this);
        // Id 101 is shared with startForeground and the Firebase listener, so each update replaces
        // the same notification.
        notifier.showNotification(101, getResources().getString(R.string.app_name), "www.game-helper.example", R.drawable.notify, 2);
        startForeground(101, notifier.notification);

        if (botManager.keepWakeupEnabled) {
            AppUtils.acquireWakeLock();
        }

        Intent intent = new Intent(this, TravianService.class);
        intent.putExtra("Alarm", true);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the one pending intent that onDestroy
        // cancels.
        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The first alarm fires one interval from now, and ELAPSED_REALTIME_WAKEUP wakes the
        // device for each one.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + alarmIntervalMs, alarmIntervalMs,
                alarmIntent);
        ViewUpdateDispatcher.startDispatcher();
        listenForUrlUpdates();
        super.onCreate();
        AppUtils.logMessage(null, "TravianService - onCreate");
    }

    /**
     * Each change to the "url" node becomes the notification text; cancellation is ignored.
     */
    private void listenForUrlUpdates() {
        FirebaseDatabase.getInstance().getReference("url").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String url = dataSnapshot.getValue(String.class);
                notifier.showNotification(101, getResources().getString(R.string.app_name), url, R.drawable.notify, 2);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    @Override
    public void onDestroy() {
        ViewUpdateDispatcher.stopDispatcher();
        // The exit flag is written before teardown, so a later alarm-started run reads exit=true
        // and calls stopSelf.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(exitExtraKey, true).apply();

        // Teardown runs in order: save the settings, release the wake lock, cancel the alarm, save
        // the accounts, log out the active account, then have the application finish its
        // registered activities. A failure while saving the settings is logged and does not stop
        // the rest.
        if (!stopping) {
            stopping = true;
            // save the settings
            try {
                botManager.settings.save();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            AppUtils.releaseWakeLock();
            if (alarmManager != null)
                alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            botManager.saveAccounts();
            botManager.accountMgr.logoutActive();
            stopping = false;

            ((SampleApplication)this.getApplication()).onTerminate();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is used only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service, and nothing is handled
        // in that case.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        // Finds the account by "id" (0 when the extra is missing). If the account, its info or its
        // command queue is missing, nothing is dispatched, but firstRun is still cleared.
        if (intent.hasExtra("html")) {
            int id = intent.getIntExtra("id", 0);
            Account account = botManager.findAccount(id);
            if (account != null && account.accountInfo != null && account.accountInfo.commandQueue != null) {
                String currentURL = intent.getStringExtra("url");
                // This special url value carries no page: it cancels every queued command, stops
                // the account, logs the memory-limit message and logs out.
                if ("remove_all_command".equals(currentURL)) {
                    account.accountInfo.commandQueue.cancelAll();
                    account.accountInfo.running = false;
                    account.accountInfo.addLog(getString(R.string.memory_limit));
                    account.accountInfo.logout(true);

                } else {
                    try {
                        String html = intent.getStringExtra("html");
                        // The sender puts a CRC32 of the HTML bytes in "crc". On a mismatch a
                        // toast and a log entry name the agent and the page is dropped. getBytes
                        // uses the default charset, so the sender must hash the same encoding.
                        CRC32 crc = new CRC32(); // 校验
                        crc.update(html.getBytes());
                        if (crc.getValue() != intent.getLongExtra("crc", 0)) {
                            String msg = String.format(AppContext.getContext().getResources().getText(R.string.Agent_Verify_Prompt).toString(), account.accountInfo.getAgentName());
                            ToastUtil.show(msg);
                            account.accountInfo.addLog(msg);
                            return super.onStartCommand(intent, flags, startId);
                        }
                        String result = HtmlCompressor.compress(html);
                        // A script result can come before a "<TB>" marker. For example,
                        // "42<TB><html>" sends "42" as "javascript_result" and then "<TB><html>",
                        // marker included, under currentURL.
                        if (result.contains("<TB>")) {
                            int index = result.indexOf("<TB>");
                            String javascript_result = result.substring(0, index);
                            account.accountInfo.commandQueue.dispatchPageResult("javascript_result", javascript_result);
                            String page = result.substring(index);
                            account.accountInfo.commandQueue.dispatchPageResult(currentURL, page);
                        } else {
                            account.accountInfo.commandQueue.dispatchPageResult(currentURL, result);
                        }
                    } catch (IOException e) {
                        AppUtils.logException(e);
                    }
                }
            }

            firstRun = false;
        }
        if (intent.hasExtra("Alarm")) {
            AppUtils.logMessage(null, "Receive alarm");
            boolean exit;
            // Defaults to true, so when the flag was never written an alarm tick stops the
            // service.
            exit = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(exitExtraKey, true);
            if (!exit) {
                AccountController activeAccount = AppManager.getCurrentController();
                // Opens AccountManagerActivity on the first tick, or when the current controller's
                // account is working and has no refresh timer, unless an AccountManagerActivity is
                // already registered. Before opening it, every activity except WebViewActivity
                // ones is finished. FLAG_ACTIVITY_NEW_TASK is required when a service starts an
                // activity.
                if (firstRun || ((activeAccount != null) && activeAccount.account.bWork && activeAccount.refreshTimer == null)) {
                    SampleApplication application = (SampleApplication) getApplication();
                    boolean hasManager = application.hasActivityMatching(AccountManagerActivity.class.getName());
                    if (!hasManager) {
                        application.finishActivitiesNotMatching(WebViewActivity.class.getName());
                        Intent i = new Intent(this, AccountManagerActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            } else {
                stopSelf();
            }

            firstRun = false;
            // Runs on every alarm tick, including the one that has just called stopSelf.
            botManager.accountMgr.updateMapData();
        } else {
            // Any start without "Alarm", "html" intents included, marks the service as wanted by
            // clearing the exit flag.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(exitExtraKey, false).apply();
        }

        // Reopens the class of the most recently added activity, or AccountManagerActivity when
        // none is registered; SINGLE_TOP reuses that activity if it is already on top.
        if (intent.hasExtra("Restore")) {
            Activity activity = ((SampleApplication) getApplication()).getTopActivity();
            Intent i;
            if (activity != null) {
                i = new Intent(this, activity.getClass());
            } else {
                i = new Intent(this, AccountManagerActivity.class);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        // Reads keepWakeupEnabled again so that a settings change takes effect without restarting
        // the service.
        if (intent.hasExtra("keepWakeUp")) {
            if (botManager.keepWakeupEnabled) {
                AppUtils.acquireWakeLock();
            } else {
                AppUtils.releaseWakeLock();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
