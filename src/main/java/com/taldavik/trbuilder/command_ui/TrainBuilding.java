/*
 * Pairs a building gid with its last refresh time, which starts at the epoch (0 ms).
 */
package com.taldavik.trbuilder.command_ui;

import java.util.Date;

public class TrainBuilding {
    // 建筑 gid
    public final int gid;
    // 刷新时间
    public Date refreshTime;

    public TrainBuilding(int gid) {
        this.gid = gid;
        this.refreshTime = new Date(0);
    }
}
