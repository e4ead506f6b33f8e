package com.taldavik.host;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.datahandler.AccountMgr;
import com.taldavik.trbuilder.datahandler.VillageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataScratchTest {
    private static final Pattern CALL = Pattern.compile("([A-Za-z_]\\w*)\\(([^()]*)\\)\\s*;?\\s*$");

    private static String shortLoad(String l) {
        if (l.startsWith("http") || l.startsWith("about:"))
            return l;
        Matcher m = CALL.matcher(l);
        String call = m.find() ? m.group(1) + "(" + m.group(2) + ")" : "?";
        return "[script " + l.length() + " chars" + (l.contains("function output(") ? " +output" : "") + "] " + call;
    }

    @Test
    public void loginAndLoop() {
        GameServer.useData(new File(System.getProperty("scratch.data", "stubs/data")));
        Device device = new Device();
        assertTrue(device.runUntil(() -> device.topActivity() instanceof AccountManagerActivity, 15000));
        AppManager am = AppManager.getInstance();
        Account account = new Account();
        account.server = "s1.example.com";
        account.name = "tester";
        account.password = "secret";
        am.accountMgr.addAccount(account);
        AccountMgr.Agent agent = am.accountMgr.pickAgent();
        final AccountController c = account.accountInfo;
        c.login(agent);
        boolean running = device.runUntil(() -> c.running, 40000);
        System.out.println("SCRATCH running=" + running + " loads=" + GameServer.loads.size());
        long runMs = Long.getLong("scratch.ms", 90000);
        device.run(runMs);
        int i = 0;
        synchronized (GameServer.loads) {
            for (String l : GameServer.loads)
                System.out.println("SCRATCH load " + (i++) + ": " + shortLoad(l));
        }
        ArrayList<String> logs = new ArrayList<>(c.getLogLines());
        for (int k = logs.size() - 1; k >= 0; k--)
            System.out.println("SCRATCH log " + logs.get(k));
        AccountData ad = c.getAccountData();
        System.out.println("SCRATCH running=" + c.running + " tribe=" + ad.tribe + " gold=" + ad.gold + " pop=" + ad.population + " rank=" + ad.rank
                + " advens=" + ad.adventureAccount + " locations=" + ad.location.length + " heroIn=" + ad.heroIn
                + " hero.health=" + ad.inventory.hero.health + " exp=" + ad.inventory.hero.experience + " items=" + ad.inventory.data.length
                + " curTab=" + ad.curTab + " active=" + (ad.activeVillageData == null ? null : ad.activeVillageData.getVillageId()));
        for (VillageData v : ad.villages) {
            StringBuilder f = new StringBuilder();
            for (int s = 0; s < 40; s++)
                f.append(v.siteInfo[s].getGid()).append(':').append(v.siteInfo[s].getLevel()).append(s == 17 ? " | " : " ");
            System.out.println("SCRATCH village " + v.getVillageId() + " " + v.name + " (" + v.x + "|" + v.y + ") capital=" + v.isCapital
                    + " mapId=" + v.mapId + " pop=" + v.population + " href=" + v.href
                    + " res=" + v.resInfo.storage + " max=" + v.resInfo.maxStorage + " prod=" + v.resInfo.production
                    + " dorf1=" + v.custBuildCmdHandler.dorf1RefreshDate + " dorf2=" + v.custBuildCmdHandler.dorf2RefreshDate
                    + "\n   sites " + f);
        }
    }
}
