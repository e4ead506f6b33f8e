/*
 * Drives two searches from the first village's command handler, one for SEARCH_FARM and one for
 * SEARCH_ANIMAL, and shows the results of the type account.searchCmd reports. Each header click
 * starts its search through SearchDialog, cancels it if it is running, or shows a toast while the
 * other type runs. refresh runs on UPDATE_SEARCH. It relabels the headers from the handler, then
 * uses searchCmd.getType() to choose which result panel is visible and to recopy that panel's
 * adapter. CropAdapter mirrors account.searchList, and ElephantAdapter mirrors
 * account.searchHistory.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.command_ui.CustUISearchCmd;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.dialog.SearchDialog;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class SearchGeneralView extends BaseView {
    private final SearchActivity activity;  //SearchActivity的实例
    private final CropAdapter cropAdapter;
    private final ElephantAdapter elephantAdapter;
    /**
     * refresh makes at most one of these panels visible at a time.
     */
    private final LinearLayout cropResultLayout, elephantResultLayout;
    private TextView cropSearchText, elephantSearchText;

    public SearchGeneralView(SearchActivity activity) {
        super(activity);
        this.activity = activity;
        View view = inflate(activity, R.layout.view_search_general, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        findViewById(R.id.Layout_CropSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.checkInitialized())
                    return;

                // hasOtherSearch stops a farm search from starting while a search of another type
                // is running.
                if (account.getAccountData().villages.get(0).custUICmdHandler.hasOtherSearch(CustUISearchCmd.SEARCH_FARM)) {
                    ToastUtil.show(R.string.Search_Prompt2);
                } else {
                    if (!account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_FARM)) {
                        SearchDialog dialog = new SearchDialog(activity, account, activity.currentVillage, CustUISearchCmd.SEARCH_FARM);
                        dialog.show();
                    } else {
                        // cancelSearches stops every search on the handler. Only the crop label is
                        // reset here, and refresh relabels both labels on the next UPDATE_SEARCH
                        // with neither search running.
                        account.getAccountData().villages.get(0).custUICmdHandler.cancelSearches();
                        cropSearchText.setText(R.string.SearchFarm);
                    }
                }
            }
        });

        findViewById(R.id.LinearLayout_ElephantSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.checkInitialized())
                    return;

                // The same start, cancel or refuse logic as the crop header, applied to
                // SEARCH_ANIMAL.
                if (account.getAccountData().villages.get(0).custUICmdHandler.hasOtherSearch(CustUISearchCmd.SEARCH_ANIMAL)) {
                    ToastUtil.show(R.string.Search_Prompt2);
                } else {
                    if (!account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_ANIMAL)) {
                        SearchDialog dialog = new SearchDialog(activity, account, activity.currentVillage, CustUISearchCmd.SEARCH_ANIMAL);
                        dialog.show();
                    } else {
                        account.getAccountData().villages.get(0).custUICmdHandler.cancelSearches();
                        elephantSearchText.setText(R.string.SearchElephant);
                    }
                }
            }
        });

        // Assigned after the listeners are attached. The listeners only read these labels on a
        // click, which comes after construction.
        cropSearchText = (TextView) findViewById(R.id.TextView_CropSearch);
        elephantSearchText = (TextView) findViewById(R.id.TextView_ElephantSearch);

        // The size check lets construction go ahead on an account with no villages, in which case
        // the label keeps its layout text. For example, a center of (10,-5) and a size of 7 by 7
        // shows the StopSearch text followed by "(10,-5) [7,7]".
        if (account.getAccountData().villages.size() > 0 && account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_FARM)) {
            cropSearchText.setText(String.format(Locale.ENGLISH, "%s(%d,%d) [%d,%d]", getResources().getString(R.string.StopSearch), account.searchCmd.centerX, account.searchCmd.centerY, account.searchCmd.width, account.searchCmd.height));
        }

        if (account.getAccountData().villages.size() > 0 && account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_ANIMAL)) {
            elephantSearchText.setText(String.format(Locale.ENGLISH, "%s(%d,%d) [%d,%d]", getResources().getString(R.string.StopSearch), account.searchCmd.centerX, account.searchCmd.centerY, account.searchCmd.width, account.searchCmd.height));
        }

        cropAdapter = new CropAdapter();
        ((ListView) findViewById(R.id.ListView_CropSearchResult)).setAdapter(cropAdapter);
        elephantAdapter = new ElephantAdapter();
        ((ListView) findViewById(R.id.ListView_ElephantSearchResult)).setAdapter(elephantAdapter);

        cropResultLayout = (LinearLayout) findViewById(R.id.LinearLayout_CropSearchResult);
        elephantResultLayout = (LinearLayout) findViewById(R.id.LinearLayout_ElephantSearchResult);
        // Both panels start hidden. refresh() shows one panel once searchCmd reports type 2 or 3.
        cropResultLayout.setVisibility(GONE);
        elephantResultLayout.setVisibility(GONE);
    }

    private void refresh() {
        if (activity.checkInitialized())
            return;

        // This is an else-if chain. While a farm search runs, only the crop label is updated and
        // the elephant label keeps its text. With neither search running, both labels go back to
        // their start texts.
        if (account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_FARM)) {
            cropSearchText.setText(String.format(Locale.ENGLISH, "%s(%d,%d) [%d,%d]", getResources().getString(R.string.StopSearch), account.searchCmd.centerX, account.searchCmd.centerY, account.searchCmd.width, account.searchCmd.height));
        } else if (account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_ANIMAL)) {
            elephantSearchText.setText(String.format(Locale.ENGLISH, "%s(%d,%d) [%d,%d]", getResources().getString(R.string.StopSearch), account.searchCmd.centerX, account.searchCmd.centerY, account.searchCmd.width, account.searchCmd.height));
        } else {
            cropSearchText.setText(R.string.SearchFarm);
            elephantSearchText.setText(R.string.SearchElephant);
        }

        // Shows the searched count through the Searched format string and swaps the panels. Only
        // the visible panel's adapter is recopied, so the hidden one may still hold older rows. A
        // type equal to neither constant leaves both panels as they were.
        if (account.searchCmd.getType() == CustUISearchCmd.SEARCH_FARM) {
            ((TextView) findViewById(R.id.TextView_SearchInfo)).setText(String.format(getResources().getString(R.string.Searched), account.searchCmd.searched));
            cropResultLayout.setVisibility(VISIBLE);
            elephantResultLayout.setVisibility(GONE);
            cropAdapter.notifyDataSetChanged();
        }

        if (account.searchCmd.getType() == CustUISearchCmd.SEARCH_ANIMAL) {
            ((TextView) findViewById(R.id.TextView_SearchInfo)).setText(String.format(getResources().getString(R.string.Searched), account.searchCmd.searched));
            cropResultLayout.setVisibility(GONE);
            elephantResultLayout.setVisibility(VISIBLE);
            elephantAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_SEARCH, 0))
            refresh();
    }

    //大象集结的item集合
    public class ElephantAdapter extends BaseAdapter {
        /**
         * Copied from account.searchHistory. It is empty if that was null at construction.
         */
        final ArrayList<JsonSearchConvertItem> items = new ArrayList<JsonSearchConvertItem>();

        /**
         * Starts with an empty list if searchHistory is null at construction time.
         */
        public ElephantAdapter() {
            if (account.searchHistory != null) {
                items.addAll(account.searchHistory);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_search_general_elephant, parent, false);
            JsonSearchConvertItem item = items.get(position);

            TextView textView;
            // Fills ten count views from animals[0] to animals[9] by adding i to the id of
            // TextView_Elephant1. This relies on those ten ids being consecutive and on animals
            // holding at least ten entries.
            for (int i = 0, Id = R.id.TextView_Elephant1; i < 10; Id++, i++) {
                textView = ((TextView) convertView.findViewById(Id));
                textView.setText(String.format(Locale.ENGLISH, "%d", item.animals[i]));
            }

            textView = ((TextView) convertView.findViewById(R.id.TextView_Position));
            // Takes the square root of item.distance, so that field holds a squared distance. For
            // example, x 12, y -3 and distance 50 show "(12|-3) 7.1".
            textView.setText(String.format(Locale.ENGLISH, "(%d|%d) %.1f", item.x, item.y, Math.sqrt(item.distance)));

            // A count above zero in animals[9] paints the row red. Other rows are set to white,
            // which clears the red from a recycled row.
            if (item.animals[9] > 0) {
                convertView.setBackgroundColor(Color.RED);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            items.clear();
            // Re-copies searchHistory before the ListView is notified.
            items.addAll(account.searchHistory);
            super.notifyDataSetChanged();
        }
    }

    //农田集结的item集合
    public class CropAdapter extends BaseAdapter {
        /**
         * Copied from searchList, and empty if that list was null at construction.
         */
        final ArrayList<JsonSearchConvertItem> items = new ArrayList<JsonSearchConvertItem>();

        public CropAdapter() {
            if (account.searchList != null) {
                items.addAll(account.searchList);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_search_general_crop, parent, false);
            JsonSearchConvertItem item = items.get(position);

            TextView textView = ((TextView) convertView.findViewById(R.id.TextView_Distance));
            // Uses the straight-line distance from the current search center. For example, an item
            // at (13,4) with the center at (10,0) gives 9 + 16 = 25, shown as "5.0".
            double distance = Math.sqrt(square(item.x - account.searchCmd.centerX) + square(item.y - account.searchCmd.centerY));
            textView.setText(String.format(Locale.ENGLISH, "%.1f", distance));

            textView = ((TextView) convertView.findViewById(R.id.TextView_Position));
            textView.setText(String.format(Locale.ENGLISH, "(%d|%d)", item.x, item.y));

            textView = ((TextView) convertView.findViewById(R.id.TextView_Type));
            // dorf1MapIndex is treated as 1-based: its row is dorf1MapIndex - 1 in
            // ItemTables.fieldCounts, and column 3 of that row is shown through the CropType
            // format.
            textView.setText(String.format(getResources().getString(R.string.CropType), ItemTables.fieldCounts[item.dorf1MapIndex - 1][3]));

            textView = ((TextView) convertView.findViewById(R.id.TextView_CropBonus));
            // resBonus[3] is printed with a percent sign, for example 25 becomes "25%". The "%%"
            // in the format is the escaped percent.
            textView.setText(String.format(Locale.ENGLISH, "%d%%", item.resBonus[3]));

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clears first so rows that are gone from searchList disappear, then recopies it
            // before the ListView redraws.
            items.clear();
            // Re-copies searchList before the ListView is notified.
            items.addAll(account.searchList);
            super.notifyDataSetChanged();
        }

        /**
         * Integer square of a coordinate difference, used in the distance sum in getView.
         */
        private int square(int n) {
            return n * n;
        }
    }
}
