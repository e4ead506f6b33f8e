/*
 * Opens the troops page, refreshes the barracks data, sets a military resource limit through its
 * dialog, and orders training. It then checks the batch size in the recorded train call. The limit
 * dialog refuses a value above storage before it accepts 4000 for each resource.
 */
package com.taldavik.trbuilder.military;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.datahandler.VillageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The troops page's military resource limit: training spends only what lies above it. */
@RunWith(RobolectricTestRunner.class)
public class MilitaryResourceLimitTest {

    /**
     * Fills all four limit fields and presses confirm; the same dialog can be filled again after a
     * value is refused.
     */
    private static void fill(Dialog d, String wood, String clay, String iron, String crop) {
        ((EditText) d.findViewById(R.id.EditText_Wood)).setText(wood);
        ((EditText) d.findViewById(R.id.EditText_Clay)).setText(clay);
        ((EditText) d.findViewById(R.id.EditText_Iron)).setText(iron);
        ((EditText) d.findViewById(R.id.EditText_Crop)).setText(crop);
        d.findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void trainingKeepsResourcesUnderLimit() {
        Player p = Player.loggedIn("src/test/resources/military/troops");
        ((ListView) p.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts)).performItemClick(null, 0, 0);
        p.top(MainActivity.class).findViewById(R.id.Layout_Troop).performClick();
        MilitaryActivity page = p.top(MilitaryActivity.class);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        ListView rows = page.findViewById(R.id.MaxListView_Command);

        // The barracks read brings the storage (5000 of 9000 each) and the first troop's cost 120/100/150/30.
        page.findViewById(R.id.button_refresh).performClick();
        // Waits until the first command's first training slot has its input set, which the
        // barracks read fills in.
        assertTrue("barracks read", p.device.runUntil(() -> village.custMilitaryCmdHandler.getCommand(0).trainInfo[0].input != null, 30000));

        page.findViewById(R.id.RelativeLayout_MilitaryResLimit).performClick();
        Dialog d = p.dialog();
        // A limit over the storage is refused: the field is set to the storage and the dialog stays.
        fill(d, "9500", "4000", "4000", "4000");
        assertTrue(d.isShowing());
        assertEquals("9000", ((EditText) d.findViewById(R.id.EditText_Wood)).getText().toString());
        assertEquals("A limit cannot be above the storage", ShadowToast.getTextOfLatestToast());
        assertEquals(0, village.resLimit.militaryLimit.l1);
        fill(d, "4000", "4000", "4000", "4000");
        // The page's iron label showing 4000 marks the limit as accepted.
        assertTrue(p.device.runUntil(() -> ((TextView) page.findViewById(R.id.TextView_MilitaryLimit_Iron)).getText().toString().equals("4000"), 10000));

        // 10 ordered with no batch size: a batch is what the 1000 above the limit pays for, 6 by iron.
        rows.getChildAt(0).findViewById(R.id.LinearLayout_Building01).performClick();
        Dialog train = p.dialog();
        ((EditText) train.findViewById(R.id.EditText_TrainNumber)).setText("10");
        train.findViewById(R.id.positiveButton).performClick();
        // With 5000 stored and a 4000 limit, 1000 is free per resource: 1000/120 = 8, 1000/100 =
        // 10, 1000/150 = 6, 1000/30 = 33, and the smallest, 6, is the batch.
        assertTrue("order sent", p.device.runUntil(() -> GameServer.loads.contains("nulltrain('t1', 6);"), 30000));
    }
}
