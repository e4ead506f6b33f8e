package com.taldavik.trbuilder.search;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AccountManagerActivity;
import com.taldavik.trbuilder.activity.MainActivity;
import com.taldavik.trbuilder.activity.SearchActivity;

/** Test helper: the search screen as a person reaches it, and the small steps on it. */
class SearchScreen {
    /** From the account manager: the account's row opens its pages, the profile's search tile the search screen. */
    static SearchActivity open(Player player) {
        ListView accounts = player.top(AccountManagerActivity.class).findViewById(R.id.ListView_Accounts);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        player.top(MainActivity.class).findViewById(R.id.Layout_CropSearch).performClick();
        return player.top(SearchActivity.class);
    }

    /** Shows the search screen's page of the given class (0 crop and elephant, 1 map search, 2 world map). */
    static <T extends View> T page(Player player, SearchActivity screen, int index, Class<T> cls) {
        ViewPager pager = screen.findViewById(R.id.view_pager);
        pager.setCurrentItem(index);
        player.device.run(100);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (cls.isInstance(pager.getChildAt(i)))
                return cls.cast(pager.getChildAt(i));
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void ok(Dialog dialog) {
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    /** The texts of the given views of a list's row, as the list's adapter draws it. */
    static String row(ListView list, int position, int... ids) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : ids)
            text.append(((TextView) row.findViewById(id)).getText()).append(' ');
        return text.toString().trim();
    }
}
