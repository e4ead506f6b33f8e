package com.taldavik.trbuilder.account;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.CookieManager;

import com.taldavik.data.AppConfig;
import com.taldavik.data.webview.TravianWebView;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.extension.NotificationHelper;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wxlib.MemoryUtil;

import java.io.File;

/**
 * Foreground service that owns the shared web view in AppConfig and acts on command intents. It
 * cannot be bound.
 */
public class AccountService extends Service {
    private AppConfig config;
    private NotificationHelper notifier = null;
    private int commandCount = 0;
    /**
     * Compared with the result of MemoryUtil.getProcessMemory. The default is 50,000,000, replaced
     * by the "memory_limitation" extra.
     */
    private long memoryLimit = 50000000;
    private boolean webViewStarted = false;
    public AccountService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        config = AppConfig.getInstance();
        // The notification is built before startForeground, because startForeground reads
        // notifier.notification. Both use id 100, so later state updates replace this
        // notification.
        notifier = new NotificationHelper(this);
        notifier.showNotification(100, "AgentIn", "", R.drawable.ic_agent, 2);
        startForeground(100,notifier.notification);
    }


    /**
     * Runs on the first start command, not in onCreate. The flag is set first so this happens once
     * per service instance.
     */
    private void initWebView(){
        webViewStarted = true;
        config.webView = new TravianWebView(this);
        // Starts from a blank page with a fixed 100x100 layout, before any URL from "LoadUrl" is
        // loaded.
        config.webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        config.webView.layout(0, 0, 100, 100);
        AppUtils.logMessage(null, "service onCreate " + this);
    }

    @Override
    public void onDestroy() {
        // webView stays null if no start command ever arrived. Loading is stopped and the page
        // blanked before destroy, and the reference is dropped last.
        if (config.webView != null) {
            config.webView.stopLoading();
            config.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            config.webView.getSettings().setJavaScriptEnabled(false);
            config.webView.clearCache(true);
            config.webView.clearHistory();
            config.webView.clearView();
            config.webView.removeAllViews();
            config.webView.destroy();
            config.webView = null;
        }
        // Passing the current time removes, recursively, every cache file last modified before
        // now.
        deleteOldFiles(getCacheDir(), System.currentTimeMillis());
        deleteDatabase("webview.db");

        CookieManager cookieMgr = CookieManager.getInstance();
        cookieMgr.removeAllCookie();
        AppUtils. logMessage(null, "service onDestroy " + this);
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( !webViewStarted){
            initWebView();
        }
        AppUtils. logMessage(null, "service onStartCommand " + this);
        // A null intent carries no command, for example when Android restarts a sticky service.
        // Only the web view setup has run at this point.
        if( intent == null){
            AppUtils. logMessage(null, "service onStartCommand: no command");
            return super.onStartCommand(null, flags, startId);
        }


        // Each extra is checked on its own, so one intent can carry several commands. They run in
        // this order, with "stop" handled before "rest".
        if(intent.hasExtra("accountState")) {
            Bundle bundle = intent.getExtras();
            String accountName = bundle.getString("name");
            String server =  bundle.getString("server");
            String state = bundle.getString("state");
            notifier.showNotification(100, "AgentIn   "+server, accountName+ "   "+ state, R.drawable.ic_agent, 2);
        }

        if(intent.hasExtra("id")) {
            config.userId = intent.getIntExtra("id", -1);
            config.server = intent.getStringExtra("server");
            config.accountName = intent.getStringExtra("name");
            AppUtils. logMessage(null, "service onStartCommand: accountId = " + config.userId);
        }
        if(intent.hasExtra("packageName")) {
            config.packageName = intent.getStringExtra("packageName");
            AppUtils. logMessage(null, "service onStartCommand: hostPackageName = " + config.packageName);
        }

        if(intent.hasExtra("LoadUrl")) {
            String url = intent.getStringExtra("LoadUrl");
            config.webView.loadUrl(url);
        }

        if(intent.hasExtra("memory_limitation")) {
            // The extra is read as an int, so the limit must fit in an int. The default here is
            // also 50,000,000.
            memoryLimit = intent.getIntExtra("memory_limitation", 50 * 1000 * 1000);
        }

        // stopSelf does not end this call. The rest of the method, including the counter below,
        // still runs.
        if(intent.hasExtra("stop")) {
            config.webView.reset();
            stopSelf();
        }
        if(intent.hasExtra("rest")) {
            config.webView.reset();
        }

        // Every 21 commands, hand over to the host service and stop when memory use is above the limit
        commandCount++;
        // Example: the 21st command takes the count to 21, memory is checked, and the count resets
        // to 0 whether or not the service stops.
        if(commandCount > 20) {
            int currentMemory = MemoryUtil.getProcessMemory(this, "com.taldavik.agent_internal");
            AppUtils. logMessage(null, "AccountService current memory is " + currentMemory + " limit:" + memoryLimit);
            if (currentMemory > memoryLimit) {
                // Passes "remove_all_command" in both "url" and "html", with the account identity,
                // to the TravianService in this package, then stops this service.
                Intent hostIntent = new Intent();
                hostIntent.setClassName(getPackageName(),
                        getPackageName() + ".TravianService");
                hostIntent.putExtra("url", "remove_all_command");
                hostIntent.putExtra("html", "remove_all_command");
                hostIntent.putExtra("server", config.server);
                hostIntent.putExtra("name", config.accountName);
                hostIntent.putExtra("id", config.userId);
                startService(hostIntent);
                stopSelf();
            }
            commandCount = 0;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Recursively deletes files older than the given time; returns the number deleted
    private int deleteOldFiles(File dir, long lastModifyingTime) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {

            try {
                for (File child:dir.listFiles()) {

                    // A directory is emptied before its own age check, because File.delete fails
                    // on a directory that still holds files.
                    if (child.isDirectory()) {
                        deletedFiles += deleteOldFiles(child, lastModifyingTime);
                    }
                    if(child.lastModified() < lastModifyingTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch(Exception e) {
                // An exception ends the scan of this directory, and files already deleted are
                // still counted.
                AppUtils. logException(e);
            }
        }
        return deletedFiles;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so commands arrive only through start intents.
        return null;
    }

}
