/*
 * Runs a map search from the first village's command handler and, once the search has finished,
 * opens a filter dialog whose query is shown by another activity. The pieces share state on the
 * account. The command handler says whether a SEARCH_MAP search is running, account.searchCmd
 * holds the search center and size, and account.searchState tracks the idle, running and finished
 * steps. refresh runs from the constructor and on UPDATE_SEARCH. It moves searchState from 1 to 2
 * when the running search disappears, and that state is what unlocks the filter button.
 * SearchCustomAdapter lists account.searchItems and is recopied on each refresh.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.activity.SearchFilterResultActivity;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustUISearchCmd;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.data.SearchFilter;
import com.taldavik.trbuilder.dialog.SearchDialog;
import com.taldavik.trbuilder.dialog.SearchFilterDialog;
import com.taldavik.trbuilder.map.MapInfoDao;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class SearchCustomView extends BaseView {
    private final SearchActivity activity;  //SearchActivity的实例
    private final SearchCustomAdapter resultAdapter;
    /**
     * One filter object is reused across dialogs, so values from a previous filter dialog stay in
     * it for the next one.
     */
    private final SearchFilter filter = new SearchFilter();
    private final TextView dataFilterText;
    private final TextView promptText;
    private TextView searchButton;

    public SearchCustomView(SearchActivity activity) {
        super(activity);
        this.activity = activity;
        // The account is replaced with the current controller before any listener or refresh reads
        // it.
        account = AppManager.getCurrentController();
        View view = inflate(activity, R.layout.view_search_custom, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The listeners read searchButton, which is assigned later in the constructor. Clicks can
        // only arrive after construction, so the field is set by then.
        findViewById(R.id.Layout_CropSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while activity.checkInitialized() returns true.
                if (activity.checkInitialized())
                    return;

                // Searches are tracked on the handler of the village at index 0. While a search of
                // another type runs, a map search cannot start and a toast is shown instead.
                if (account.getAccountData().villages.get(0).custUICmdHandler.hasOtherSearch(CustUISearchCmd.SEARCH_MAP)) {
                    ToastUtil.show(R.string.Search_Prompt2);
                } else {
                    // With no map search running, the click opens SearchDialog to start one. With
                    // one running, the same click cancels every search on the handler.
                    if (!account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_MAP)) {
                        SearchDialog dialog = new SearchDialog(activity, account, activity.currentVillage, CustUISearchCmd.SEARCH_MAP);
                        dialog.show();
                    } else {
                        account.getAccountData().villages.get(0).custUICmdHandler.cancelSearches();
                        searchButton.setText(R.string.StartSearch);
                        // searchState: 0 for idle or stopped by the user,
                        // 1 while searching, and 2 once a search has finished. This click returns
                        // to 0, which disables the data filter.
                        account.searchState = 0;
                    }
                }
            }
        });

        findViewById(R.id.LinearLayout_DataFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.checkInitialized())
                    return;

                // The filter needs finished results. In states 0 and 1 the click only shows a
                // toast.
                if (account.searchState != 2) {
                    ToastUtil.show(R.string.DataFilter_Prompt2);
                    return;
                }

                SearchFilterDialog dialog = new SearchFilterDialog(activity, filter);
                dialog.show();
                // The dismiss listener reads filter when the dialog closes, so it sees whatever
                // the dialog wrote into the shared filter object.
                dialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A populationMin of -1 ends the dismissal without opening the result
                        // activity.
                        if (filter.populationMin == -1) {
                            return;
                        }

                        // The query is built from the filter, the search center in searchCmd and
                        // the account's aid. It is handed to SearchFilterResultActivity as the
                        // "sql" extra.
                        Intent intent = new Intent(activity, SearchFilterResultActivity.class);
                        intent.putExtra("sql", filter.buildQuery(
                                account.searchCmd.centerX,
                                account.searchCmd.centerY,
                                account.getAccountData().aid));
                        activity.startActivity(intent);
                    }
                });
            }
        });

        searchButton = (TextView) findViewById(R.id.TextView_Search);
        dataFilterText = (TextView) findViewById(R.id.TextView_DataFilter);
        promptText = (TextView) findViewById(R.id.TextView_Prompt);
        resultAdapter = new SearchCustomAdapter();
        ((ListView) findViewById(R.id.ListView_CropSearchResult)).setAdapter(resultAdapter);
        // Called last, once every field is assigned, so the button text, searchState and filter
        // colour match the handler from the start.
        refresh();
    }

    private void refresh() {
        if (activity.checkInitialized())
            return;

        if (account.getAccountData().villages.get(0).custUICmdHandler.containsSearch(CustUISearchCmd.SEARCH_MAP)) {
            // For example, a center of (10,-5) with width 7 and height 7 gives the StopSearch text
            // followed by "(10,-5) [7,7]". Seeing the search running forces state 1.
            searchButton.setText(String.format(Locale.ENGLISH, getResources().getString(R.string.StopSearch) + "(%d,%d) [%d,%d]", account.searchCmd.centerX, account.searchCmd.centerY, account.searchCmd.width, account.searchCmd.height));
            account.searchState = 1;
        } else {
            searchButton.setText(R.string.StartSearch);
            // Only a search that an earlier refresh saw running becomes finished. State 0 stays 0,
            // so a search cancelled by a click, which resets the state to 0, never unlocks the
            // filter.
            if (account.searchState == 1) {
                account.searchState = 2;
            }
        }

        // State 2 shows the filter label in black, with the searched area as the prompt. Every
        // other state greys the label and shows the DataFilter_Prompt2 text.
        if (account.searchState == 2) {
            dataFilterText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            promptText.setText(String.format(Locale.ENGLISH, "(%d,%d) [%d,%d]", account.searchCmd.centerX, account.searchCmd.centerY, account.searchCmd.width, account.searchCmd.height));
        } else {
            dataFilterText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            promptText.setText(R.string.DataFilter_Prompt2);
        }

        resultAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_SEARCH, 0))
            refresh();
    }

    /**
     * Mirrors account.searchItems. The list is empty while searchItems is null.
     */
    private class SearchCustomAdapter extends BaseAdapter {
        ArrayList<JsonSearchConvertItem> items = new ArrayList<>();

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
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_search_custom, parent, false);
            // A position past the copied items returns the row without filling it.
            if (position >= items.size())
                return convertView;
            JsonSearchConvertItem item = items.get(position);

            ImageView imageView = ((ImageView) convertView.findViewById(R.id.ImageView_MapItem));
            imageView.setImageResource(item.getIconResId());

            TextView textView = ((TextView) convertView.findViewById(R.id.TextView_Title));
            textView.setText(item.getTitle());

            textView = ((TextView) convertView.findViewById(R.id.TextView_Summary));
            textView.setText(item.getDescription());

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            items.clear();
            if (account.searchItems != null) {
                MapInfoDao dao = new MapInfoDao(account.account.server, account.account);
                dao.loadNearby(new ArrayList<JsonSearchConvertItem>(), activity.currentVillage.x, activity.currentVillage.y);
                // Collections.addAll copies the elements of the searchItems array in order.
                Collections.addAll(items, account.searchItems);
            }
            super.notifyDataSetChanged();
        }
    }
}
