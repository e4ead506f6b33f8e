/*
 * Tracks whether the device has WiFi or mobile data, and writes a log line to every account when
 * overall connectivity flips. The constructor reads the initial WiFi and mobile state, registers a
 * connectivity broadcast receiver on the given context and records the starting result. Each
 * broadcast recomputes the WiFi and mobile flags, shows a toast and calls updateAccounts, which
 * compares against the previous result. The receiver stays registered until unregister is called
 * on the same instance. The preference getters read the default shared preferences of that
 * context.
 */
package com.taldavik.trbuilder.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.taldavik.trbuilder.SampleApplication;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.Account;

public class NetworkMonitor{
    private Context context = null;
    /**
     * Set only in the constructor and never updated by broadcasts, so later WiFi toggles reach
     * isConnected and isWifiReady only through their fallback checks.
     */
    private boolean wifiEnabled = false;
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private TelephonyManager telephony;
    public NetworkMonitor(Context context) {
        this.context = context;
// Check WiFi state
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        switch(wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                wifiEnabled = false;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiEnabled = true;
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A zero IP address is treated as not connected.
                if (wifiInfo.getIpAddress() != 0) {
                    wifiConnected = true;
                }
                break;
            default:
                break;
        }

// Check Mobile network state
        telephony = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        mobileConnected = (telephony.getDataState() == TelephonyManager.DATA_CONNECTED);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(receiver, filter);
        // lastConnected is taken after the flags are filled, so the first broadcast logs to
        // accounts only if its result differs from this starting state.
        lastConnected = isConnected();
        }
    private boolean lastConnected;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        // 网络变化时，系统会发出 Connectivity_ACTION 广播，这边对广播进行监听
        // 当接收到广播时就做出对应的逻辑处理
        public void onReceive(Context context, Intent intent) {
        System.out.println("网络状态发生变化");
            int buildVersion = Build.VERSION.SDK_INT;
            // Before Lollipop, state is read per network type with getNetworkInfo; from Lollipop
            // on, the code walks getAllNetworks instead.
            if(buildVersion<Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A device without wifi or mobile radio has no info for it: not connected.
                boolean wifiOn = wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
                boolean mobileOn = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
                // The four branches cover every WiFi/mobile combination and set both flags each
                // time, so no stale value survives.
                if (wifiOn && mobileOn) {
                    Toast.makeText(context, "WIFI connected, Mobile connected",
                            Toast.LENGTH_SHORT).show();
                    wifiConnected = true;
                    mobileConnected = true;
                } else if (wifiOn && !mobileOn) {
                    Toast.makeText(context, "WIFI connected, Mobile disconnected",
                            Toast.LENGTH_SHORT).show();
                    wifiConnected = true;
                    mobileConnected = false;
                } else if (!wifiOn && mobileOn) {
                    Toast.makeText(context, "WIFI disconnected,Mobile connected",
                            Toast.LENGTH_SHORT).show();
                    wifiConnected = false;
                    mobileConnected = true;
                } else {
                    Toast.makeText(context, "WIFI disconnected, Mobile disconnected",
                            Toast.LENGTH_SHORT).show();
                    wifiConnected = false;
                    mobileConnected = false;
                }
            }else {
                System.out.println("API level 大于23");
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                //获取所有网络连接的信息
                Network[] networks = manager.getAllNetworks();
                //用于存放网络连接信息
                StringBuilder sb = new StringBuilder();
                //通过循环将网络信息逐个取出来
                wifiConnected=false;mobileConnected = false;
                // Both flags were cleared just above, so a network that has vanished since the
                // last broadcast reads as disconnected. Any connected WIFI or MOBILE entry sets
                // its flag again, and other types appear only in the toast text.
                for (int i = 0; i < networks.length; i++) {
                    //获取ConnectivityManager对象对应的NetworkInfo对象
                    NetworkInfo networkInfo = manager.getNetworkInfo(networks[i]);
                    if(networkInfo!=null) {
                        sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected());
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI&& networkInfo.isConnected()) {
                            wifiConnected = true;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE&& networkInfo.isConnected()) {
                            mobileConnected = true;
                        }
                    }
                }
                // With no network info at all, the toast reads "No connection.".
                if(TextUtils.isEmpty(sb.toString())){
                    sb.append("No connection.");
                }
                Toast.makeText(context,sb.toString(),
                        Toast.LENGTH_SHORT).show();
            }
            // Runs after the flags are refreshed, so isConnected reflects this broadcast.
            updateAccounts();

        }
    };

    public void unregister(){
        context.unregisterReceiver(receiver);
}
    public boolean isConnected(){

        // Mobile data alone counts, but WiFi counts only if it was also enabled at construction;
        // when neither holds, the active network's availability decides.
        boolean connected=mobileConnected || (wifiEnabled && wifiConnected);
        if(!connected){
            connected= isNetworkAvailable();
        }
        return connected;
    }
    public boolean isMapDownloadEnabled(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_map_download", false);
    }
    public boolean isReducedMapInterval(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_reduced_map_interval", false);
    }
    public void save(){
        PreferenceManager.getDefaultSharedPreferences(context).edit().commit();
    }
    public boolean isWifiReady(){
        // Falls back to asking WifiManager directly when the cached flags say no.
        boolean ready= wifiEnabled && wifiConnected;
        if(!ready){
            ready = isWifiOnline();
        }
        return ready;
    }

    public static boolean isWifiOnline() {
        WifiManager wifiManager = (WifiManager) SampleApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Null connection info counts as address 0, so the result is true only when WiFi is
        // enabled and has a nonzero address.
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ipAddress != 0;
    }
    public static boolean isNetworkAvailable() {
        Context context = SampleApplication.getInstance().getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports itself available; a missing
        // service or no active network gives false.
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            } else {
                // 判断当前网络是否可用
                if (networkInfo.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 网络状态改变时更新所有账号的在线状态
     */
    private void updateAccounts() {
        // Acts only when the result has changed since it was last recorded: going offline adds log
        // entry 9 to every account, and coming back adds entry 10.
        if(this.lastConnected!=isConnected()){
        AppManager appManager = AppManager.getInstance();
        for (Account account : appManager.accountMgr.accounts) {
            if (!isConnected()) {
                account.accountInfo.addLog(account.accountInfo.getStrings().logs[9]);
            } else {
                account.accountInfo.addLog(account.accountInfo.getStrings().logs[10]);
            }
        }
    }
        // Recorded after the loop, so the next broadcast compares against this result.
        lastConnected = isConnected();
    }
}
