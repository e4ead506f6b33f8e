/*
 * Keeps accounts and a parallel list of controllers aligned index for index; the controllers are
 * transient, so initAccountInfos rebuilds them, while addAccount and removeAccount keep the
 * pairing on each change. pickAgent returns an installed agent app not held by a working account.
 * updateMapData reconciles per-server download records with the accounts and starts at most one
 * download thread.
 */
package com.taldavik.trbuilder.datahandler;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.taldavik.common.AppContext;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.map.MapDownloadThread;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountMgr {
    /**
     * Copy-on-write, so a loop over it sees a fixed snapshot even if another thread changes it;
     * its order must match accountInfos.
     */
    public CopyOnWriteArrayList<Account> accounts = new CopyOnWriteArrayList<>();

    private ArrayList<MapUpdateInfo> mapUpdateInfos = new ArrayList<>();

    private transient ArrayList<AccountController> accountInfos = null;

    public transient List<Agent> agents = null;
    public int curAccountIndex = 0;

    private transient MapDownloadThread mapDownloadThread = null;

    public AccountMgr() {
        agents = new ArrayList<>();
        accountInfos = new ArrayList<>();
    }

    /**
     * Drops the old controllers without logging them out and builds a new one per account, linking
     * both ways through controller.account and account.accountInfo.
     */
    public void initAccountInfos() {
        accountInfos.clear();
        for (int i = 0; i < accounts.size(); i++) {
            AccountController controller = new AccountController();
            controller.account = accounts.get(i);
            accounts.get(i).accountInfo = controller;
            accountInfos.add(controller);
        }
    }

    /**
     * Logs out first, then removes at the same index from both lists to keep them aligned;
     * curAccountIndex is left as is, and getCurrentController only resets it once it runs past the
     * end.
     */
    public void removeAccount(int index) {
        accountInfos.get(index).logout(false);
        accounts.remove(index);
        accountInfos.remove(index);
    }

    public void addAccount(Account account) {
        accounts.add(account);
        AccountController controller = new AccountController();
        controller.account = account;
        account.accountInfo = controller;
        accountInfos.add(controller);
    }

    public int getAccountCount() {
        return accounts.size();
    }

    public Account getAccount(int index) {
        return accounts.get(index);
    }

    /**
     * Only controllers whose account has bWork set are logged out; the accounts are saved
     * afterwards either way.
     */
    public void logoutActive() {
        for(AccountController controller : accountInfos) {
            if(controller.account.bWork)
                controller.logout(false);
        }
        AppManager.getInstance().saveAccounts();
    }

    /**
     * Adds an Agent for each installed package whose name contains key, passing the text after the
     * first key.length() characters to parseIntStrict as the id. User apps always qualify; system
     * apps only when they carry an update.
     */
    private void scanAgents(String key) {
        List<PackageInfo> packages = AppContext.getContext().getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (!packageInfo.packageName.contains(key))
                continue;
            int agentId = AppUtils.parseIntStrict(packageInfo.packageName.substring(key.length()));
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                agents.add(new Agent(agentId, packageInfo.packageName));
            } else {
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    agents.add(new Agent(agentId, packageInfo.packageName));
                }
            }

        }
    }

    /**
     * Returns null when there are no controllers; an index at or past the size is first reset to
     * 0.
     */
    public AccountController getCurrentController() {
        if (curAccountIndex >= accountInfos.size()) {
            curAccountIndex = 0;
        }

        return accountInfos.size() > 0 ? accountInfos.get(curAccountIndex) : null;
    }

    /**
     * Rebuilds agents with this app as id 0 followed by installed agent packages, removes from a
     * copy each agent whose id matches the agent of a controller with a working account, and
     * returns the first left, so this app wins when free; null means every agent is taken.
     */
    public Agent pickAgent()
    {
        agents.clear();
        agents.add(new Agent(0, AppContext.getContext().getPackageName()));
        scanAgents("com.taldavik.agents.agent");

        ArrayList<Agent> result = new ArrayList<>();
        result.addAll(agents);
        // Walking backwards keeps earlier indices valid after a removal; the break leaves only the
        // controller loop, so each agent is removed at most once.
        for(int i = result.size() - 1;i >= 0;i--)
        {
            for (AccountController controller : accountInfos)
                if(controller.agent != null)
                    if (controller.account.bWork && controller.agent.id == result.get(i).id) {
                        result.remove(i);
                        break;
                    }
        }

        if(result.size() > 0)
            return result.get(0);
        else
            return null;
    }

    public void updateMapData() {
        AppManager appManager = AppManager.getInstance();
        if (!appManager.settings.isMapDownloadEnabled())
            return;

        if(mapUpdateInfos == null)
            mapUpdateInfos = new ArrayList<>();

        // First pass, backwards so removal by index is safe: drops records whose server matches no
        // account and marks a record https when a matching account uses it; nothing here sets a
        // record back to http.
        for(int i = mapUpdateInfos.size() - 1;i >= 0;i--)
        {
            MapUpdateInfo updateInfo = mapUpdateInfos.get(i);
            boolean bFound = false;
            for(Account account : accounts)
            {
                if(account.server.equals(updateInfo.srv))
                {
                    if(account.isHttps)
                        updateInfo.setHttps(true);

                    bFound = true;
                    break;
                }
            }

            if(!bFound)
                mapUpdateInfos.remove(i);
        }

        // Second pass adds a record dated at the epoch for each server still lacking one, so it is
        // due at once; accounts sharing a server get a single record.
        for(Account account : accounts)
        {
            boolean bFound = false;
            for(MapUpdateInfo updateInfo : mapUpdateInfos)
            {
                if(account.server.equals(updateInfo.srv))
                {
                    bFound = true;
                    break;
                }
            }

            if(!bFound)
                mapUpdateInfos.add(new MapUpdateInfo(new Date(0), account.server));
        }

        long duration = 24 * 60 * 60 * 1000;    //24 hours
        if(appManager.settings.isReducedMapInterval()) {  //reduce downloading time
            duration = 12 * 60 * 60 * 1000; //12 hours
        }
        // Only one download thread runs at a time; the records are still reconciled before this
        // return.
        if(mapDownloadThread != null && mapDownloadThread.isAlive())
            return;

        long curTime = System.currentTimeMillis();
        // Starts a thread for the first due record in list order only. Example: with the 24-hour
        // interval of 86,400,000 ms, a new record dated 0 is already due.
        for(MapUpdateInfo updateInfo : mapUpdateInfos)
        {
            if(curTime - updateInfo.date.getTime() > duration) {
                mapDownloadThread = new MapDownloadThread(AppContext.getContext(), updateInfo);
                mapDownloadThread.start();
                break;
            }
        }
    }

    /**
     * Per-server download record; as a non-static inner class each instance also refers to its
     * AccountMgr.
     */
    public class MapUpdateInfo {
        public Date date;
        public final String srv;

        private boolean isHttps = false;
        public void setHttps(boolean isHttps) {this.isHttps = isHttps;}
        public boolean isHttps() {return isHttps;}
        MapUpdateInfo(Date date, String srv) {
            this.date = date;
            this.srv = srv;
        }
    }

    public class Agent {
        public final int id;
        public final String packageName;

        public Agent(int id, String packageName) {
            this.id = id;
            this.packageName = packageName;
        }

        /**
         * This app's own service class when the package is this app, otherwise the class name used
         * in agent packages.
         */
        public String getServiceClassName() {
            if (packageName.equals(AppContext.getContext().getPackageName()))
                return "com.taldavik.trbuilder.account.AccountService";
            else
                return "com.taldavik.agent.AccountService";
        }
    }
}
