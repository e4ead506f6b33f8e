/*
 * One queued building job: a type code, a target level, a gid and a site bid, plus the flags the
 * list view reads and a must-build time. Only bid, the flags and the must-build time can change
 * after construction.
 */
package com.taldavik.trbuilder.command_ui;

import java.util.Date;

public class CustBuildCmd {
    public static final int TYPE_UPGRADE = 1;
    public static final int TYPE_DEMOLISH = 2;
    public static final int TYPE_CREATE = 3;
    public static final int TYPE_BASED_LEVEL = 4;
    public static final int TYPE_BASED_PRODUCT = 5;
    public static final int TYPE_BASED_RES_LOWLEVEL = 6;
    public static final int TYPE_BASED_RES_HIGHLEVEL = 7;

    public static final int GID_ALL_RES = 60;
    public static final int GID_EXCLUDE_CROP = 61;
    public static final int GID_ONLY_CROP = 62;

    public final int cmdType;

    public final int level;
    public final int gid;
    public int bid;

    /**
     * 状态变量，是否允许Build升级
     */
    public boolean canBuild;

    /**
     * 可被删除的标志
     */
    public boolean canDelete;

    /**
     * 是否可上下移动标志
     */
    public boolean canMoveUp, canMoveDown;

    /**
     * 状态变量，是否是Reward
     */
    public boolean bReward = false;

    /**
     * Returns the same Date object on every call, so callers that change it change this command's
     * time. A missing date is created at epoch 0 instead of returning null.
     */
    public Date getMustBuildTime() {
        if (mustBuildTime == null)
            mustBuildTime = new Date(0);

        return mustBuildTime;
    }

    private Date mustBuildTime = null;

    public CustBuildCmd(int cmdType, int level, int gid, int bid) {
        this.cmdType = cmdType;
        this.level = level;
        this.gid = gid;

        this.bid = bid;

        this.mustBuildTime = new Date(0);
    }
}
