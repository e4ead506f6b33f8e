/*
 * Settings and run state of one scheduled troop send to a map coordinate. It holds interval bounds
 * in minutes, a maximum count per troop slot, the randomly reduced counts actually sent, timing
 * dates and send counters. randomize draws a new interval and a new reduction together.
 * refreshInterval redraws only when the current interval no longer lies within the bounds. The
 * copy constructor carries settings, state and counters, but not rand, timed, pause, error,
 * target, send_number or the dates, so the copy's rand starts at 0.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.util.AppUtils;

import java.sql.Date;

public class CustAttackCmd {

    public static final int ATTACK_REINFORCEMENT = 1;
    public static final int ATTACK_NORMAL = 2;
    public static final int ATTACK_RAID = 3;

    public static final int STATE_TROOP_NOT_ENOUGH = 1;
    public static final int STATE_WAITING_INTERVAL = 2;
    public static final int STATE_WILL_SENDING = 3;
    public static final int STATE_SENDING = 4;
    public static final int STATE_OUTGOING = 5;

    public static final int STATE_HAS_ANIMAL = 6;
    public static final int STATE_LOSE_SOME = 7;
    public static final int STATE_LOSE_ALL = 8;

    public int attack_interval_min = 10;
    public int attack_interval_max = 30;

    public int type = ATTACK_RAID; // 1:reinforce ; 2:attack; 3:raid

    public int state = STATE_TROOP_NOT_ENOUGH;

    /**
     * Ten troop slots. troops holds the counts for the next send, derived from these maxima by
     * randomize.
     */
    public int[] troops_max = new int[10];
    public final int[] troops = new int[10];

    public int target_x = 0;
    public int target_y = 0;

    /**
     * Upper bound of the random fraction cut from each troop count; 0.2 means up to 20%.
     */
    public double decrease_max = 0.2;

    private double decrease = 0;

    public boolean bWithHero = false;

    public boolean bPause = false;
    public int send_number = 0;

    public String error = "";

    public String target = "";

    public transient boolean checked = false;

    public int rand;

    public boolean bContinuous = false;

    public CustAttackCmd() {
        // troops_max is still all zero here, so every troops entry comes out 0 until randomize
        // runs again.
        randomize();
    }

    public CustAttackCmd(CustAttackCmd other) {
        this.attack_interval_min = other.attack_interval_min;
        this.attack_interval_max = other.attack_interval_max;
        this.type = other.type;
        this.state = other.state;
        for (int i = 0; i < 10; i++) {
            troops_max[i] = other.troops_max[i];
            troops[i] = other.troops[i];
        }
        this.target_x = other.target_x;
        this.target_y = other.target_y;
        this.decrease_max = other.decrease_max;
        this.decrease = other.decrease;
        this.attackTimes_Limit = other.attackTimes_Limit;
        this.attackTimes = other.attackTimes;
        this.bWithHero = other.bWithHero;
        this.bContinuous = other.bContinuous;
    }

    public void randomize() {
        // The interval is in minutes; the handler multiplies rand by 60000.
        rand = AppUtils.randomInt(attack_interval_min, attack_interval_max);
        decrease = AppUtils.randomDouble(0, decrease_max);
        // Only slots 0 to 8 are scaled, and slot 9 keeps its current value. Example: max 10 with
        // decrease 0.15 gives (int) 8.5 = 8. Max 1 with decrease 0.5 gives 0, which is raised to
        // 1, so a slot with a nonzero maximum is never sent empty.
        for (int i = 0; i < 9; i++) {
            this.troops[i] = (int) ((this.troops_max[i] * (1 - decrease)));
            if (this.troops_max[i] > 0 && troops[i] == 0) {
                this.troops[i] = 1;
            }
        }
    }

    public void refreshInterval() {
        // The current draw is kept while it lies within the bounds, so calling this every pass
        // does not reshuffle the interval or the troop counts.
        if ((rand < attack_interval_min) || (rand > attack_interval_max)) {
            randomize();
        }
    }

    /**
     * Seconds after local midnight at which a timed send becomes due; -1 marks an untimed command.
     */
    public int timed = -1;

    /**
     * All three dates start at epoch 0. Being final, they can only be changed in place.
     */
    public final Date backDate = new Date(0);

    public final Date arriveDate = new Date(0);

    public final Date startTime = new Date(0);

    /**
     * A value of 0 means no limit. Otherwise the handler pauses the command once attackTimes
     * reaches this value.
     */
    public int attackTimes_Limit;

    public int attackTimes;

}
