package com.taldavik.trbuilder.map;

/**
 * One village of an account whose population barely changed, with the account's figures. A copy
 * made with isAccount set stands for the account's header row.
 */
public class InactiveInfo {
    public boolean isAccount = false;
    public boolean selected = false;

    public int accountId;
    public String accountName;
    public String allianceName;
    public int tribe;
    public int totalPop;
    public int popChange;

    public String villageName;
    public int x;
    public int y;
    public int population;

    InactiveInfo() {
    }

    public InactiveInfo(InactiveInfo info, boolean isAccount) {
        this.isAccount = isAccount;
        this.accountId = info.accountId;
        this.accountName = info.accountName;
        this.allianceName = info.allianceName;
        this.tribe = info.tribe;
        this.totalPop = info.totalPop;
        this.popChange = info.popChange;
        this.villageName = info.villageName;
        this.x = info.x;
        this.y = info.y;
        this.population = info.population;
    }
}
