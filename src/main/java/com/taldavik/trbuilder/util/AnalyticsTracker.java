/*
 * Sends usage events to Firebase Analytics and forwards account lifecycle events to a separate
 * agent service. Each account method builds a Bundle with name, server, a local timestamp and a
 * state string, and logs it as an "account" event. It then sends that same Bundle as extras of an
 * explicit Intent to the service named by the account's agent, flagged with accountState true.
 * Callers must pass an AccountController whose account and agent are set, since both are
 * dereferenced before anything is sent.
 */
package com.taldavik.trbuilder.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldavik.common.AppContext;
import com.taldavik.trbuilder.account2.AccountController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalyticsTracker {
    /**
     * 自定义报告用户行为,可以在Firebase上查看
     *
     * @param activity
     */
    public static void reportOpenActivity(Context activity) {
        // The event records the concrete runtime class of the passed context, so an Activity
        // subclass reports its own name, plus the time it was reported.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        Bundle params = new Bundle();
        params.putString("class", activity.getClass().getName());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        params.putString("time", format.format(new Date()));
        analytics.logEvent("openActivity", params);
    }

    /**
     * 自定义报告用户行为------账号启动
     *
     * @param context
     * @param account
     */
    public static void reportAccountStart(Context context, AccountController account) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("name", account.account.name);
        params.putString("server", account.account.server);
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
        // threads; the time uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        params.putString("time", format.format(new Date()));
        params.putString("state", "start");
        analytics.logEvent("account", params);
        //通知代理服务
        Intent service = new Intent();
        // The Intent is explicit: the agent supplies both the package and the service class name,
        // and the analytics Bundle is copied in as extras alongside accountState.
        service.setClassName(account.agent.packageName, account.agent.getServiceClassName());
        service.putExtras(params);
        service.putExtra("accountState", true);
        // From Android O on, background apps must use startForegroundService, and the started
        // service is then expected to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppContext.getContext().startForegroundService(service);
        } else {
            AppContext.getContext().startService(service);
        }
    }

    /**
     * 自定义报告用户行为------账号工作中
     *
     * @param context
     * @param account
     */
    public static void reportAccountWork(Context context, AccountController account) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("name", account.account.name);
        params.putString("server", account.account.server);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        params.putString("time", format.format(new Date()));
        params.putString("state", "work");
        analytics.logEvent("account", params);
        //通知代理服务
        Intent service = new Intent();
        service.setClassName(account.agent.packageName, account.agent.getServiceClassName());
        service.putExtras(params);
        service.putExtra("accountState", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppContext.getContext().startForegroundService(service);
        } else {
            AppContext.getContext().startService(service);
        }
    }

    /**
     * 自定义报告用户行为------账号停止与休息
     *
     * @param context
     * @param account
     * @param rest
     */
    public static void reportAccountStop(Context context, AccountController account, boolean rest) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("name", account.account.name);
        params.putString("server", account.account.server);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        params.putString("time", format.format(new Date()));
        // The rest flag separates a pause from a full logout, so the agent receives state "rest"
        // or "logout".
        params.putString("state", rest ? "rest" : "logout");
        analytics.logEvent("account", params);
        //通知代理服务
        try {
            Intent service = new Intent();
            service.setClassName(account.agent.packageName, account.agent.getServiceClassName());
            service.putExtras(params);
            service.putExtra("accountState", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppContext.getContext().startForegroundService(service);
            } else {
                AppContext.getContext().startService(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
