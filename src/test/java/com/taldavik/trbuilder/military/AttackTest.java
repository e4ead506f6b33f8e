/*
 * Drives the attacks page in a Robolectric run against scripted game data, then checks the
 * commands it stores and the calls the server recorded. Each test logs a player in from resource
 * folders and opens the page through openAttacks. Common raids are filled in through newRaid.
 * Progress is awaited on the player's device loop. Outcomes are read from the first village's
 * attack command handler, from GameServer.loads and from the account log, and the helpers scan the
 * loads list while holding its lock.
 */
package com.taldavik.trbuilder.military;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.village.BuildingPageTest;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.command_ui.CustAttackCmdHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The attacks page: attacks set on the page, sent with their troops, and kept in the list. */
@RunWith(RobolectricTestRunner.class)
public class AttackTest {
    /**
     * Resource folders passed to Player.loggedIn; they are package-private because FarmListTest
     * passes them too.
     */
    static final String ATTACK = "src/test/resources/military/attack";
    static final String TROOPS = "src/test/resources/military/troops";
    /**
     * Matches a whole recorded send call: group 1 captures the first troop count, the other nine
     * counts must be zero, and the target must be '5,-3'; any other shape makes m.matches() fail.
     */
    private static final Pattern SEND = Pattern.compile(
            "nullsend_attack\\('(\\d+),0,0,0,0,0,0,0,0,0,0','5,-3',2\\)");

    /** Opens the attacks page from the profile tile of the started account. */
    static MilitaryActivity openAttacks(Player p) {
        ListView accounts = p.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(null, 0, 0);
        p.top(MainActivity.class).findViewById(R.id.Layout_Attack).performClick();
        return p.top(MilitaryActivity.class);
    }

    /**
     * Replaces the text of one EditText in the dialog, so each field is set before the positive
     * button reads it.
     */
    private static void fill(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** A common raid on (5,-3) with the given first troop count, sent once. */
    private static void newRaid(Player p, MilitaryActivity page, String troops) {
        // The common button opens the add dialog, and p.dialog() then returns it, so the click
        // must come first.
        page.findViewById(R.id.Layout_Common).performClick();
        Dialog d = p.dialog();
        fill(d, R.id.EditText_CoordinateX, "5");
        fill(d, R.id.EditText_CoordinateY, "-3");
        fill(d, R.id.EditText_attack_unit_01, troops);
        fill(d, R.id.EditText_Attack_Times, "1");
        d.findViewById(R.id.positiveButton).performClick();
        // A short run of the device loop after confirming lets the command be stored before
        // callers read the handler.
        p.device.run(100);
    }

    /** A text of the list's first row, as the list shows it. */
    private static String rowText(ListView rows, int id) {
        // Builds a fresh view for position 0 from the adapter with no view to recycle, so the text
        // can be read even if the list was never laid out.
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects every recorded load that contains part, scanning under the list's lock; an empty
     * result means no such call was recorded.
     */
    private static List<String> loads(String part) {
        List<String> found = new ArrayList<>();
        synchronized (GameServer.loads) {
            for (String l : GameServer.loads)
                if (l.contains(part))
                    found.add(l);
        }
        return found;
    }

    private static boolean logged(AccountController c, int resId) {
        // Resolves the resource id to its text, then looks for that text inside any log line,
        // iterating over a copy of the lines.
        String text = RuntimeEnvironment.getApplication().getString(resId);
        for (String line : new ArrayList<>(c.getLogLines()))
            if (line.contains(text))
                return true;
        return false;
    }

    @Test
    public void commonAttackIsSentWithItsTroops() {
        Player p = Player.loggedIn(ATTACK, TROOPS);
        MilitaryActivity page = openAttacks(p);
        // The first village's handler is fetched before the raid is added; the count of 1
        // afterwards shows the dialog adds to this handler.
        CustAttackCmdHandler attacks = p.controller(0).getAccountData().villages.get(0).custAttackCmdHandler;

        newRaid(p, page, "10");
        assertEquals(1, attacks.getCommandCount());
        CustAttackCmd cmd = attacks.getCommand(0);
        ListView rows = page.findViewById(R.id.ListView_AttackCmd);
        // The list adapter is polled until it shows the new command, before the row's text is
        // read.
        assertTrue(p.device.runUntil(() -> rows.getAdapter().getCount() == 1, 5000));
        assertEquals("5,-3", rowText(rows, R.id.TextView_Name));

        // Sent once, then paused by its limit of one attack.
        assertTrue("sent and paused", p.device.runUntil(() -> cmd.bPause, 60000));
        assertEquals(1, cmd.attackTimes);
        List<String> sent = loads("send_attack");
        assertEquals(sent.toString(), 1, sent.size());
        Matcher m = SEND.matcher(sent.get(0));
        assertTrue(sent.get(0), m.matches());
        int n = Integer.parseInt(m.group(1));
        // With 10 entered, a cut of at most a fifth leaves 10 * 4 / 5 = 8, so any count from 8 to
        // 10 passes.
        assertTrue("troops cut by at most a fifth: " + n, n >= 8 && n <= 10);
        // The target is checked with the page's loss options, then the rally point is entered.
        assertTrue(GameServer.loads.indexOf("nullcheckAttack(false, false, false)") >= 0);
        // indexOf gives the first recorded position, so rally below the send's position proves the
        // order, and a missing entry's -1 fails the rally >= 0 check.
        int rally = GameServer.loads.indexOf("nullenterBuilding(39);");
        assertTrue("rally point entered before sending", rally >= 0 && rally < GameServer.loads.indexOf(sent.get(0)));
    }

    @Test
    public void attackWithMoreTroopsThanAtHomeIsNotSent() {
        // The rally point reports 5 at home while the village list said 24.
        Player p = Player.loggedIn("src/test/resources/military/attack_few", ATTACK, TROOPS);
        AccountController c = p.controller(0);
        MilitaryActivity page = openAttacks(p);
        newRaid(p, page, "10");
        CustAttackCmd cmd = c.getAccountData().villages.get(0).custAttackCmdHandler.getCommand(0);

        // The not-enough-troops prompt appearing in the log is the sign that the rally point was
        // read.
        assertTrue("troops read at the rally point", p.device.runUntil(() -> logged(c, R.string.Add_Attack_Prompt_NotEnoughTroop), 60000));
        // Runs 3000 more after the prompt, so a late send would show up in the loads before the
        // checks.
        p.device.run(3000);
        assertEquals(CustAttackCmd.STATE_TROOP_NOT_ENOUGH, cmd.state);
        assertEquals(0, cmd.attackTimes);
        assertTrue(loads("send_attack").isEmpty());
    }

    @Test
    public void targetWithAnimalsWaitsForItsLossOption() {
        // The target check finds animals unless the page allows attacking them.
        Player p = Player.loggedIn("src/test/resources/military/attack_oasis", ATTACK, TROOPS);
        AccountController c = p.controller(0);
        MilitaryActivity page = openAttacks(p);
        newRaid(p, page, "10");
        CustAttackCmd cmd = c.getAccountData().villages.get(0).custAttackCmdHandler.getCommand(0);

        // STATE_HAS_ANIMAL is awaited first; the extra run then checks that the command stays held
        // and that nothing was sent.
        assertTrue("held for animals", p.device.runUntil(() -> cmd.state == CustAttackCmd.STATE_HAS_ANIMAL, 60000));
        p.device.run(3000);
        assertEquals(CustAttackCmd.STATE_HAS_ANIMAL, cmd.state);
        assertTrue(loads("send_attack").isEmpty());

        // Ticking the animal box releases the held command, and the next target check is recorded
        // with its first option true.
        page.findViewById(R.id.CheckBox_attack_animal).performClick();
        assertTrue("sent once allowed", p.device.runUntil(() -> cmd.attackTimes == 1, 60000));
        assertTrue(GameServer.loads.contains("nullcheckAttack(true, false, false)"));
        assertEquals(1, loads("send_attack").size());
    }

    @Test
    public void timedAttackUnderWayKeepsItsState() {
        Player p = Player.loggedIn(ATTACK, TROOPS);
        CustAttackCmdHandler attacks = p.controller(0).getAccountData().villages.get(0).custAttackCmdHandler;
        // A daily attack last sent yesterday whose troops are still out; the troops at home (none
        // needed) would do for another send.
        CustAttackCmd cmd = new CustAttackCmd();
        cmd.timed = 0;
        // 86400000 ms is one day and 3600000 ms one hour, both counted from the current clock.
        cmd.startTime.setTime(System.currentTimeMillis() - 86400000L);
        cmd.backDate.setTime(System.currentTimeMillis() + 3600000L);
        cmd.state = CustAttackCmd.STATE_OUTGOING;
        attacks.addCommand(cmd);
        attacks.rallyRefreshDate.setTime(System.currentTimeMillis());

        // processCommands runs once on the test thread, so the state is checked right after a
        // single pass with no device loop.
        attacks.processCommands();
        assertEquals(CustAttackCmd.STATE_OUTGOING, cmd.state);
    }

    @Test
    public void timedAttackIsEditedPausedExportedDeletedAndImported() {
        // No rally point here, so nothing is sent while the list is worked on.
        Player p = Player.loggedIn(TROOPS);
        AccountController c = p.controller(0);
        MilitaryActivity page = openAttacks(p);
        CustAttackCmdHandler attacks = c.getAccountData().villages.get(0).custAttackCmdHandler;
        ListView rows = page.findViewById(R.id.ListView_AttackCmd);

        // The timed button opens a dialog that also takes hour, minute and second fields.
        page.findViewById(R.id.Layout_Timed).performClick();
        Dialog d = p.dialog();
        fill(d, R.id.EditText_CoordinateX, "7");
        fill(d, R.id.EditText_CoordinateY, "8");
        fill(d, R.id.EditText_attack_unit_01, "4");
        fill(d, R.id.EditText_Hour, "1");
        fill(d, R.id.EditText_Minute, "2");
        fill(d, R.id.EditText_Second, "5");
        d.findViewById(R.id.positiveButton).performClick();
        assertTrue(p.device.runUntil(() -> rows.getAdapter().getCount() == 1, 5000));
        assertTrue(rowText(rows, R.id.TextView_Troop).contains("(01:02:05)"));
        CustAttackCmd cmd = attacks.getCommand(0);
        // The delay fields become seconds: 1 * 3600 + 2 * 60 + 5 = 3725, which the row shows as
        // (01:02:05).
        assertEquals(3725, cmd.timed);

        // Selected, edited: the dialog opens on the command's values.
        rows.performItemClick(null, 0, 0);
        View more = page.findViewById(R.id.LinearLayout_More);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The action is chosen by its label, taken from the account's strings.
        BuildingPageTest.chooseAction(p, c.getStrings().edit);
        d = p.dialog();
        assertEquals("1", ((EditText) d.findViewById(R.id.EditText_Hour)).getText().toString());
        fill(d, R.id.EditText_attack_unit_01, "6");
        d.findViewById(R.id.positiveButton).performClick();
        // Editing changes the same command object in place: it now holds 6 troops, and timed stays
        // 3725.
        assertEquals(6, cmd.troops_max[0]);
        assertEquals(3725, cmd.timed);

        // Paused, then resumed.
        more.performClick();
        BuildingPageTest.chooseAction(p, c.getStrings().pause);
        assertTrue(cmd.bPause);
        more.performClick();
        BuildingPageTest.chooseAction(p, c.getStrings().continueLabel);
        assertFalse(cmd.bPause);

        // Exported under a name, deleted, imported back.
        page.findViewById(R.id.Layout_Export).performClick();
        d = p.dialog();
        fill(d, R.id.EditText_Name, "raids");
        d.findViewById(R.id.positiveButton).performClick();
        more.performClick();
        BuildingPageTest.chooseAction(p, c.getStrings().delete);
        assertEquals(0, attacks.getCommandCount());

        page.findViewById(R.id.Layout_Import).performClick();
        p.dialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(1, attacks.getCommandCount());
        // The command read back carries the timed value, troop count and target of the exported
        // one, and comes back unchecked.
        CustAttackCmd back = attacks.getCommand(0);
        assertEquals(3725, back.timed);
        assertEquals(6, back.troops_max[0]);
        assertEquals(7, back.target_x);
        assertFalse(back.checked);
        // The list view is awaited until it shows the imported row.
        assertTrue(p.device.runUntil(() -> rows.getAdapter().getCount() == 1, 5000));
    }
}
