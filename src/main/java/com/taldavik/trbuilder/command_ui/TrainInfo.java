/*
 * Holds the training settings and state for one troop type and works out how many units one batch
 * can afford. The per-unit cost is read lazily from the current account's troop data and cached in
 * trainRes. totalCost builds on calculateOnceNumber, and adjustNeedLevel moves needLevel toward a
 * bound set by an infantry count.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.ResDouble;
import com.taldavik.trbuilder.data.ResInt;

import java.util.Date;

public class TrainInfo {
    public int trainState = TRAIN_INVALID;  // 该troopID是否有效
    public Date finishTime;                 // 该troopID完成时间
    public int maxNumber = Integer.MAX_VALUE;

    public ResInt trainRes = null;
    public int total;
    public int onceNumber;
    public int trained;
    public int interval;

    public String input = null;
    public int needLevel = 1;
    public boolean willTrain;
    public boolean bWorking = false;
    private final int troopId;

    TrainInfo(int troopId) {
        this.troopId = troopId;
        finishTime = new Date(0);
    }

    /**
     * Returns 0 when the resources, the troop data or the troop's cost are missing. A nonzero
     * onceNumber field is returned as is. Otherwise the result is the smallest of the four
     * resource-to-cost ratios, rounded down and raised to at least 1. For example, resources 1000,
     * 500, 800 and 300 against a cost of 100, 50, 200 and 60 give ratios 10, 10, 4 and 5, so the
     * result is 4.
     */
    public int calculateOnceNumber(ResDouble self_res) {
        if (self_res == null)
            return 0;

        AccountController accountInfo = AppManager.getCurrentController();
        if (accountInfo.getAccountData().troopData == null)
            return 0;

        if (trainRes == null) {
            // troopId counts from 1, so troop 1 is stored at index 0.
            if (accountInfo.getAccountData().troopData[troopId - 1] == null)
                return 0;
            trainRes = accountInfo.getAccountData().troopData[troopId - 1].res;
            if (trainRes == null)
                return 0;
        }

        int onceNumber = this.onceNumber;

        if (onceNumber == 0) {
            onceNumber = Integer.MAX_VALUE;
            if (self_res.l1 / trainRes.l1 < Integer.MAX_VALUE)
                onceNumber = (int) (self_res.l1 / trainRes.l1);
            if (self_res.l2 / trainRes.l2 < onceNumber)
                onceNumber = (int) (self_res.l2 / trainRes.l2);
            if (self_res.l3 / trainRes.l3 < onceNumber)
                onceNumber = (int) (self_res.l3 / trainRes.l3);
            if (self_res.l4 / trainRes.l4 < onceNumber)
                onceNumber = (int) (self_res.l4 / trainRes.l4);
            if (onceNumber == 0)
                onceNumber = 1;
        }
        return onceNumber;
    }

    public ResInt totalCost(ResDouble self_res) {
        // This call comes first because it may fill trainRes, which the null check below depends
        // on.
        int onceNumber = calculateOnceNumber(self_res);
        if (trainRes == null || self_res == null)
            return new ResInt(0, 0, 0, 0);
        else
            return new ResInt(trainRes.l1 * onceNumber,
                    trainRes.l2 * onceNumber,
                    trainRes.l3 * onceNumber,
                    trainRes.l4 * onceNumber);
    }

    /**
     * Without block, needLevel is raised to at least 10, 15, 20 or 25 for under 10, 10 to 14, 15
     * to 19, and 20 or more infantry. With block, it is lowered to at most 10, 15 or the count
     * itself for under 15, 15 to 19, and 20 or more infantry. For example, 12 infantry and
     * needLevel 1 give 15 without block, and 25 infantry and needLevel 30 give 25 with block.
     */
    public void adjustNeedLevel(boolean block, int totalInfantry) {
        int levelBound;
        if (!block) {
            if (totalInfantry < 10)
                levelBound = 10;
            else if (totalInfantry < 15)
                levelBound = 15;
            else if (totalInfantry >= 20)
                levelBound = 25;
            else
                levelBound = 20;

            if (needLevel < levelBound)
                needLevel = levelBound;
        } else {
            if (totalInfantry < 15)
                levelBound = 10;
            else if (totalInfantry < 20)
                levelBound = 15;
            else
                levelBound = totalInfantry;

            if (needLevel > levelBound)
                needLevel = levelBound;
        }
    }

    public static final transient int TRAIN_UNDERPROGRESS = 0;
    public static final transient int TRAIN_VALID = 1;
    public static final transient int TRAIN_INVALID = 2;
}
