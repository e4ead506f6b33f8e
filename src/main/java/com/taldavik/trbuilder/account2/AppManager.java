/*
 * Holds app-wide state in a lazily created singleton: shared text keys and values, troop data,
 * string resources, network status, an alert sound and the account list. The constructor loads the
 * alert sound, reads the keep-awake preference, and then loads texts, troop data and saved
 * accounts, in that order. Accounts are stored as JSON in account.txt, and their server strings
 * are normalized both after loading and before saving.
 */
package com.taldavik.trbuilder.account2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taldavik.common.AppContext;
import com.taldavik.data.AssetReader;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.building.StringResources;
import com.taldavik.trbuilder.data.JsonTroopDatas;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.datahandler.AccountMgr;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.util.NetworkMonitor;
import com.taldavik.wxlib.FileLogger;
import com.taldavik.wxlib.SoundPlayer;

import java.util.HashMap;
import java.util.Map;

public class AppManager {
    public static boolean expired = false;

    public Map<String, String> texts;
    public JsonTroopDatas troopData = new JsonTroopDatas();
    public AccountMgr accountMgr = new AccountMgr();
    public StringResources cache = new StringResources(AppContext.getContext());
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile AppManager instance;
    private AssetReader assets;
    public NetworkMonitor settings = new NetworkMonitor(AppContext.getContext());

    public SoundPlayer soundPlayer = new SoundPlayer(AppContext.getContext());
    private AppManager() {

        soundPlayer.load(R.raw.alert);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        // Defaults to true when the preference has never been set.
        keepWakeupEnabled = preferences.getBoolean("key_keep_wakeup",true);
        assets = new AssetReader();
        texts = new HashMap<>();

        loadTexts();
        loadTroopData();
        loadAccounts();
    }

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    public boolean isReady() {
        return settings.isConnected() ;
    }

    /**
     * Normalizing before writing keeps server strings in account.txt in the same form loadAccounts
     * produces; any failure is logged, not thrown.
     */
    public void saveAccounts(){
        normalizeServers();
        try {
            AppUtils.saveLog("account.txt", AppUtils.createGson().toJson(this.accountMgr));
       }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * An empty file keeps the default AccountMgr; on a JsonSyntaxException, or an
     * IllegalStateException from parsing or initAccountInfos, the raw text goes to the Crashlytics
     * log.
     */
    public void loadAccounts(){
        FileLogger logger = new FileLogger(AppContext.getContext());
        String json = logger.readFile("account.txt");
        if(json.length()==0){

        }else {
            Gson gson = AppUtils.createGson();
            try{
                this.accountMgr= gson.fromJson(json, AccountMgr.class);
                this.accountMgr.initAccountInfos();
            }catch(IllegalStateException e){
                Crashlytics.log(json);
            }catch (JsonSyntaxException e){
                Crashlytics.log(json);
            }

        }
        normalizeServers();
    }

    /**
     * Trims, lowercases and removes spaces; when the value contains "/", it becomes the last
     * "/"-separated segment that contains the fixed keyword, so the host segment of a pasted URL
     * is kept.
     */
    private void normalizeServers(){
        for(Account account: accountMgr.accounts){
            account.server = account.server.trim().toLowerCase();
            if(account.server.contains("/")){
                String[] parts = account.server.split("/");
                for(String part: parts){
                    if(part.contains("travian")) {
                        account.server = part;
                    }
                }
            }
            account.server = account.server.replace(" ","");
        }
    }


    public static AccountController getCurrentController() {
        return getInstance().accountMgr.getCurrentController();
    }

    /**
     * Linear search that returns the first account with a matching id, or null.
     */
    public Account findAccount(int id){
        for(Account account: accountMgr.accounts){
            if(account.id == id ){
                return account;
            }
        }
        return null;
    }

    /**
     * Troop data keeps its default empty instance when the asset cannot be read.
     */
    private void loadTroopData(){
        String raw = assets.readTroopJson();
        if(raw!=null) {
            this.troopData = AppUtils.createGson().fromJson(raw, JsonTroopDatas.class);
        }
    }

    /**
     * Parses "//key//value//" pairs where one value's closing "//" also opens the next key, so
     * "//a//1//b//2//" yields a→1 and b→2; CRLF is stripped from keys only, and parsing stops at
     * the first missing delimiter.
     */
    private void loadTexts(){
        String raw = assets.readT01();
        int begin = 0;
        int end = 0;
        while(true){
            begin = raw.indexOf("//", end);
            end = raw.indexOf("//", begin + 2);
            int split = raw.indexOf("//", end+2);
            if(begin != -1 && end != -1 && split != -1){
                String key = raw.substring(begin+2, end).replace("\r\n","");
                String val = raw.substring(end+2, split);
                texts.put(key, val);
                end = split;
            }else{
                break;
            }
        }
    }



    public boolean keepWakeupEnabled;
}
