/*
 * Holds one troop type's plan: whether to research and upgrade it, the button ids, costs and
 * dependencies for those actions, armoury levels, and two TrainInfo entries for training. Research
 * and upgrade each track a state from the DONE, UNDERPROGRESS, VALID and INVALID codes, and both
 * start at INVALID.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.data.JsonAcademy;
import com.taldavik.trbuilder.data.ResInt;

public class CustMilitaryCmd {
    public static final int RESEARCH_DONE = 0;
    public static final int RESEARCH_UNDERPROGRESS = 1;
    public static final int RESEARCH_VALID = 2;
    public static final int RESEARCH_INVALID = 3;
    private int researchState;
    public static final int UPGRADE_DONE = 0;
    public static final int UPGRADE_UNDERPROGRESS = 1;
    public static final int UPGRADE_VALID = 2;
    public static final int UPGRADE_INVALID = 3;
    private int upgradeState;
    public int troopId;
    public boolean willResearch;
    public boolean willUpgrade;
    public String researchBtnId;
    public JsonAcademy.JsonDependBuilding[] researchDepends;
    public ResInt researchRes;
    public String upgradeBtnId;
    public int armouryLevel;
    public ResInt upgradeRes;
    public int armouryTargetLevel;
    public int curNumber;
    private int helmetId;

    /**
     * Always two entries, both created for the same troop id in the constructor.
     */
    public final TrainInfo[] trainInfo;

    /**
     * Package-private, so commands are created inside this package. troopId is assigned before the
     * TrainInfo entries are built so that each entry gets the given id.
     */
    CustMilitaryCmd(int troopId) {
        this.troopId = 0;
        willResearch = false;
        willUpgrade = false;
        researchBtnId = null;
        researchRes = null;
        upgradeBtnId = null;
        armouryLevel = 0;
        upgradeRes = null;
        armouryTargetLevel = 0;
        curNumber = 0;
        helmetId = 0;
        researchState = RESEARCH_INVALID;
        upgradeState = UPGRADE_INVALID;
        this.troopId = troopId;
        trainInfo = new TrainInfo[2];
        trainInfo[0] = new TrainInfo(this.troopId);
        trainInfo[1] = new TrainInfo(this.troopId);
    }

    public int getResearchState() {
        return researchState;
    }

    /**
     * Only RESEARCH_INVALID changes willResearch, turning it off; other states leave it as it was.
     */
    public void setResearchState(int researchState) {
        if (researchState == RESEARCH_INVALID)
            willResearch = false;
        this.researchState = researchState;
    }

    public int getUpgradeState() {
        return upgradeState;
    }

    public void setUpgradeState(int upgradeState) {
        this.upgradeState = upgradeState;
    }

    public void setHelmetId (int helmetId) {
        this.helmetId = helmetId;
    }
    public int getHelmetId () {
        return helmetId;
    }
}
