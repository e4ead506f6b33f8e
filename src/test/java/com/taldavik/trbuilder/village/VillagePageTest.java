package com.taldavik.trbuilder.village;

import android.app.Dialog;
import android.widget.EditText;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.datahandler.VillageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldavik.trbuilder.village.BuildingPageTest.BASE;
import static com.taldavik.trbuilder.village.BuildingPageTest.loaded;
import static com.taldavik.trbuilder.village.MarketPageTest.MARKET;
import static com.taldavik.trbuilder.village.MarketPageTest.openPage;
import static org.junit.Assert.assertTrue;

/** Job 16: the general page of the village screen. */
@RunWith(RobolectricTestRunner.class)
public class VillagePageTest {

    @Test
    public void renameReachesGame() {
        Player p = Player.loggedIn("src/test/resources/village/rename", BASE);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 2);
        ((EditText) develop.findViewById(R.id.EditText_Name)).setText("Riverside");
        develop.findViewById(R.id.Button_Change).performClick();

        assertTrue("rename reached the game", p.device.runUntil(() -> loaded("villageRename('Riverside')"), 30000));
        assertTrue("new name read back", p.device.runUntil(() -> "Riverside".equals(village.name), 10000));
    }

    @Test
    public void tradeRouteAddReachesGame() {
        Player p = Player.loggedIn("src/test/resources/village/trade", MARKET);
        VillageData village = p.controller(0).getAccountData().villages.get(0);
        DevelopActivity develop = openPage(p, 2);
        develop.findViewById(R.id.button_refresh).performClick();
        android.view.View page = develop.findViewById(R.id.button_add);
        while (!(page instanceof com.taldavik.trbuilder.ui_view.DevelopVillageView))
            page = (android.view.View) page.getParent();
        com.taldavik.spinner.NiceSpinner targets = page.findViewById(R.id.Spinner_DestVillage);
        assertTrue("routes read", p.device.runUntil(() -> targets.getCount() == 1, 30000));

        develop.findViewById(R.id.button_add).performClick();
        Dialog d = p.dialog();
        ((EditText) d.findViewById(R.id.EditText_Wood)).setText("100");
        d.findViewById(R.id.positiveButton).performClick();
        assertTrue("route added", p.device.runUntil(() -> loaded("add(2002, 100, 0, 0, 0, 0, 1);"), 30000));
    }
}
