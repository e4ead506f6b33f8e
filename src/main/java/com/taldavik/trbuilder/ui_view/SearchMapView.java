/*
 * Searches the locally cached world map for accounts whose population has barely changed, lists
 * them grouped by account with a checkbox on each village, and sends the checked villages to an
 * attack or farm-list import. The query button opens InactiveQueryDialog with the shared criteria
 * object and the number of days the map cache covers. When an UPDATE_INACTIVE flag later reaches
 * onUpdate, queryInactive builds SQL from the criteria, refills results and redraws the list and
 * map prompt. Both export buttons share one listener that opens an export dialog and queues
 * commands for every checked village row when the dialog is dismissed.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.command_ui.CustUIFarmlistImportCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.dialog.ExportAttackDialog;
import com.taldavik.trbuilder.dialog.ExportFarmlistDialog;
import com.taldavik.trbuilder.dialog.InactiveQueryDialog;
import com.taldavik.trbuilder.map.InactiveInfo;
import com.taldavik.trbuilder.map.Span;
import com.taldavik.trbuilder.map.XWorldDao;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class SearchMapView extends BaseView {
    /**
     * Used to inflate list rows, to check whether the account is ready before exporting, and to
     * close the screen once an export has been queued.
     */
    private final SearchActivity activity;

    /**
     * Filled in through InactiveQueryDialog and read by queryInactive. maxPopChange and daysAgo
     * are always applied, and each other group only when its use flag is set.
     */
    private final SearchCriteria criteria;
    /**
     * Flat list holding account header entries (isAccount true) and their village entries in query
     * order. The adapter shows it as is, and the export loops scan it for selected village
     * entries.
     */
    private final ArrayList<InactiveInfo> results;
    private final ResultAdapter resultAdapter;

    public class SearchCriteria {
        public boolean useDistance = false;
        public int centerX;
        public int centerY;
        public int minDistance;
        public int maxDistance;

        public boolean usePopulation = false;
        public int minPopulation;
        public int maxPopulation;

        public boolean useAlliance = false;
        public String allianceName;

        public boolean useAccountName = false;
        public String accountName;

        public boolean useOwnAlliance = false;

        public int maxPopChange;
        public int daysAgo;
    }

    /**
     * Positions map one to one onto results, so the row index also serves as the item id.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_text_check, parent, false);

            final InactiveInfo info = results.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.TextView_Text);

            CheckBox selectBox = (CheckBox) convertView.findViewById(R.id.checkBox_Village);
            // The listener is replaced before setChecked runs below. On a recycled row, the old
            // listener would otherwise write this row's checked state into the previous row's
            // InactiveInfo.
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    info.selected = isChecked;
                }
            });
            // Header rows index the cached tribe names from zero, so tribe 1 reads tribes[0]. The
            // grey background and hidden checkbox keep headers from being selected.
            if (info.isAccount) {
                String accountText = String.format(getContext().getResources().getString(R.string.Inactive_Account_Info),
                        info.accountName, info.totalPop, info.popChange, info.allianceName);
                tv.setText(String.format(Locale.ENGLISH, "%s%s", accountText,
                        AppManager.getInstance().cache.tribes[info.tribe - 1]));
                tv.setBackgroundColor(0xFFAAAAAA);
                selectBox.setVisibility(View.GONE);
            } else {
                tv.setText(String.format(getContext().getResources().getString(R.string.Inactive_Village_Info),
                        info.villageName, info.x, info.y, info.population));
                tv.setBackgroundColor(0xFFFFFFFF);
                selectBox.setVisibility(View.VISIBLE);
                // Restores the stored choice on a reused row. The listener fires with the same
                // value, so info.selected does not change.
                selectBox.setChecked(info.selected);
            }
            return convertView;
        }
    }

    /**
     * Taken once when the view is built; every query and export afterwards works on this account.
     */
    private AccountController controller = null;

    /**
     * Holds the cache id and its start and end times in seconds. It is reloaded by
     * refreshMapPrompt and read by the query button.
     */
    private Span mapInfo;

    public SearchMapView(SearchActivity activity) {
        super(activity);
        this.activity = activity;

        controller = AppManager.getCurrentController();
        criteria = new SearchCriteria();
        results = new ArrayList<>();
        resultAdapter = new ResultAdapter();

        View view = inflate(activity, R.layout.view_search_map, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Runs before any click handler can fire, because the query button reads mapInfo.
        refreshMapPrompt();

        Button mapButton = (Button) findViewById(R.id.button_query_inactive);
        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Converts the cache span from seconds to whole days plus one. A span of 172800 s
                // gives 2 + 1 = 3 days.
                int days = (int) (Math.floor((mapInfo.end - mapInfo.start) / (24 * 60 * 60)) + 1);
                // The dialog receives the same criteria object that queryInactive reads later, so
                // values set through it reach the query.
                new InactiveQueryDialog(SearchMapView.this.activity, controller, criteria, days).show();
            }
        });

        ListView lv = (ListView) findViewById(R.id.listView_result);
        lv.setAdapter(resultAdapter);

        Button exportFarmlistButton = (Button) findViewById(R.id.button_export_to_farmlist);
        Button exportAttacklistButton = (Button) findViewById(R.id.button_export_to_attacklist);
        // Both export buttons use this listener, and the button id picks the path below.
        OnClickListener exportListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same filter as the export loops, so header rows never count as
                // selected.
                if (getSelectNumber() == 0) {
                    ToastUtil.show(R.string.Export_Farmlist_Prompt1);
                    return;
                }
                if (activity.checkInitialized()
                        || SearchMapView.this.controller.getAccountData().getVillageById(controller.selectedVillageId) == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                final boolean bFarmList = v.getId() == R.id.button_export_to_farmlist;
                final CustAttackCmd attackCmd = new CustAttackCmd();
                // The dismiss handlers stop while bPause is still true. Only a dialog that clears
                // it on the shared command leads to an export.
                attackCmd.bPause = true;
                if (bFarmList) {
                    final ExportFarmlistDialog dialog = new ExportFarmlistDialog(getContext(),
                            controller.getAccountData().getVillageById(controller.selectedVillageId), attackCmd);
                    dialog.show();
                    dialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (attackCmd.bPause)
                                return;
                            // Commands go to the village chosen in the dialog, which may differ
                            // from the selected village the dialog opened with.
                            int villageId = (int) dialog.getSelectedVillageId();

                            ArrayList<CustAttackCmd> list = new ArrayList<>();
                            for (InactiveInfo info : results) {
                                if (info.selected && !info.isAccount) {
                                    // Each target is a copy of the dialog's settings with only the
                                    // coordinates changed. Header rows are skipped because they
                                    // carry no village.
                                    CustAttackCmd cmd = new CustAttackCmd(attackCmd);
                                    cmd.target_x = info.x;
                                    cmd.target_y = info.y;
                                    list.add(cmd);
                                }
                            }
                            VillageData village = controller.getAccountData().getVillageById(villageId);
                            CustUIFarmlistImportCmd farmCmd = new CustUIFarmlistImportCmd(village, list);
                            // The farm-list name entered in the dialog travels in the target field
                            // of the template command.
                            farmCmd.baseListName = attackCmd.target;
                            village.custUICmdHandler.addCommand(farmCmd, -1);
                            ToastUtil.show(R.string.Export_Begin);
                            SearchMapView.this.activity.finish();
                        }
                    });
                } else {
                    final ExportAttackDialog dialog = new ExportAttackDialog(getContext(),
                            controller.getAccountData().getVillageById(controller.selectedVillageId), attackCmd);
                    dialog.show();
                    dialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (attackCmd.bPause)
                                return;

                            int villageId = (int) dialog.getSelectedVillageId();
                            for (InactiveInfo info : results) {
                                if (info.selected && !info.isAccount) {
                                    CustAttackCmd cmd = new CustAttackCmd(attackCmd);
                                    cmd.target_x = info.x;
                                    cmd.target_y = info.y;
                                    // Attack commands are added one at a time straight to the
                                    // chosen village's handler, with no batch command.
                                    controller.getAccountData().getVillageById(villageId).custAttackCmdHandler
                                            .addCommand(cmd);
                                }
                            }
                            // Tells views showing that village's attack list to redraw with the
                            // new commands.
                            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
                                    villageId);
                            ToastUtil.show(R.string.Export_Success);
                            SearchMapView.this.activity.finish();
                        }
                    });
                }
            }
        };

        exportFarmlistButton.setOnClickListener(exportListener);
        exportAttacklistButton.setOnClickListener(exportListener);
    }

    /**
     * Counts checked village rows and ignores headers, e.g. one header and two checked villages
     * give 2.
     */
    private int getSelectNumber() {
        int count = 0;
        for (InactiveInfo info : results) {
            if (info.selected && !info.isAccount)
                ++count;
        }
        return count;
    }

    private void refreshMapPrompt() {
        // Reloads the cache info on every call, so the prompt and the day count used by the query
        // button follow the latest cache.
        mapInfo = new XWorldDao(controller.getServer()).getMapCacheInfo();
        String prompt = AppContext.getContext().getResources().getString(R.string.Map_prompt);
        // Cache times are seconds and Date expects milliseconds. The 1000L keeps the
        // multiplication in long arithmetic.
        Date sDate = new Date(mapInfo.start * 1000L);
        Date eDate = new Date(mapInfo.end * 1000L);
        prompt = String.format(prompt, mapInfo.id, AccountController.dateFormat.format(sDate),
                AccountController.dateFormat.format(eDate));
        ((TextView) findViewById(R.id.textView_map_prompt)).setText(prompt);
    }

    @SuppressLint("DefaultLocale")
    private void queryInactive() {

        String subQuery;
        String query;
        // Start of the look-back window, e.g. daysAgo 3 means three days before now.
        long dawn = System.currentTimeMillis() - criteria.daysAgo * 24L * 60 * 60 * 1000;
        // Rounds down to a whole multiple of a day in epoch time, which is midnight UTC, and then
        // converts to seconds to match pop_count.time.
        dawn -= dawn % (24 * 60 * 60 * 1000);
        dawn /= 1000;

        String distanceCondition = "";
        // Compares squared distance with squared bounds, which avoids a square root in SQL. Center
        // (0,0) with min 5 and max 10 keeps tiles whose squared distance is between 25 and 100
        // inclusive.
        if (criteria.useDistance) {
            distanceCondition = String
                    .format(Locale.ENGLISH,
                            "and (x - %d) * (x - %d) + (y - %d) * (y - %d) between %d and %d ",
                            criteria.centerX, criteria.centerX, criteria.centerY, criteria.centerY,
                            criteria.minDistance * criteria.minDistance, criteria.maxDistance
                                    * criteria.maxDistance);
        }
        String conditions = "";
        if (criteria.usePopulation) {
            // Both population bounds are strict, so min 100 and max 500 keep 101 through 499.
            conditions += String.format(Locale.ENGLISH,
                    "x_world.population < %d and x_world.population > %d ", criteria.maxPopulation,
                    criteria.minPopulation);
        }
        if (criteria.useAlliance) {
            if (conditions.length() != 0)
                conditions += "and ";
            // quotes are doubled so the name stays inside the SQL literal
            conditions += String.format(Locale.ENGLISH, "x_world.alliance_name like '%%%s%%' ",
                    String.valueOf(criteria.allianceName).replace("'", "''"));
        }
        if (criteria.useAccountName) {
            if (conditions.length() != 0)
                conditions += "and ";
            conditions += String.format(Locale.ENGLISH, "x_world.account_name like '%%%s%%' ",
                    String.valueOf(criteria.accountName).replace("'", "''"));
        }
        if (criteria.useOwnAlliance) {
            if (conditions.length() != 0)
                conditions += "and ";
            conditions += "x_world.alliance_Id <> " + controller.getAccountData().aid + " ";
        }
        // Each clause already ends with a space, and the leading " and " joins the group onto the
        // fixed where clause.
        if (conditions.length() != 0)
            conditions = " and " + conditions;

        subQuery = "pop_change.population as total_pop,pop_change.change,x_world.*";
        // The inner select takes pop_count rows newer than dawn, groups them per account and sets
        // change to the largest population minus the smallest. Accounts whose change is at most
        // maxPopChange are joined to their x_world villages, and only tribes 1 to 3 are kept.
        // Sorting by account id keeps each account's villages next to each other for the grouping
        // loop.
        query = String
                .format(Locale.ENGLISH,
                        "select %s from (select *,max(population) - min(population) as change  from pop_count where time > %d group by account_id) as pop_change,x_world where pop_change.change <= %d and x_world.tribe <= 3 %s %sand pop_change.account_id = x_world.account_id order by x_world.account_id",
                        subQuery, dawn, criteria.maxPopChange, distanceCondition, conditions);

        XWorldDao dao = new XWorldDao(controller.getServer());
        ArrayList<InactiveInfo> rows = dao.getInactiveInfo(query);

        // Earlier results and their checkbox choices are dropped on every query.
        results.clear();
        int last = 0;
        // each account gets a header row before its villages
        for (InactiveInfo row : rows) {
            // Depends on the account-id ordering of the query: a header is added only when the id
            // differs from the previous row's.
            if (row.accountId != last)
                results.add(new InactiveInfo(row, true));
            results.add(new InactiveInfo(row, false));
            last = row.accountId;
        }
        resultAdapter.notifyDataSetChanged();

        // Refreshes the prompt so it shows the cache the query just read.
        refreshMapPrompt();
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flagList) {
        // Queries are triggered only by this flag, for example after the search dialog has filled
        // in the criteria.
        if (ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_INACTIVE, -1)) {
            queryInactive();
        }
    }
}
