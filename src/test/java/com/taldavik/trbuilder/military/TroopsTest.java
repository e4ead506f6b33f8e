/*
 * Checks two things on the troops page. A training order entered on the first troop's slot must
 * reach the game as a train call. A recycled list row must apply a helmet choice to the troop it
 * now shows. The first test awaits each step on the device loop; the second calls the adapter's
 * getView directly to force the reuse.
 */
package com.taldavik.trbuilder.military;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.data.JsonTroopData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The troops page: a training order set on the page reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class TroopsTest {
    private static final String DATA = "src/test/resources/military/troops";

    /** Opens the troops page from the profile tile of the started account. */
    private static MilitaryActivity openTroops(Player p) {
        ListView accounts = p.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(null, 0, 0);
        p.top(MainActivity.class).findViewById(R.id.Layout_Troop).performClick();
        return p.top(MilitaryActivity.class);
    }

    /**
     * Title of the first slot in the first row, or empty before any row exists; a change in it
     * shows that the barracks was read.
     */
    private static String slotTitle(ListView rows) {
        return rows.getChildCount() == 0 ? "" : ((TextView) rows.getChildAt(0).findViewById(R.id.TextView_Building01)).getText().toString();
    }

    @Test
    public void trainingOrderIsSent() {
        Player p = Player.loggedIn(DATA);
        AccountController c = p.controller(0);
        MilitaryActivity page = openTroops(p);
        CustMilitaryCmd first = c.getAccountData().villages.get(0).custMilitaryCmdHandler.getCommand(0);

        ListView rows = page.findViewById(R.id.MaxListView_Command);
        assertTrue(p.device.runUntil(() -> rows.getChildCount() > 0, 10000));
        // The title before refresh is kept so the change can be detected.
        String unread = slotTitle(rows);

        // The refresh button reads the barracks, which offers the first troop: its slot turns active.
        page.findViewById(R.id.button_refresh).performClick();
        assertTrue("slot offered", p.device.runUntil(() -> !slotTitle(rows).equals(unread), 30000));
        assertTrue(GameServer.loads.contains("nullenterBuilding(25);"));

        rows.getChildAt(0).findViewById(R.id.LinearLayout_Building01).performClick();
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_TrainNumber)).setText("10");
        ((EditText) d.findViewById(R.id.EditText_TrainOnce)).setText("5");
        ((EditText) d.findViewById(R.id.EditText_TrainInterval)).setText("1");
        d.findViewById(R.id.positiveButton).performClick();

        boolean sent = p.device.runUntil(() -> first.trainInfo[0].trained > 0, 30000);
        assertTrue("order sent", sent);
        assertTrue(GameServer.loads.contains("nulltrain('t1', 5);"));
        assertEquals(5, first.trainInfo[0].trained);
    }

    @Test
    public void helmetOfARecycledRowIsSetForItsOwnTroop() {
        Player p = Player.loggedIn();
        MilitaryActivity page = openTroops(p);
        ListView rows = page.findViewById(R.id.MaxListView_Command);
        assertTrue(p.device.runUntil(() -> rows.getAdapter().getCount() > 1, 10000));
        CustMilitaryCmd first = (CustMilitaryCmd) rows.getAdapter().getItem(0);
        CustMilitaryCmd second = (CustMilitaryCmd) rows.getAdapter().getItem(1);
        // Row 0's view is built first and then passed as the view to reuse for position 1, so the
        // same view object now serves the second troop.
        View row = rows.getAdapter().getView(0, null, rows);
        // These are cleared after row 0 is built, so only the rebinding for the second troop runs
        // without them.
        second.trainInfo[0].trainRes = null;                       // no cost known and no troop data
        p.controller(0).getAccountData().troopData = new JsonTroopData[0];
        row = rows.getAdapter().getView(1, row, rows);             // the first row's view, recycled

        row.findViewById(R.id.spinner_helmets).performClick();     // the small helmet (7001)
        // The popup's list is found by following each first child down to the ListView.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(list instanceof ListView))
            list = (ViewGroup) list.getChildAt(0);
        ((ListView) list).performItemClick(null, 1, 7001);
        assertEquals(7001, second.getHelmetId());
        assertEquals(0, first.getHelmetId());
    }
}
