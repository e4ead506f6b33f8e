package com.taldavik.trbuilder.map;

/**
 * The coordinates of one x_world row.
 */
public class VillageRecord {
    public int x;
    public int y;

    VillageRecord(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
