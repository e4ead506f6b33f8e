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
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle analytics_param = new Bundle();
        analytics_param.putString("class", activity.getClass().getName());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        analytics_param.putString("time", format.format(new Date()));
        mFirebaseAnalytics.logEvent("openActivity", analytics_param);
    }

    /**
     * 自定义报告用户行为------账号启动
     *
     * @param activity
     * @param account
     */
    public static void reportAccountStart(Context activity, AccountController account) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle analytics_param = new Bundle();
        analytics_param.putString("name", account.account.name);
        analytics_param.putString("server", account.account.server);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        analytics_param.putString("time", format.format(new Date()));
        analytics_param.putString("state", "start");
        mFirebaseAnalytics.logEvent("account", analytics_param);
        //通知代理服务
        Intent service = new Intent();
        service.setClassName(account.agent.packageName, account.agent.getServiceClassName());
        service.putExtras(analytics_param);
        service.putExtra("accountState", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppContext.getContext().startForegroundService(service);
        } else {
            AppContext.getContext().startService(service);
        }
    }

    /**
     * 自定义报告用户行为------账号工作中
     *
     * @param activity
     * @param account
     */
    public static void reportAccountWork(Context activity, AccountController account) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle analytics_param = new Bundle();
        analytics_param.putString("name", account.account.name);
        analytics_param.putString("server", account.account.server);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        analytics_param.putString("time", format.format(new Date()));
        analytics_param.putString("state", "work");
        mFirebaseAnalytics.logEvent("account", analytics_param);
        //通知代理服务
        Intent service = new Intent();
        service.setClassName(account.agent.packageName, account.agent.getServiceClassName());
        service.putExtras(analytics_param);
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
     * @param activity
     * @param account
     * @param rest
     */
    public static void reportAccountStop(Context activity, AccountController account, boolean rest) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle analytics_param = new Bundle();
        analytics_param.putString("name", account.account.name);
        analytics_param.putString("server", account.account.server);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        analytics_param.putString("time", format.format(new Date()));
        analytics_param.putString("state", rest ? "rest" : "logout");
        mFirebaseAnalytics.logEvent("account", analytics_param);
        //通知代理服务
        try {
            Intent service = new Intent();
            service.setClassName(account.agent.packageName, account.agent.getServiceClassName());
            service.putExtras(analytics_param);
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
