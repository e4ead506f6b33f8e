/*
 * Lists the current account's villages with their coordinates, stored resources and capacities,
 * and opens a quick-action bar when a row is tapped. The bar offers Develop and Military, and each
 * starts its activity with the row position as "villageIndex". VillageAdapter copies the
 * controller's village list when it is built and again on each notifyDataSetChanged, so the shown
 * rows follow the account only after a notify. The six resource icons are loaded once and reused
 * for every row.
 */
package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.quickaction.ActionItem;
import com.taldavik.quickaction.QuickActionBar;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.datahandler.VillageData;

import java.util.ArrayList;
import java.util.Locale;

public class VillageListView extends LinearLayout {

    private Context context = null;

    public VillageListView(Context context) {
        super(context);
        this.context = context;

        View view = inflate(context, R.layout.view_list, null);
        addView(view);
        ListView lv = (ListView) findViewById(R.id.listView01);
        adapter = new VillageAdapter();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Holds the most recent bar. The action handlers read this field when they run, so
            // dismiss applies to the bar created by the latest tap.
            private QuickActionBar actionBar;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A new bar is built on each tap, anchored to the tapped row's operation icon.
                actionBar = new QuickActionBar(view.findViewById(R.id.ImageView_Operation));
                actionBar.addAction(new ActionItem(VillageListView.this.getResources().getString(R.string.develop),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent itent = new Intent(VillageListView.this.context, DevelopActivity.class);
                                // The position indexes the adapter's snapshot, which follows the
                                // controller's village order as of the last copy.
                                itent.putExtra("villageIndex", position);
                                VillageListView.this.context.startActivity(itent);
                                actionBar.dismiss();
                            }
                        }));

                actionBar.addAction(new ActionItem(VillageListView.this.getResources().getString(R.string.military),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent itent = new Intent(VillageListView.this.context, MilitaryActivity.class);
                                itent.putExtra("villageIndex", position);
                                VillageListView.this.context.startActivity(itent);
                                actionBar.dismiss();
                            }
                        }));
                // Animation style 4 as defined by QuickActionBar.
                actionBar.setAnimStyle(4);
                actionBar.show();

            }
        });
    }

    /**
     * Created in the constructor. getAdapter lets the owner call notifyDataSetChanged after
     * village data changes.
     */
    private VillageAdapter adapter;

    public VillageAdapter getAdapter() {
        return adapter;
    }

    public class VillageAdapter extends BaseAdapter {
        /**
         * Taken once when the adapter is built, so every refresh copies from the same account.
         */
        private AccountController controller = null;
        private ArrayList<VillageData> villages = new ArrayList<VillageData>();
        private final Drawable[] resourceIcons;

        public VillageAdapter() {
            controller = AppManager.getCurrentController();
            villages.addAll(controller.getAccountData().villages);
            // Order: wood, clay, iron, crop, warehouse, granary, matching imageView11 to
            // imageView16 in each row.
            resourceIcons = new Drawable[6];
            resourceIcons[0] = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.small_wood);
            resourceIcons[1] = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.small_clay);
            resourceIcons[2] = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.small_iron);
            resourceIcons[3] = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.small_crop);
            resourceIcons[4] = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.small_warehouse);
            resourceIcons[5] = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.small_granary);
        }

        public int getCount() {
            return villages.size();
        }

        public Object getItem(int position) {
            return villages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.item_villagelist, parent, false);
            final VillageData village = (VillageData) getItem(position);

            TextView tv = (TextView) convertView.findViewById(R.id.textView01);
            tv.setText(String.format(Locale.ENGLISH, "%s (%d,%d)", village.name, village.x, village.y));

            tv = (TextView) convertView.findViewById(R.id.textView02);
            // Cleared on every bind, so a recycled row shows no leftover text.
            tv.setText("");

            ((TextView) convertView.findViewById(R.id.textView11)).setText(String.format(Locale.ENGLISH,
                    "%-6d", (int) village.resInfo.storage.l1));
            ((TextView) convertView.findViewById(R.id.textView12)).setText(String.format(Locale.ENGLISH,
                    "%-6d", (int) village.resInfo.storage.l2));
            ((TextView) convertView.findViewById(R.id.textView13)).setText(String.format(Locale.ENGLISH,
                    "%-6d", (int) village.resInfo.storage.l3));
            ((TextView) convertView.findViewById(R.id.textView14)).setText(String.format(Locale.ENGLISH,
                    "%-6d", (int) village.resInfo.storage.l4));
            ((TextView) convertView.findViewById(R.id.textView15)).setText(String.format(Locale.ENGLISH,
                    "%-6d ", village.resInfo.maxStorage.l1));
            ((TextView) convertView.findViewById(R.id.textView16)).setText(String.format(Locale.ENGLISH,
                    "%-6d ", village.resInfo.maxStorage.l4));

            ((ImageView) convertView.findViewById(R.id.imageView11)).setImageDrawable(resourceIcons[0]);
            ((ImageView) convertView.findViewById(R.id.imageView12)).setImageDrawable(resourceIcons[1]);
            ((ImageView) convertView.findViewById(R.id.imageView13)).setImageDrawable(resourceIcons[2]);
            ((ImageView) convertView.findViewById(R.id.imageView14)).setImageDrawable(resourceIcons[3]);
            ((ImageView) convertView.findViewById(R.id.imageView15)).setImageDrawable(resourceIcons[4]);
            ((ImageView) convertView.findViewById(R.id.imageView16)).setImageDrawable(resourceIcons[5]);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The snapshot is replaced before the base call, so added or removed villages change
            // the row count.
            villages.clear();
            villages.addAll(controller.getAccountData().villages);
            super.notifyDataSetChanged();
        }

    }

}
