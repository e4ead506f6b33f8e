/*
 * Runs a village's custom attack commands as a state machine, driven by repeated processCommands
 * calls. A pass does nothing without building 16 and gives way entirely to a due rally refresh. It
 * then moves commands between waiting, troop-shortage and will-send states, using the home troop
 * counts in troops, the timers and the three result flags. Commands are then ranked by
 * attackTimes, and at most one AttackTask is enqueued per pass. updateTroops refreshes the home
 * counts and re-checks states. markRallyRefreshDue sets a sentinel time that makes the next pass
 * enqueue a rally refresh instead of sending.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.data.JsonTroop;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.AttackTask;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CustAttackCmdHandler extends BaseCmdHandler<CustAttackCmd> {
    /**
     * Time of the last rally troop reading, where the value 100 is the refresh sentinel. A value
     * over 20 minutes old, including the initial epoch 0, lets commands reach will-send without a
     * troop check.
     */
    public Date rallyRefreshDate = null;

    /**
     * Troops at home, indexed by local slot 0 to 9. canSend compares each command against these
     * counts, and returning troops are added back.
     */
    public final JsonTroop[] troops = new JsonTroop[10];

    /**
     * Each flag, when set, lets commands parked in the matching result state go back to will-send.
     * When all three are set, every send uses the rally point page.
     */
    public boolean bAttackAnimal = false;
    public boolean bAttackSomeLoss = false;
    public boolean bAttackAllLose = false;

    public CustAttackCmdHandler() {
        rallyRefreshDate = new Date(0);

        for (int i = 0; i < 10; i++) {
            troops[i] = new JsonTroop();
        }
    }

    @Override
    public void processCommands() {

        // Without building 16, no attack command is processed at all.
        if (!villageData.custBuildCmdHandler.hasBuilding(16)) {
            return;
        }

        // A due rally refresh takes the whole pass; nothing is sent until a later call.
        if (refreshRallyIfDue()) {
            return;
        }

        ArrayList<CustAttackCmd> cmds = getCommands();

        boolean bCommandListChanged = false;

        for (CustAttackCmd cmd : cmds) {

            // A timed command that is not sending or outgoing only changes state when canSend
            // allows it. getDay is the weekday, so a send fires at most once per weekday differing
            // from startTime's. Example: timed 3600 becomes due after 01:00.
            if (cmd.timed != -1) {
                Date date = new Date();

                // Local time in seconds since midnight; for example, 14:05:30 gives 50730.
                int dateSec = date.getHours() * 3600 + date.getMinutes() * 60
                        + date.getSeconds();

                if (cmd.state != CustAttackCmd.STATE_SENDING && cmd.state != CustAttackCmd.STATE_OUTGOING
                        && this.canSend(cmd))
                    if (cmd.timed < dateSec
                            && cmd.startTime.getDay() != new Date().getDay()) {
                        cmd.state = CustAttackCmd.STATE_WILL_SENDING;
                    } else {
                        // When the send is not yet due, this also pulls a command out of any other
                        // state, such as troop shortage or a result state, back to waiting.
                        cmd.state = CustAttackCmd.STATE_WAITING_INTERVAL;
                    }
            }

            // out going
            if (cmd.state == CustAttackCmd.STATE_OUTGOING
                    && System.currentTimeMillis() > cmd.backDate.getTime()) {
                cmd.state = CustAttackCmd.STATE_WAITING_INTERVAL;

                for (int i = 0; i < 10; i++) {
                    troops[i].n += cmd.troops[i];
                }

                // Home counts just grew, so commands stuck in troop shortage may now be sendable.
                syncAttackStates();
                bCommandListChanged = true;

                cmd.randomize();
            }
        }

        for (CustAttackCmd cmd : cmds) {

            cmd.refreshInterval();

            // animal
            if (cmd.state == CustAttackCmd.STATE_HAS_ANIMAL || cmd.state == CustAttackCmd.STATE_LOSE_SOME
                    || cmd.state == CustAttackCmd.STATE_LOSE_ALL) {
                // A result state stays parked until the matching flag allows a resend.
                if ((cmd.state == CustAttackCmd.STATE_HAS_ANIMAL && !bAttackAnimal)
                        || (cmd.state == CustAttackCmd.STATE_LOSE_SOME && !bAttackSomeLoss)
                        || (cmd.state == CustAttackCmd.STATE_LOSE_ALL && !bAttackAllLose)) {
                    continue;
                } else {
                    cmd.state = CustAttackCmd.STATE_WILL_SENDING;
                    bCommandListChanged = true;
                }
            }

            if (cmd.state == CustAttackCmd.STATE_WAITING_INTERVAL) {
                // Timed commands are scheduled only by the time-of-day check, never by the
                // interval.
                if (cmd.timed != -1) {
                    continue;
                }
                boolean bIntervalReached = false;
                // Continuous commands time the interval from startTime, the others from backDate.
                // Example: rand 25 with backDate at 10:00 makes the command due after 10:25.
                if (cmd.bContinuous) {
                    bIntervalReached = System.currentTimeMillis() > cmd.startTime
                            .getTime()
                            + cmd.rand
                            * 60000;
                } else {
                    bIntervalReached = System.currentTimeMillis() > cmd.backDate
                            .getTime()
                            + cmd.rand
                            * 60000;
                }

                if (!bIntervalReached) {
                    continue;
                }

                // A troop reading at least 20 minutes (1200000 ms) old skips the troop check and
                // sends anyway. Otherwise canSend decides between will-send and shortage.
                if (System.currentTimeMillis() - rallyRefreshDate.getTime() >= 1200000L
                        || canSend(cmd)) {
                    cmd.state = CustAttackCmd.STATE_WILL_SENDING;
                    bCommandListChanged = true;
                } else {
                    cmd.state = CustAttackCmd.STATE_TROOP_NOT_ENOUGH;
                    bCommandListChanged = true;
                }

            } else if (cmd.state == CustAttackCmd.STATE_TROOP_NOT_ENOUGH) {
                // Shortage commands are retried on every pass. They move on when troops suffice or
                // when the reading is over 20 minutes old.
                if (System.currentTimeMillis() - rallyRefreshDate.getTime() > 1200000L
                        || canSend(cmd)) {
                    cmd.state = CustAttackCmd.STATE_WILL_SENDING;
                    bCommandListChanged = true;
                }
            }

        }

        // Insertion sort by attackTimes, ascending. Each command goes before the first entry with
        // a larger count, so equal counts keep their list order. Example: counts 2, 0, 2, 1 give
        // 0, 1, 2, 2.
        ArrayList<CustAttackCmd> cpyList = new ArrayList<>();

        for (CustAttackCmd cmd : getCommands()) {
            int j = 0;

            for (j = 0; j < cpyList.size(); j++) {
                if (cmd.attackTimes < cpyList.get(j).attackTimes) {
                    break;
                }
            }

            cpyList.add(j, cmd);
        }

        // Pausing a command at its limit does not end the loop. The first unpaused will-send
        // command in this order is sent and ends the loop, so the least-used commands go first.
        for (CustAttackCmd cmd : cpyList) {
            if (!cmd.bPause
                    && (cmd.attackTimes_Limit != 0)
                    && (cmd.attackTimes_Limit <= cmd.attackTimes)
            ) {
                cmd.bPause = true;
                bCommandListChanged = true;
            } else if (!cmd.bPause && cmd.state == CustAttackCmd.STATE_WILL_SENDING) {
                String url = String.format(Locale.ENGLISH,
                        "/position_details.php?x=%d&y=%d", cmd.target_x,
                        cmd.target_y);

                // && binds tighter than ||. Reinforcements, or any command when all three flags
                // are set, go through this village's rally page instead of the target's details
                // page.
                if (cmd.type == CustAttackCmd.ATTACK_REINFORCEMENT
                        || bAttackAllLose && bAttackAnimal && bAttackSomeLoss) {
                    url = String.format(Locale.ENGLISH,
                            "/build.php%stt=2&id=39",
                            accountInfo.buildVillageQuery(villageData, false));
                }

                // The log text comes from logs[27], filled with the village name and the target
                // coordinates.
                accountInfo.commandQueue.enqueue(new AttackTask(accountInfo, url,
                        villageData, cmd, String.format(Locale.ENGLISH,
                        accountInfo.getStrings().logs[27], villageData.name,
                        String.format(Locale.ENGLISH, "(%d,%d)", cmd.target_x,
                                cmd.target_y))));
                break;
            }

        }

        // notify UI for any changes
        if (bCommandListChanged) {
            // One flag per pass covers every change made above.
            ViewUpdateDispatcher
                    .addFlag(
                            ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
                            villageData.getVillageId());
        }
    }

    /**
     * Every one of the ten slots must need no more troops than are home. A hero command also needs
     * the hero in this village with heroStatus 100. Example: needing 5 in a slot with 4 at home
     * fails.
     */
    public boolean canSend(CustAttackCmd cmd) {
        // Troops
        boolean ok = true;

        for (int i = 0; i < 10; i++) {
            if (cmd.troops[i] > this.troops[i].n) {

                ok = false;
                break;
            }
        }

        if (!ok)
            return false;

        // Hero
        if (cmd.bWithHero) {
            AccountData accountData = accountInfo.getAccountData();
            if (accountData.heroIn != villageData.getVillageId()
                    || accountData.inventory.hero.heroStatus != 100)
                return false;
        }

        return true;
    }

    public boolean refreshRallyIfDue() {
        // The value 100 ms after epoch is the sentinel set by markRallyRefreshDue. This method
        // does not change the date, so every pass enqueues another refresh while the date holds
        // 100.
        if (rallyRefreshDate.getTime() == 100) {

            AppUtils.logMessage(accountInfo, "rally of " + villageData.name
                    + " refresh date "
                    + AppUtils.formatDateTime(rallyRefreshDate));

            String url = String.format(Locale.ENGLISH,
                    "/build.php%stt=2&id=39",
                    accountInfo.buildVillageQuery(villageData, false));

            // The refresh reads the rally page with the troop_info text and logs with the logs[22]
            // format.
            RefreshTask task = new RefreshTask(
                    accountInfo,
                    url,
                    null,
                    accountInfo.getTexts().get("troop_info"),
                    String.format(accountInfo.getStrings().logs[22], villageData.name, accountInfo.getStrings().buildingName(16)));

            accountInfo.commandQueue.enqueue(task);

            return true;
        } else {
            return false;
        }

    }

    public void markRallyRefreshDue() {
        this.rallyRefreshDate.setTime(100);
    }

    @Override
    public int getCommandType() {
        return 4;
    }

    /**
     * Maps each server troop id to a local slot through the account's tribe and overwrites that
     * slot's id and count. Slots absent from ts keep their old values.
     */
    public void updateTroops(JsonTroop[] ts) {
        for (JsonTroop t : ts) {
            int localTrp = TribeUtils.toLocalTroopIndex(
                    this.accountInfo.getAccountData().tribe, t.id);

            if (troops[localTrp] == null) {
                troops[localTrp] = new JsonTroop();
            }

            troops[localTrp].id = t.id;
            troops[localTrp].n = t.n;
        }

        syncAttackStates();
    }

    /**
     * Re-checks will-send and shortage commands against the current troops, in both directions. A
     * command dropped to shortage by the first check cannot flip back in the same call, because
     * the troops have not changed. Each change raises the list-update flag.
     */
    private void syncAttackStates() {
        for (CustAttackCmd cmd : this.getCommands()) {

            if (cmd.state == CustAttackCmd.STATE_WILL_SENDING
                    && !canSend(cmd)) {
                cmd.state = CustAttackCmd.STATE_TROOP_NOT_ENOUGH;
                ViewUpdateDispatcher
                        .addFlag(
                                ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
                                villageData.getVillageId());
            }

            // 重新回到“部队不足”状态时，若部队足够则更新状态
            if (cmd.state == CustAttackCmd.STATE_TROOP_NOT_ENOUGH
                    && canSend(cmd)) {
                cmd.state = CustAttackCmd.STATE_WILL_SENDING;
                ViewUpdateDispatcher
                        .addFlag(
                                ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
                                villageData.getVillageId());
            }
        }

    }

}
