package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Date;

/**
 * A market transfer rule from srcVillageID to destVillageID or to posX/posY. Its reason holds what
 * blocks it right now, and REASON_NONE means it is free to run.
 */
public class CustMarketCmd {
    public static final transient int STRATEGY_NONE = 0;
    //keep source village above lower limit
    public static final transient int STRATEGY_BALANCE_SRC_RES_LOWER_LIMIT = 1;
    //keep destination village under upper limit
    public static final transient int STRATEGY_BALANCE_DEST_RES_UPPER_LIMIT = 2;
    //effectively remove this command
    public static final transient int REASON_DEST_NONE = 2;
    //source village under lower limit
    public static final transient int REASON_LESS_THAN_LOW_AFTER = 3;
    //destination village over upper limit
    public static final transient int REASON_MORE_THAN_TOP_AFTER = 4;
    //no enough merchants
    public static final transient int REASON_MERCHANT_NOT_ENOUGH = 5;
    public static final transient int REASON_RESOURCE_NOT_ENOUGH = 6;
    public static final transient int REASON_WORKING = 7;
    //free to run
    public static final transient int REASON_NONE = 1;

    /**
     * Starts at -1, which matches no reason code, so the first setReason call always raises a list
     * update. Being transient, it is not kept when the object is serialized.
     */
    private transient int oldReason = -1;
    private int reason;
    public boolean bPause;//pause sending resources
    public int posX;
    public int posY;

    public int merchants;
    public int usedMerchants;
    public int destVillageID; // 0 means send to posX, posY
    public int srcVillageID;
    public boolean bFlexible;
    public final ResInt res; //resources to send
    public int strategy;//auto adjust amount to send or not
    public ResInt srcLowerLimit;//res under this will not send
    public ResInt destUpperLimit;

    public Date arriveTime;
    public Date lastTime;
    public Date backTime;
    public int state;

    public int limitTimes;//limit send times
    public int curTimes;
    public int interval_min;
    public int interval_max;
    public boolean bInterval;
    public int interval;
    public boolean bOnlyCrop;
    public boolean bNoCrop;

    public CustMarketCmd() {
        arriveTime = new Date();
        res = new ResInt(0, 0, 0, 0);
        lastTime = new Date();
        backTime = new Date();
        state = 1;//1 free, 2 on the way, 3 back
        setReason(REASON_NONE);
        bInterval = true;
        interval = 10;

        bOnlyCrop = false;
        bNoCrop = false;
        lastTime.setTime(0);//make it can be run immediately
    }

    public int getReason() {
        return reason;
    }

    /**
     * Only a real change of reason flags the market list of srcVillageID for a redraw. Setting the
     * same value again is silent.
     */
    public void setReason(int reason) {
        this.reason = reason;
        if (oldReason != reason) {
            oldReason = reason;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST, srcVillageID);
        }
    }

    public void randomizeInterval() {
        interval = AppUtils.randomInt(interval_min, interval_max);
    }

    /**
     * Keeps interval within [interval_min, interval_max]. A value outside that range, for example
     * after the bounds are edited, is drawn again at random.
     */
    public void checkInterval() {
        if (interval < interval_min || interval > interval_max)
            randomizeInterval();
    }
}
