package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.data.ResInt;

import java.util.Date;

/**
 * A resource balance rule for one resource (gid 1 to 4): when that resource is above (bMore) or
 * below the threshold, all resources are shared out again by proportion. A threshold up to 100 is
 * a percent of the storage.
 */
public class CustResBalanceCmd {
    public static final transient int ERROR_NONE = 0;
    public static final transient int ERROR_NO_MARKET = 1;

    public final int gid;
    public final boolean bMore;
    public boolean bStart = false;
    public int threshold = 0;
    public final ResInt proportion = new ResInt(0, 0, 0, 0);
    public final ResInt average = new ResInt(0, 0, 0, 0);
    // bMore: no resource is given more than its storage holds.
    public boolean limitFull = false;
    // not bMore: this resource is filled up to its storage first.
    public boolean forceFull = false;
    public int error = ERROR_NONE;
    public Date lastTime = new Date(0);

    CustResBalanceCmd(int gid, boolean bMore) {
        this.gid = gid;
        this.bMore = bMore;
    }
}
