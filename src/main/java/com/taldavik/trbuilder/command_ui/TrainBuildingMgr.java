/*
 * Decides when to queue a RefreshTask for one village's seven fixed training buildings, keeping a
 * last-refresh time for each. setContext must be called before tryTrainAny, tryTrain or buildUrl,
 * because villageData and handler start null and are not serialized. A stored time changes only
 * when markRefreshed receives a JsonTrain for that gid.
 */
package com.taldavik.trbuilder.command_ui;

import android.annotation.SuppressLint;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.data.JsonTrain;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class TrainBuildingMgr {
    /**
     * 构造函数
     */
    public TrainBuildingMgr() {
        // Gids 19, 29, 20, 30, 21, 26 and 25 are added in this order, which is also the order
        // tryTrainAny checks them in.
        trainBuildings.add(new TrainBuilding(19));
        trainBuildings.add(new TrainBuilding(29));
        trainBuildings.add(new TrainBuilding(20));
        trainBuildings.add(new TrainBuilding(30));
        trainBuildings.add(new TrainBuilding(21));
        trainBuildings.add(new TrainBuilding(26));
        trainBuildings.add(new TrainBuilding(25));
    }

    /**
     * Returns true as soon as the first refresh is queued. A false result means no building was
     * queued.
     */
    public boolean tryTrainAny() {
        AccountController accountInfo = villageData.accountInfo;
        for (TrainBuilding b : trainBuildings) {
            //判断刷新时间，看要不要刷
            if (b.refreshTime.getTime() == 100) {
                if (queueTraining(b.gid, b.refreshTime, "train_building_info", String.format(accountInfo.getStrings().logs[22], handler.villageData.name, accountInfo.getStrings().buildingName(b.gid)), accountInfo.getAccountData().refreshTime))                    return true;
            }
        }
        return false;
    }

    //尝试刷新
    public boolean tryTrain(int gid) {
        AccountController accountInfo = villageData.accountInfo;
        long autoRefreshDelay = 120000;
        // gid must be one of the seven tracked buildings, since findBuilding returns null for any
        // other. A building never refreshed has time 0, so the elapsed time is far past 120000 ms
        // and a refresh is queued. A building marked 60 s ago gives 60000 ms, which is not over
        // the limit, so the method returns false.
        if ((System.currentTimeMillis() - findBuilding(gid).refreshTime.getTime()) > autoRefreshDelay) {
            //判断刷新时间，看要不要刷
            return queueTraining(gid, findBuilding(gid).refreshTime, "train_building_info", String.format(accountInfo.getStrings().logs[22], handler.villageData.name, accountInfo.getStrings().buildingName(gid)), autoRefreshDelay);
        }
        return false;
    }

    private boolean queueTraining(int gid, Date refreshTime, String header, String message, long refreshDelay) {
        // If the village has no building with this gid, nothing is added and the caller gets
        // false.
        if (handler.villageData.custBuildCmdHandler.hasBuilding(gid)) {
            AccountController accountInfo = villageData.accountInfo;
            AppUtils.logMessage(accountInfo, accountInfo.getStrings().buildingName(gid) + " of village " + handler.villageData.name + " refresh date " + AppUtils.formatDateTime(refreshTime));
            //构造刷新地址
            String url = buildUrl(gid);
            // header is a key into the account texts, and its value is the task's main script.
            accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, url, null, accountInfo.getTexts().get(header), message));
            return true;
        }
        return false;
    }

    /**
     * Gids 25 and 26 get an extra s=1 parameter. For example, gid 26 gives "/build.php", then the
     * village query, then "s=1&gid=26", while gid 19 ends in "gid=19".
     */
    public String buildUrl(int gid) {
        //部分建筑有额外要求
        if (gid == 26 || gid == 25)
            return String.format(Locale.ENGLISH, "/build.php%ss=1&gid=%d", handler.accountInfo.buildVillageQuery(handler.villageData, false), gid);
        else
            return String.format(Locale.ENGLISH, "/build.php%sgid=%d", handler.accountInfo.buildVillageQuery(handler.villageData, false), gid);
    }

    public void setContext(CustMilitaryCmdHandler handler, VillageData villageData) {
        this.villageData = villageData;
        this.handler = handler;
    }

    public TrainBuilding findBuilding(int gid) {
        for (TrainBuilding b : trainBuildings)
            if (b.gid == gid)
                return b;
        return null;
    }

    //收到军事任务消息，修改发出消息的建筑的刷新时间
    public void markRefreshed(JsonTrain train) {
        // A gid that is not one of the seven tracked buildings is ignored.
        TrainBuilding b = findBuilding(train.gid);
        if (b != null) {
            b.refreshTime = new Date();
        }
    }

    private final ArrayList<TrainBuilding> trainBuildings = new ArrayList<>();
    /**
     * Both fields are transient, so they are dropped when the manager is serialized, and
     * setContext has to restore them after loading.
     */
    private transient VillageData villageData = null;
    private transient CustMilitaryCmdHandler handler;
}
