/*
 * Tracks a site's current gid and level next to a queued upgrade's gid and level, plus an enable
 * flag that starts true. getGid falls back to the upgrade gid while the site is empty, and
 * getEffectiveLevel returns the higher of the two levels.
 */
package com.taldavik.trbuilder.data;

public class SiteInfo {

    private int bid;

    private int gid;
    private int level;

    private int upgradeGid;
    private int upgradeLevel;

    private boolean enable = true;

    public SiteInfo(int id) {
        this.bid = id;
    }

    public int getBid() {
        return bid;
    }

    public final int getGid() { // a zero GID with a queued upgrade gives the GID of the queued building
        if (gid == 0 && upgradeGid != 0) {
            return upgradeGid;
        }
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
        // Fills upgradeGid only when unset, so an upgrade gid set earlier survives; with
        // upgradeGid 0, setGid(5) makes both 5.
        if (upgradeGid == 0) {
            upgradeGid = gid;
        }
    }

    public final int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getUpgradeGid() {
        return upgradeGid;
    }

    public void setUpgradeGid(int upgradeGid) {
        this.upgradeGid = upgradeGid;
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    public void setUpgradeLevel(int upgradeLevel) {
        this.upgradeLevel = upgradeLevel;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getEffectiveLevel() {
        // E.g. level 3 with upgradeLevel 5 gives 5; with upgradeLevel 0 it gives 3.
        return upgradeLevel > level ? upgradeLevel : level;
    }
}
