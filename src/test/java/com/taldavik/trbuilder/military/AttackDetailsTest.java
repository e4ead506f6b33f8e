/*
 * Checks the incoming-attack screens, using the pages under src/test/resources/military/incoming.
 * After login, the alert prompt is confirmed, and the list must show one attacked village with two
 * incoming attacks. That village's row opens details read from site 39, which must have two rows,
 * a hidden state text and a log line. Two more tests open the details with no village extra and
 * with no logged-in account; in the second case the details must not stay on top.
 */
package com.taldavik.trbuilder.military;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AllAttacksActivity;
import com.taldavik.trbuilder.activity.AttackAlertPromptActivity;
import com.taldavik.trbuilder.activity.AttackDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Incoming attacks: the list of attacked villages and the details read from the rally point. */
@RunWith(RobolectricTestRunner.class)
public class AttackDetailsTest {

    /**
     * Reads a TextView in one list row. getChildCount counts only the rows laid out, so a row not
     * shown yet gives an empty string instead of failing on a missing child.
     */
    private static String text(ListView list, int row, int id) {
        return list.getChildCount() <= row ? "" : ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void alarmOpensAttackListAndDetailsAreRead() {
        Player p = Player.loggedIn("src/test/resources/military/incoming");
        p.top(AttackAlertPromptActivity.class).findViewById(R.id.Button_Confirm).performClick();

        AllAttacksActivity all = p.top(AllAttacksActivity.class);
        ListView villages = all.findViewById(R.id.listView01);
        // Waits up to 10000 ms for exactly one village row.
        assertTrue("attacked village listed", p.device.runUntil(() -> villages.getChildCount() == 1, 10000));
        assertEquals("Oakridge (12,-7)", text(villages, 0, R.id.TextView_VillageName));
        assertEquals("2", text(villages, 0, R.id.TextView_Incoming_Attack_Number));

        // The village's row opens its details, which are read from the rally point (site 39).
        villages.performItemClick(villages.getChildAt(0), 0, villages.getAdapter().getItemId(0));
        AttackDetailActivity detail = p.top(AttackDetailActivity.class);
        ListView attacks = detail.findViewById(R.id.ListView_Attack_Detail);
        assertTrue("details read", p.device.runUntil(() -> attacks.getChildCount() == 2, 30000));
        // The recorded loads must include the script that enters building 39.
        assertTrue(GameServer.loads.contains("nullenterBuilding(39);"));
        assertTrue(text(attacks, 0, R.id.TextView_Context).contains("Raven Hill"));
        assertTrue(text(attacks, 1, R.id.TextView_Time).contains("Oasis"));
        // Once the details are read, the state text is GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.TextView_State).getVisibility());
        assertTrue(p.controller(0).getLogLines().stream().anyMatch(l -> l.endsWith("Oakridge: read incoming attacks")));
    }

    @Test
    public void detailsWithoutVillageOpenAndClose() {
        Player p = Player.loggedIn();
        // An empty Intent carries no village id; finishing the activity must still destroy it
        // within 5000 ms.
        AttackDetailActivity detail = p.open(AttackDetailActivity.class, new Intent());
        detail.finish();
        assertTrue("closed", p.device.runUntil(detail::isDestroyed, 5000));
    }

    @Test
    public void detailsWithoutAccountCloseThemselves() {
        Player p = Player.start();
        Activity from = p.device.topActivity();
        // Without a login there is no account for village 2001, so after 200 ms the details
        // activity must no longer be on top.
        from.startActivity(new Intent(from, AttackDetailActivity.class).putExtra("tag.VillageId", 2001L));
        p.device.run(200);
        assertFalse(p.device.topActivity() instanceof AttackDetailActivity);
    }
}
