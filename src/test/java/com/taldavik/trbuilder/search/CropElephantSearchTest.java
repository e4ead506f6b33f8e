/*
 * Drives the search screen's first page the way a user would, under Robolectric. A click opens a
 * search dialog, and typed values plus the positive button start a search. The device loop then
 * runs until the first village's command handler no longer holds that search and the result list
 * has rows. The crop test checks three things: bad input is refused before anything is queued, a
 * map request reached the stubbed game server, and only the spot whose oasis bonus meets the
 * threshold is listed. The elephant test checks that a free oasis's tile details are loaded and
 * that the oasis with elephants is listed first.
 */
package com.taldavik.trbuilder.search;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.taldavik.trbuilder.search.SearchScreen.ok;
import static com.taldavik.trbuilder.search.SearchScreen.row;
import static com.taldavik.trbuilder.search.SearchScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Crop and elephant search from the search screen's first page (the village is at 12|-7). */
@RunWith(RobolectricTestRunner.class)
public class CropElephantSearchTest {
    /**
     * Start of the map request the crop search sends for the block around the village. Only this
     * prefix is matched, so the rest of the request may vary.
     */
    private static final String MAP_REQUEST = "callAjax('{\"cmd\":\"mapPositionData\",\"data\": {\"x\":17,\"y\":-4,";

    @Test
    public void cropSearchRefusesBadAreaThenListsSpotsWithEnoughOasisBonus() {
        // Logs in with the recorded server replies under the given folder; controller 0 is that
        // account.
        Player player = Player.loggedIn("src/test/resources/search/crop");
        AccountController account = player.controller(0);
        SearchActivity screen = SearchScreen.open(player);

        screen.findViewById(R.id.Layout_CropSearch).performClick();
        Dialog dialog = player.dialog();
        // refused: a size of 0, then a centre off the map; the dialog stays and nothing is queued
        type(dialog, R.id.EditText_AreaWidth, "0");
        type(dialog, R.id.EditText_AreaHeight, "10");
        ok(dialog);
        assertEquals("Width and height must not be 0", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.EditText_AreaWidth, "10");
        type(dialog, R.id.EditText_CoordinateY, "-401");
        ok(dialog);
        assertEquals("The center must lie within -400 to 400", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The handler must not hold search 2 after either refusal. The same id is awaited below
        // for the crop search to end.
        assertFalse(account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(2));

        type(dialog, R.id.EditText_CoordinateY, "-7");
        // Only spots whose neighbouring oases add up to at least 60% are kept.
        type(dialog, R.id.EditText_CropBonus, "60");
        ok(dialog);
        assertFalse(dialog.isShowing());

        ListView list = screen.findViewById(R.id.ListView_CropSearchResult);
        // Both conditions are needed because the handler may drop the search before or after the
        // adapter gets its rows. Waiting on only one could read an empty list.
        assertTrue("search ends", player.device.runUntil(() -> !account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(2)
                && list.getAdapter().getCount() > 0, 30000));
        // one map block around the village's area; tiles outside the 10x10 area are not counted
        assertTrue(GameServer.loads.toString(), GameServer.loads.stream().anyMatch(l -> l.contains(MAP_REQUEST)));
        // Only tiles inside the 10 by 10 area around 12|-7 are counted, although a whole map block
        // is loaded.
        assertEquals("6 fields searched", ((TextView) screen.findViewById(R.id.TextView_SearchInfo)).getText().toString());
        // the 15-crop spot with oases of 50% and 25% next to it; the one with no oasis is left out
        assertEquals(1, list.getAdapter().getCount());
        // 75% is the 50% and 25% oases added together, above the 60% asked for.
        assertEquals("(13|-6) 15 crop fields 75%", row(list, 0, R.id.TextView_Position, R.id.TextView_Type, R.id.TextView_CropBonus));
    }

    @Test
    public void elephantSearchReadsEachFreeOasisAndPutsElephantsFirst() {
        Player player = Player.loggedIn("src/test/resources/search/elephant");
        AccountController account = player.controller(0);
        SearchActivity screen = SearchScreen.open(player);

        screen.findViewById(R.id.LinearLayout_ElephantSearch).performClick();
        Dialog dialog = player.dialog();
        type(dialog, R.id.EditText_AreaWidth, "10");
        type(dialog, R.id.EditText_AreaHeight, "10");
        ok(dialog);

        ListView list = screen.findViewById(R.id.ListView_ElephantSearchResult);
        // Search 3 is the elephant search; the list must reach exactly two free oases.
        assertTrue("search ends", player.device.runUntil(() -> !account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(3)
                && list.getAdapter().getCount() == 2, 30000));
        // Shows that the tile details of the oasis at 14|-5 were requested, which is where its
        // animals are read from.
        assertTrue(GameServer.loads.toString(), GameServer.loads.stream().anyMatch(l -> l.contains("\"cmd\": \"viewTileDetails\",\"x\": 14,\"y\":-5")));
        // the oasis with elephants comes first, though it lies farther away
        assertEquals("(16|-9) 4.5", row(list, 0, R.id.TextView_Position));
        assertEquals("3", row(list, 0, R.id.TextView_Elephant10));
        assertEquals("(14|-5) 2.8", row(list, 1, R.id.TextView_Position));
    }
}
