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
    public CopyOnWriteArrayList<Account> accounts = new CopyOnWriteArrayList<>();

    private ArrayList<MapUpdateInfo> mapUpdateInfos = new ArrayList<>();

    private transient ArrayList<AccountController> accountInfos = null;

    public transient List<Agent> agents = null;
    public int curAccountIndex = 0;

    private transient MapDownloadThread getDataThread = null;

    public AccountMgr() {
        agents = new ArrayList<>();
        accountInfos = new ArrayList<>();
    }

    public void initAccountInfos() {
        accountInfos.clear();
        for (int i = 0; i < accounts.size(); i++) {
            AccountController tmp = new AccountController();
            tmp.account = accounts.get(i);
            accounts.get(i).accountInfo = tmp;
            accountInfos.add(tmp);
        }
    }

    public void removeAccount(int index) {
        accountInfos.get(index).logout(false);
        accounts.remove(index);
        accountInfos.remove(index);
    }

    public void addAccount(Account account) {
        accounts.add(account);
        AccountController tmp = new AccountController();
        tmp.account = account;
        account.accountInfo = tmp;
        accountInfos.add(tmp);
    }

    public int getAccountCount() {
        return accounts.size();
    }

    public Account getAccount(int index) {
        return accounts.get(index);
    }

    public void logoutActive() {
        for(AccountController controller : accountInfos) {
            if(controller.account.bWork)
                controller.logout(false);
        }
        AppManager.getInstance().saveAccounts();
    }

    private void scanAgents(String key) {
        List<PackageInfo> pkgs = AppContext.getContext().getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < pkgs.size(); i++) {
            PackageInfo ri = pkgs.get(i);
            if (!ri.packageName.contains(key))
                continue;
            int aid = AppUtils.parseIntStrict(ri.packageName.substring(key.length()));
            if ((ri.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                agents.add(new Agent(aid, ri.packageName));
            } else {
                if ((ri.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    agents.add(new Agent(aid, ri.packageName));
                }
            }

        }
    }

    public AccountController getCurrentController() {
        if (curAccountIndex >= accountInfos.size()) {
            curAccountIndex = 0;
        }

        return accountInfos.size() > 0 ? accountInfos.get(curAccountIndex) : null;
    }

    public Agent pickAgent()
    {
        agents.clear();
        agents.add(new Agent(0, AppContext.getContext().getPackageName()));
        scanAgents("com.taldavik.agents.agent");

        ArrayList<Agent> result = new ArrayList<>();
        result.addAll(agents);
        for(int i = result.size() - 1;i >= 0;i--)
        {
            for (AccountController tmp : accountInfos)
                if(tmp.agent != null)
                    if (tmp.account.bWork && tmp.agent.id == result.get(i).id) {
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

        for(int i = mapUpdateInfos.size() - 1;i >= 0;i--)
        {
            MapUpdateInfo tmpUpdateInfo = mapUpdateInfos.get(i);
            boolean bFound = false;
            for(Account account : accounts)
            {
                if(account.server.equals(tmpUpdateInfo.srv))
                {
                    if(account.isHttps)
                        tmpUpdateInfo.setHttps(true);

                    bFound = true;
                    break;
                }
            }

            if(!bFound)
                mapUpdateInfos.remove(i);
        }

        for(Account account : accounts)
        {
            boolean bFound = false;
            for(MapUpdateInfo tmpUpdateInfo : mapUpdateInfos)
            {
                if(account.server.equals(tmpUpdateInfo.srv))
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
        if(getDataThread != null && getDataThread.isAlive())
            return;

        long curTime = System.currentTimeMillis();
        for(MapUpdateInfo tmpUpdateInfo : mapUpdateInfos)
        {
            if(curTime - tmpUpdateInfo.date.getTime() > duration) {
                getDataThread = new MapDownloadThread(AppContext.getContext(), tmpUpdateInfo);
                getDataThread.start();
                break;
            }
        }
    }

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

        public Agent(int _aid, String _package) {
            id = _aid;
            packageName = _package;
        }

        public String getServiceClassName() {
            if (packageName.equals(AppContext.getContext().getPackageName()))
                return "com.taldavik.trbuilder.account.AccountService";
            else
                return "com.taldavik.agent.AccountService";
        }
    }
}
