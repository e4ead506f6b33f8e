/*
 * One farm list's raid data and its sending settings: interval bounds in minutes, loss options, a
 * start, pause or stop state, and send counters. randomize draws a new interval. refreshInterval
 * redraws only when rand lies outside the current bounds.
 */
package com.taldavik.trbuilder.command_ui;

import android.view.View;

import com.taldavik.trbuilder.data.JsonFarmList;
import com.taldavik.trbuilder.util.AppUtils;

import java.sql.Date;

public class CustFarmListCmd {
    public static final int FARMLIST_START = 1;
    public static final int FARMLIST_PAUSE = 2;
    public static final int FARMLIST_STOP = 3;

    public JsonFarmList.JsonRaid raid;

    public int attack_interval_min = 10, attack_interval_max = 60;
    public boolean attack_some_losses = false, attack_all_losses = false,
            attack_not_repeat = false;

    public transient View showView;

    /**
     * Lists start stopped; the handler sends only lists in FARMLIST_START.
     */
    public int state = FARMLIST_STOP;

    public int sendTimes = 0;
    public int send_number = 0;

    public int rand;

    /**
     * An epoch-0 date makes a started list due at once. The handler times the next raid from here
     * plus rand minutes.
     */
    public final Date lastRaidDate = new Date(0);

    public CustFarmListCmd() {
        randomize();
    }

    public void randomize() {
        rand = AppUtils.randomInt(attack_interval_min, attack_interval_max);
    }

    public void refreshInterval() {
        if ((rand < attack_interval_min) || (rand > attack_interval_max))
            randomize();
    }

}
