/*
 * Static helpers shared across the app: random delays, strict and lenient integer parsing,
 * duration parsing, image and log file access, a process-wide wake lock, Gson setup and attack
 * alerts. On the alert path, notifyAttack picks vibration, sound or both from the account's alert
 * setting and opens a prompt activity, and stopAlert ends the looping vibration and the sound. The
 * wake lock lives in one static field, so acquireWakeLock and releaseWakeLock work as a single
 * on/off pair, not a count per caller.
 */
package com.taldavik.trbuilder.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.bugly.beta.Beta;
import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.AttackAlertPromptActivity;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.data.UtilDateSerializer;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.wxlib.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public final class AppUtils {

    /**
     * Returns a value from min up to but not including max, truncated toward zero: randomInt(1000,
     * 2000) yields 1000..1999, and equal bounds always return min.
     */
    public static int randomInt(int minDelayMS, int maxDelayMS) {
        return (int) (Math.random() * (maxDelayMS - minDelayMS) + minDelayMS);
    }

    public static double randomDouble(double min, double max) {
        return (Math.random() * (max - min) + min);
    }

    /**
     * Trims before parsing, and rethrows any failure, including a null argument, as
     * NumberFormatException carrying the raw input, so callers handle a single exception type.
     */
    public static int parseIntStrict(String s) {

        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            throw new NumberFormatException("parseInt(" + s + ");");

        }
    }

    /**
     * Null, blank or non-numeric input yields fallback, e.g. parseIntOr(" 12x", 0) returns 0,
     * after printing the stack trace.
     */
    public static int parseIntOr(String s, int fallback) {
        try {
            s = s.trim();
            return Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
            return fallback;
        }
    }

    public static int parseIntOrZero(String s) {
        // Only null or empty input returns 0; whitespace-only input such as " " goes on to
        // parseIntStrict and throws.
        if (s == null || s.length() == 0) {
            return 0;
        }
        return parseIntStrict(s);
    }

    public static Bitmap loadImage(String imgName) {
        // Images are looked up in an images folder under the app's private files directory; a
        // missing file yields null rather than an exception.
        String path = AppContext.getContext().getFilesDir() + File.separator + "images/" + imgName;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead = 0;
            // The file is copied into memory in 50 KB chunks. If a read fails midway, the bytes
            // read so far are still decoded, and BitmapFactory returns null when they do not form
            // an image.
            byte[] buffer = new byte[1024 * 50];
            try (FileInputStream in = new FileInputStream(file)) {
                bytesRead = in.read(buffer);
                while (bytesRead != -1) {
                    baos.write(buffer, 0, bytesRead);
                    bytesRead = in.read(buffer);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] bytes = baos.toByteArray();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    public static void saveLog(String filename, String content) {
        Context context = AppContext.getContext();
        FileLogger log = new FileLogger(context);
        log.createFile(filename);
        log.write(filename, content);
    }

    public static String readLog(String filename) {
        Context context = AppContext.getContext();
        FileLogger log = new FileLogger(context);
        return log.readFile(filename);
    }

    public static void acquireWakeLock() {
        // Only the first call creates and acquires the lock; later calls while the field is set do
        // nothing, so one release ends it however many acquires came before.
        if (wakeLock == null) {
            logMessage(null, "acquireWakeLock");
            PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; it is
            // acquired without a timeout, so it stays held until releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "tbot:" + "PostLocationService");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    public static void releaseWakeLock() {
        // Releasing also nulls the field, which is what lets the next acquireWakeLock create and
        // acquire a new lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            logMessage(null, "releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new UtilDateSerializer());
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return builder.create();
    }

    public static void logException(Exception e) {
        e.printStackTrace();
        // Each stack frame is passed to logMessage as its own "error:" line, after the whole trace
        // has been printed to standard error.
        for (int i = 0; i < e.getStackTrace().length; i++) {
            logMessage(null, "error:" + e.getStackTrace()[i].toString());
        }
    }

    public static void logMessage(AccountController account, String message) {
    }

    public static long parseDuration(String duration) {
        // Expects "H:M:S", so "01:30:15" gives 3600 + 1800 + 15 = 5415 seconds.
        if (TextUtils.isEmpty(duration)) {
            return 0;
        } else {
            StringTokenizer tokens = new StringTokenizer(duration, ":");
            long totalSeconds = 0;
            // A missing or bad field stops parsing but keeps what was already summed: for "2:05",
            // the third nextToken throws and 7200 + 300 = 7500 is returned.
            try {

                totalSeconds += (AppUtils.parseIntStrict(tokens.nextToken()) * 60 * 60);
                totalSeconds += Long.parseLong(tokens.nextToken()) * 60;
                totalSeconds += Long.parseLong(tokens.nextToken());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return totalSeconds;
        }
    }

    public static void setDialogShowing(DialogInterface dialog, boolean shown) {
        try {
            // Writes the private mShowing field declared on the dialog's direct superclass, so
            // this works only when that superclass declares it; otherwise the reflection error is
            // logged and the dialog is left unchanged.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, shown);
        } catch (Exception exception) {
            logException(exception);
        }
    }

    public static ArrayList<String> listFileNamesBySuffix(final String endString) {
        Context context = AppContext.getContext();
        FileLogger log = new FileLogger(context);
        File dir = new File(log.getDirPath());
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(endString);
            }
        });
        ArrayList<String> names = new ArrayList<String>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Cuts the suffix plus one more character from each name, so a suffix given
                // without its dot, e.g. "log" for "a.log", yields "a".
                names.add(files[i].getName().substring(0, files[i].getName().length() - endString.length() - 1));
            }
        }
        return names;
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logException(e);
        }
        return value;
    }

    public static String formatLevelRange(int experience) {
        // The level stays 100 when no bracket matches, that is, when experience is at or above
        // thresholds[100] or below thresholds[0].
        int level = 100;
        for (int i = 0; i < 100; i++) {
            if (experience < ItemTables.experienceThresholds[i + 1] && experience >= ItemTables.experienceThresholds[i]) {
                level = i;
                break;
            }
        }
        // The range is the next level's threshold: experience in [t[5], t[6]) prints as
        // "exp(5)/t[6]", and level 100 shows thresholds[100], so the table needs at least 101
        // entries.
        int range;
        if (level < 100) {
            range = ItemTables.experienceThresholds[level + 1];
        } else {
            range = ItemTables.experienceThresholds[100];
        }
        return String.format(Locale.ENGLISH, "%d(%d)/%d", experience, level, range);
    }

    static Object lock = new Object();
    private static PowerManager pm = null;
    /**
     * The single wake lock shared by acquireWakeLock and releaseWakeLock; it is null before the
     * first acquire and after each release.
     */
    private static PowerManager.WakeLock wakeLock = null;

    public static void notifyAttack(AccountController account, VillageData village) {

        Context context = AppContext.getContext();
        AppManager appManager = AppManager.getInstance();

        // The account's alert setting is matched by position against the cached choices: entry 0
        // vibrates, entry 1 plays the sound, entry 2 does both, and any other value stays silent.
        if (account.getAccountData().attack_alert_value.equals(appManager.cache.attackAlertValues[0])) {
            vibrateAlert();
        } else if (account.getAccountData().attack_alert_value.equals(appManager.cache.attackAlertValues[1])) {
            playAlertSound();
        } else if (account.getAccountData().attack_alert_value.equals(appManager.cache.attackAlertValues[2])) {
            vibrateAlert();
            playAlertSound();
        }

        // The prompt opens for every value except entry 3, including values that match no entry.
        // NEW_TASK lets it start from a Context that is not an Activity, and SINGLE_TOP reuses an
        // instance already on top.
        if (!account.getAccountData().attack_alert_value.equals(appManager.cache.attackAlertValues[3])) {
            Intent intent = new Intent(context, AttackAlertPromptActivity.class);
            intent.putExtra("AccountName", account.account.name);
            intent.putExtra("AccountServer", account.account.server);
            intent.putExtra("VillageName", village.name);
            intent.putExtra("AttackNumber", village.attackInfo.attacktimes);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }

    }

    /**
     * Counterpart to notifyAttack: stops the alert sound and cancels the repeating vibration,
     * which otherwise does not end on its own.
     */
    public static void stopAlert() {
        AppManager appManager = AppManager.getInstance();
        appManager.soundPlayer.stop(R.raw.alert);
        Context context = AppContext.getContext();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    private static void playAlertSound() {
        AppManager appManager = AppManager.getInstance();
        appManager.soundPlayer.play(R.raw.alert);
    }

    private static void vibrateAlert() {
        Context context = AppContext.getContext();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern alternates wait and vibrate (off 1000 ms, on 500 ms, off 1000 ms, on 500
        // ms), and repeat index 0 loops it until stopAlert cancels it.
        long[] pattern = {1000, 500, 1000, 500};
        vibrator.vibrate(pattern, 0);
    }

    public static String formatDateTime(Date date) {
        return DateFormat.getDateTimeInstance().format(date);
    }

    public static void localizeBetaStrings(Context context) {
        // Don't set strings if locale is Chinese:
        Locale locale = context.getResources().getConfiguration().locale;
        // Any language code ending in "zh" keeps the upgrade library's built-in Chinese texts;
        // every other locale gets the English strings below, written to static fields that apply
        // to the whole process.
        if (locale.getLanguage().endsWith("zh")) {
            return;
        }

        // Else set strings to English strings:

        Beta.strToastYourAreTheLatestVersion = "you are the latest version";
        Beta.strToastCheckUpgradeError = "check that the new version is failed, please try again later";
        Beta.strToastCheckingUpgrade = "being checked, please wait...";
        Beta.strNotificationDownloading = "being downloaded";
        Beta.strNotificationClickToView = "click to view";
        Beta.strNotificationClickToInstall = "click to install";
        Beta.strNotificationClickToRetry = "click to retry";
        Beta.strNotificationClickToContinue = "continue download";
        Beta.strNotificationDownloadSucc = "download completed";
        Beta.strNotificationDownloadError = "download failed";
        Beta.strNotificationHaveNewVersion = "a new version";
        Beta.strNetworkTipsMessage = "you have switched to the mobile network, do you want to continue the current download? ";
        Beta.strNetworkTipsTitle = "network tips";
        Beta.strNetworkTipsConfirmBtn = "continue download";
        Beta.strNetworkTipsCancelBtn = "cancel";
        Beta.strUpgradeDialogVersionLabel = "version";
        Beta.strUpgradeDialogFileSizeLabel = "package size";
        Beta.strUpgradeDialogUpdateTimeLabel = "update time";
        Beta.strUpgradeDialogFeatureLabel = "update description";
        Beta.strUpgradeDialogUpgradeBtn = "immediate update";
        Beta.strUpgradeDialogInstallBtn = "install";
        Beta.strUpgradeDialogRetryBtn = "retry";
        Beta.strUpgradeDialogContinueBtn = "continue";
        Beta.strUpgradeDialogCancelBtn = "next time";
    }

}
