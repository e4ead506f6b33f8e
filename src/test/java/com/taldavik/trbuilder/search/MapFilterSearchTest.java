/*
 * Runs a map search from the search screen's second page and then filters what it found by
 * population. The search counts as finished when the page's prompt shows the centre and size it
 * used: the village at 12,-7 with a 10 by 10 area. The filter dialog's positive button opens a
 * separate result activity that lists only the villages within the typed range.
 */
package com.taldavik.trbuilder.search;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.activity.SearchFilterResultActivity;
import com.taldavik.trbuilder.ui_view.SearchCustomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldavik.trbuilder.search.SearchScreen.ok;
import static com.taldavik.trbuilder.search.SearchScreen.row;
import static com.taldavik.trbuilder.search.SearchScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Map search on the search screen's second page, then a data filter over what it found. */
@RunWith(RobolectricTestRunner.class)
public class MapFilterSearchTest {
    @Test
    public void mapSearchThenPopulationFilterListsMatchingVillages() {
        Player player = Player.loggedIn("src/test/resources/search/custom");
        SearchActivity screen = SearchScreen.open(player);
        // Swipes the pager to index 1 and returns the child view of that class.
        SearchCustomView page = SearchScreen.page(player, screen, 1, SearchCustomView.class);

        page.findViewById(R.id.Layout_CropSearch).performClick();
        Dialog dialog = player.dialog();
        type(dialog, R.id.EditText_AreaWidth, "10");
        type(dialog, R.id.EditText_AreaHeight, "10");
        ok(dialog);
        TextView prompt = page.findViewById(R.id.TextView_Prompt);
        // contentEquals compares against the CharSequence, so styled text still matches.
        assertTrue("search ends", player.device.runUntil(() -> "(12,-7) [10,10]".contentEquals(prompt.getText()), 30000));
        ListView found = page.findViewById(R.id.ListView_CropSearchResult);
        // All five villages found in the area are listed before any filter is applied.
        assertEquals(5, found.getAdapter().getCount());

        page.findViewById(R.id.LinearLayout_DataFilter).performClick();
        Dialog filter = player.dialog();
        ((CheckBox) filter.findViewById(R.id.CheckBox_Population)).setChecked(true);
        type(filter, R.id.EditText_Population_Min, "130");
        // The bounds are 130 to 300; of the five found villages, only one falls inside them.
        type(filter, R.id.EditText_Population_Max, "300");
        ok(filter);

        ListView result = player.top(SearchFilterResultActivity.class).findViewById(R.id.listView01);
        assertEquals(1, result.getAdapter().getCount());
        assertEquals("(10|-5) Elmwood", row(result, 0, R.id.TextView_Title));
        // The summary holds the owner's name among other text, so only containment is checked.
        assertTrue(row(result, 0, R.id.TextView_Summary).contains("Bob"));
    }
}
