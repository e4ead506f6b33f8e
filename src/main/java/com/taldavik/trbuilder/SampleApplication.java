/*
 * Sets up the app when its process starts and keeps the list of open activities that
 * TravianService reads and trims. On startup it stores a static instance and configures AppContext
 * and DebugLog. Only in the main process does it then start TravianService, initialize Bugly, copy
 * the bundled "patch" assets and extract images.zip. The activity list keeps the most recently
 * added activity at index 0. onTerminate finishes every activity still in the list.
 */
package com.taldavik.trbuilder;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.tencent.bugly.Bugly;
import com.taldavik.common.AppContext;
import com.taldavik.common.log.DebugLog;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wxlib.HtmlCompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SampleApplication extends MultiDexApplication {
    private static SampleApplication instance;
    /**
     * addActivity inserts at index 0, so index 0 is always the most recently added activity and
     * getTopActivity returns it.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {

        super.onCreate();

        instance = this;
        AppContext.setContext(this);
        AppContext.setDebug(false);

        new DebugLog.LogConfigBuilder()
                .setLogSwitch(true)// 设置log总开关
                .setTag("Tbot")// 设置标签
                .setBorderSwitch(true)// 输出日志是否带边框开关
                .setStackDepth(2)// log堆栈深度
                .setConsoleSwitch(true)// 是否输出到控制台开关
                .setLogHeadSwitch(true); // 设置log头信息开关

        // The main process is the one whose name equals the package name, so secondary processes
        // of the app stop here and never start the service or copy files.
        if(!isMainProcess(this, android.os.Process.myPid())) return;
        // From Android O on, startForegroundService is needed here, and the service must then call
        // startForeground, which TravianService does in its onCreate.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            AppContext.getContext().startForegroundService(new Intent(this, TravianService.class));
        } else {
            startService(new Intent(this, TravianService.class));
        }

        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
        AppUtils.localizeBetaStrings(this);

        // Copies the whole "patch" asset tree into a "00-patch" folder at the root of external
        // storage; copyAssets only prints any failure.
        copyAssets(this, "patch",
                Environment.getExternalStorageDirectory().getPath() + "/" + "00-patch");
        // Extracts images.zip into files/images/; an IOException is printed and startup goes on.
        try {
            String directory = getFilesDir() + File.separator + "images/";
            HtmlCompressor.extract("images.zip", directory);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public static SampleApplication getInstance() {
        return instance;
    }

    /**
     * The loop walks backward so that removing an entry does not shift the entries still to visit.
     * The match is a substring test on the fully qualified class name, so passing a full class
     * name keeps that class and any class whose name contains it.
     */
    public void finishActivitiesNotMatching(String className) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.getClass().getName().contains(className)) {
                activity.finish();
                activities.remove(activity);
            }
        }
    }
    /**
     * Uses the same substring test as finishActivitiesNotMatching and returns false when the list
     * is empty.
     */
    public boolean hasActivityMatching(String className) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass().getName().contains(className))
                return true;
        }
        return false;
    }
    /**
     * Returns null when no activity is registered, otherwise the most recently added one.
     */
    public Activity getTopActivity() {
        if (activities.size() == 0)
            return null;
        return activities.get(0);
    }

    public void addActivity(Activity activity) {
        activities.add(0, activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Looks up this pid among the running app processes and compares that process name with the
     * package name, which is the default name of the main process.
     */
    private boolean isMainProcess(Context context, int pid){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        String mainProcessName = null;
        if(processInfoList!=null){
            for(ActivityManager.RunningAppProcessInfo info:processInfoList){
                if(info.pid==pid){
                    mainProcessName = info.processName;
                }
            }
        }
        return mainProcessName.equals(context.getPackageName());
    }
    /**
     * AssetManager.list returns the children of an asset directory, so a non-empty result is
     * treated as a directory: the target folder is created and each child is copied recursively.
     * An empty result is treated as a file and copied in 1024-byte chunks. For example, "patch"
     * containing "a.js" creates the target folder and copies "patch/a.js" to target/a.js. Any
     * exception ends that branch and is printed.
     */
    public static void copyAssets(Context context, String path, String target) {
        String[] names;
        try {
            names = context.getAssets().list(path);
            if (names.length > 0) {
                new File(target).mkdirs();
                for (String name : names) {
                    copyAssets(context, path + "/" + name, target + "/" + name);
                }
            } else {
                try (InputStream is = context.getAssets().open(path);
                     FileOutputStream fos = new FileOutputStream(new File(target))) {
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
