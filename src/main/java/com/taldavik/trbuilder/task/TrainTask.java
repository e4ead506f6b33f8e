/*
 * Trains count troops of one troop slot of a military command. The constructor sets the main URL
 * to the labelled training building info and the page URL to train('<input>', count). The first
 * load inserts that info URL. The second parses it and runs checks on resources, ongoing training,
 * building level and maximum number, clearing valid on any failure. onFinished, when valid,
 * records the trained count, sets the slot in progress, saves the command, queues a RefreshTask
 * and flags the training list for update.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.command_ui.TrainInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * 训练兵任务
 *
 */

public class TrainTask extends BaseTask {

    private int loadCount = 0;

    private CustMilitaryCmd trainCmd = null;

    private VillageData village = null;

    /**
     * Index into trainCmd.trainInfo, and also the column of ItemTables.buildingPairs. It must be
     * within both arrays.
     */
    private int troopIndex = 0;

    private int count = 0;

    // 是否有效
    private boolean valid = true;

    public TrainTask(AccountController context, String url, VillageData villageData, CustMilitaryCmd command, int troopIndex, int count, String startMessage) {
        super(context, url, null, null, startMessage);

        setMainUrl(this.beginLabel + AppManager.getInstance().texts.get("train_building_info") + this.endLabel);

        trainCmd = command;
        village = villageData;
        this.troopIndex = troopIndex;
        this.count = count;

        // trainInfo[troopIndex] is read here already, so an out-of-range index fails in the
        // constructor.
        setPageUrl(AppManager.getInstance().texts.get("train") +
                String.format(Locale.ENGLISH, "train('%s', %d);", trainCmd.trainInfo[troopIndex].input, count));
    }

    @Override
    public void onPageLoaded(String url, String page) {
        loadCount++;
        if (loadCount == 1) {
            insertUrl(beginLabel + AppManager.getInstance().texts.get("train_building_info") + endLabel);
        } else if (loadCount == 2) {
            context.getAccountData().applyResponse(page);

            // 资源是否充足
            if (trainCmd.trainInfo[troopIndex].calculateOnceNumber(village.resInfo.storage) < count) {
                valid = false;
                AppUtils.logMessage(context, "error: resource is not enough for troop " + trainCmd.troopId + " number " + count);
            }
            // 是否正在训练
            else if (trainCmd.trainInfo[troopIndex].interval == 0 && System.currentTimeMillis() < trainCmd.trainInfo[troopIndex].finishTime.getTime()) {
                valid = false;
                AppUtils.logMessage(context, "error: some troop is training");
            }
            // 对应放的兵种的建筑等级是否足够
            int gid = ItemTables.buildingPairs[trainCmd.troopId - 1][troopIndex];
            if (trainCmd.trainInfo[troopIndex].needLevel > village.getSiteByGid(gid).getLevel()) {
                valid = false;
                AppUtils.logMessage(context, "error: need higher level");
            }
            // 数量错误
            if (trainCmd.trainInfo[troopIndex].maxNumber == 0 || count > trainCmd.trainInfo[troopIndex].maxNumber) {
                valid = false;
                AppUtils.logMessage(context, "error: number so much");
            }
        }

        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        if (valid) {
            trainCmd.trainInfo[troopIndex].trained += count;
            trainCmd.trainInfo[troopIndex].trainState = TrainInfo.TRAIN_UNDERPROGRESS;
            if (trainCmd.trainInfo[troopIndex].interval != 0) {
                // 一批兵一批兵的训练
                // 单位：分钟
                trainCmd.trainInfo[troopIndex].finishTime.setTime(System.currentTimeMillis() + trainCmd.trainInfo[troopIndex].interval * 60000);
            }
            trainCmd.trainInfo[troopIndex].bWorking = true;
            village.custMilitaryCmdHandler.saveCmd(trainCmd);
            // 强制的刷新建筑信息
            context.getCommandQueue().enqueue(new RefreshTask(context, "/dorf2.php", null, null, null));
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, village.getVillageId());
        }

        super.onFinished(url, page);
    }
}
