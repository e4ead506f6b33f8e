/*
 * Shows one village's building sites, the constructions now in progress and the queue of custom
 * build commands, and lets the user edit that queue. A grid, two lists and their three adapters
 * all read from the village passed to setVillage. Before that call the grid is empty, and most
 * click handlers only show a prompt. Taps open build, auto-build and bonus dialogs, or a popup
 * menu that deletes, reorders, clears, imports or exports commands through the village's command
 * handler. onUpdate refreshes only the lists whose update flags name this village.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.quickaction.ActionItem;
import com.taldavik.quickaction.QuickActionBar;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.building.BuildingCosts;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.JsonBuilding;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.dialog.AutoBuildDorf1Dialog;
import com.taldavik.trbuilder.dialog.AutoBuildDorf2Dialog;
import com.taldavik.trbuilder.dialog.BuildDialog;
import com.taldavik.trbuilder.dialog.CommonEditDialog;
import com.taldavik.trbuilder.dialog.ListPickerDialog;
import com.taldavik.trbuilder.dialog.ResBonusDialog;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher.UpdateFlag;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Silences the lint warning about a custom view that lacks the standard constructors; this view
 * can only be built from a DevelopActivity.
 */
@SuppressLint("ViewConstructor")
public class BuildingView extends BaseView {
    /**
     * Shows the names of the chosen resource bonus buildings. updateResBonusText fills it, and it
     * is assigned at the end of the constructor, after all listeners are wired.
     */
    private final TextView resBonusText;
    /**
     * Stays null until setVillage. Adapters and handlers read this field at the moment they run,
     * so they always see the village most recently set.
     */
    private VillageData village = null;

    // UI
    private DevelopActivity activity = null;
    /**
     * Backs the site grid. It reports 40 rows once a village is set.
     */
    private SiteAdapter siteAdapter = null;
    /**
     * Backs the list of constructions in progress. It reloads its rows from the village on each
     * notifyDataSetChanged.
     */
    private OnBuildingAdapter onBuildingAdapter = null;
    /**
     * Backs the command queue list. Each notify copies the handler's commands again.
     */
    private BuildCmdAdapter buildCmdAdapter = null;

    /**
     * Holds the row of the command list last tapped. Popup actions read it when they are chosen,
     * so a later tap that opens a new menu changes what they act on.
     */
    private int selectedIndex = 0;
    /**
     * One field shared by the command-row popup and the More popup. Each menu that opens replaces
     * it, and each action dismisses whichever bar is current.
     */
    private QuickActionBar popupMenu = null;

    /**
     * Inflates the layout, then looks up each child by id and attaches an adapter or click
     * listener. The layout must contain every id used here, or findViewById returns null and the
     * setup calls fail.
     */
    public BuildingView(final DevelopActivity activity) {
        super(activity);
        this.activity = activity;

        this.addView(inflate(activity, R.layout.view_building, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        GridView gv_fields_overview = (GridView) this.findViewById(R.id.GridView_Site);
        this.siteAdapter = new SiteAdapter();
        gv_fields_overview.setAdapter(this.siteAdapter);
        gv_fields_overview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The village is needed below, and stale activity data is refused the same way.
                // Every handler that opens a dialog repeats this guard.
                if (activity.needsRefresh() || village == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }
                // A gid of 0 on the first site is taken to mean site data has not arrived yet.
                if (village.siteInfo[0].getGid() == 0) {
                    ToastUtil.show(R.string.getting_data);
                    return;
                }
                // Grid positions count from 0 and site ids from 1; for example, position 0 is site
                // 1.
                final int siteId = position + 1;
                int status = village.getBuildableStatus(siteId);
                // Taps on sites that allow no action are ignored quietly. getView hides the action
                // icon for the same status.
                if (status == VillageData.BUILDABLE_NONE) {
                    return;
                }
                new BuildDialog(activity, village, siteId).show();
            }

        });

        ListView lv_onbuilding = (ListView) this.findViewById(R.id.ListView_OnBuilding);
        this.onBuildingAdapter = new OnBuildingAdapter();
        lv_onbuilding.setAdapter(this.onBuildingAdapter);

        ListView lv_buildcmds = (ListView) this.findViewById(R.id.ListView_BuildCmd);
        this.buildCmdAdapter = new BuildCmdAdapter();
        lv_buildcmds.setAdapter(this.buildCmdAdapter);
        lv_buildcmds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Builds a new bar on each tap, anchored at the tapped row's popup icon, so
                // actions never pile up from earlier taps.
                popupMenu = new QuickActionBar(view.findViewById(R.id.ImageView_Popup));

                selectedIndex = position;

                // Actions are added only for the flags set on this command. If getCmdAt returns
                // null, none is added, and the bar is still shown.
                CustBuildCmd build_cmd = village.custBuildCmdHandler.getCmdAt(position);

                if (build_cmd != null && build_cmd.canDelete) {
                    popupMenu.addAction(new ActionItem(account.getStrings().delete, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checks the stored index against the current queue size, because the
                            // queue can change between opening the menu and choosing Delete.
                            if (selectedIndex < village.custBuildCmdHandler.getCommandCount()) {
                                // After the removal, build dates are recomputed for the shorter
                                // queue. Flags are refreshed from the removed index onward, and
                                // site state is rebuilt with Integer.MAX_VALUE, the same argument
                                // the clear action passes.
                                village.custBuildCmdHandler.removeCommandAt(selectedIndex);
                                village.custBuildCmdHandler.updateBuildDates();
                                village.custBuildCmdHandler.refreshCommandFlags(selectedIndex);
                                village.custBuildCmdHandler.rebuildSiteState(Integer.MAX_VALUE);

                                buildCmdAdapter.notifyDataSetChanged();
                                siteAdapter.notifyDataSetChanged();
                            }
                            popupMenu.dismiss();
                        }
                    }));
                }
                if (build_cmd != null && build_cmd.canMoveDown) {
                    popupMenu.addAction(new ActionItem(account.getStrings().moveDown, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Looks the command up again by the stored index when the action runs,
                            // rather than using the command captured when the menu opened.
                            CustBuildCmd build_cmd = village.custBuildCmdHandler.getCmdAt(selectedIndex);
                            if (build_cmd != null) {
                                village.custBuildCmdHandler.removeCmd(build_cmd);
                                // Moving down is a remove, then an insert one slot later. Example:
                                // with [A,B,C] and A at index 0, removing gives [B,C], and
                                // inserting at 1 gives [B,A,C].
                                village.custBuildCmdHandler.insertCmd(build_cmd, selectedIndex + 1);
                                village.custBuildCmdHandler.updateBuildDates();
                            }
                            // Both adapters are notified even when no command was found at the
                            // index.
                            buildCmdAdapter.notifyDataSetChanged();
                            siteAdapter.notifyDataSetChanged();
                            popupMenu.dismiss();
                        }
                    }));
                }
                if (build_cmd != null && build_cmd.canMoveUp) {
                    popupMenu.addAction(new ActionItem(account.getStrings().moveUp, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CustBuildCmd build_cmd = village.custBuildCmdHandler.getCmdAt(selectedIndex);
                            if (build_cmd != null) {
                                village.custBuildCmdHandler.removeCmd(build_cmd);
                                // Moving up reinserts one slot earlier. Example: with [A,B,C] and
                                // C at index 2, removing gives [A,B], and inserting at 1 gives
                                // [A,C,B].
                                village.custBuildCmdHandler.insertCmd(build_cmd, selectedIndex - 1);
                                village.custBuildCmdHandler.updateBuildDates();

                                buildCmdAdapter.notifyDataSetChanged();
                                siteAdapter.notifyDataSetChanged();

                            }
                            popupMenu.dismiss();
                        }
                    }));
                }
                popupMenu.setAnimStyle(4);
                popupMenu.show();
            }

        });

        // Opens the dorf1 auto-build dialog for the current village, after the same guard as the
        // site grid.
        RelativeLayout layout_autobuild_dorf1 = (RelativeLayout) this.findViewById(R.id.Layout_AutoBuild_Dorf1);
        layout_autobuild_dorf1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.needsRefresh() || village == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                new AutoBuildDorf1Dialog(activity, village).show();
            }

        });
        // Opens the dorf2 auto-build dialog for the current village, with the same guard.
        RelativeLayout layout_autobuild_dorf2 = (RelativeLayout) this.findViewById(R.id.Layout_AutoBuild_Dorf2);
        layout_autobuild_dorf2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.needsRefresh() || village == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                new AutoBuildDorf2Dialog(activity, village).show();
            }

        });

        // Opens the resource bonus dialog. The chosen buildings reach resBonusText through the
        // UPDATE_RES_BONUS flag handled in onUpdate.
        LinearLayout layout_autobuild_resbonus = (LinearLayout) this
                .findViewById(R.id.LinearLayout_AutoBuildResBonus);
        layout_autobuild_resbonus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.needsRefresh() || village == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                new ResBonusDialog(activity, village).show();
            }

        });

        // Offers clear, import and export actions on the whole command queue.
        LinearLayout layout_more = (LinearLayout) this.findViewById(R.id.LinearLayout_More);
        layout_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.needsRefresh() || village == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                // Anchors the bar at the More layout itself, replacing any bar stored by an
                // earlier tap.
                popupMenu = new QuickActionBar(findViewById(R.id.LinearLayout_More));
                popupMenu.addAction(new ActionItem(account.getStrings().clearLabel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        // Clears only when the queue has a first command, so an empty queue posts
                        // no update flag.
                        if (village.custBuildCmdHandler.getCmdAt(0) != null) {
                            village.custBuildCmdHandler.clearQueue();
                            village.custBuildCmdHandler.refreshCommandFlags(-1);
                            village.custBuildCmdHandler.rebuildSiteState(Integer.MAX_VALUE);

                            // Posts a flag rather than notifying adapters directly. onUpdate then
                            // refreshes the site, construction and command lists for this village.
                            ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_BUILD_CMD_LIST, village.getVillageId());
                        }
                    }

                }));
                popupMenu.addAction(new ActionItem(getResources().getString(R.string.Import),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupMenu.dismiss();

                                // Lists file names that carry the "build" suffix. The picked name
                                // is handed to importCommands.
                                new ListPickerDialog(activity, R.string.Import, R.string.SelectOne,
                                        AppUtils.listFileNamesBySuffix("build"),
                                        new ListPickerDialog.ItemSelectListener() {
                                            @Override
                                            public void onItemSelected(int index, String value) {
                                                village.custBuildCmdHandler.importCommands(value);
                                            }
                                        }).show();
                            }
                        }));
                popupMenu.addAction(new ActionItem(getResources().getString(R.string.Export),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupMenu.dismiss();

                                // Asks for a name, serialises the whole command handler with Gson
                                // and saves it as that name plus ".build", the suffix the import
                                // list filters on. Failures are only logged.
                                new CommonEditDialog(activity, R.string.Export, R.string.InputName, new CommonEditDialog.ResultCallback() {
                                    @Override
                                    public void onResult(String value) {
                                        Gson gson = AppUtils.createGson();
                                        try {
                                            AppUtils.saveLog(value + ".build", gson.toJson(village.custBuildCmdHandler));
                                        } catch (Exception e) {
                                            AppUtils.logException(e);
                                        }
                                    }
                                }).show();
                            }
                        }));
                popupMenu.setAnimStyle(4);
                popupMenu.show();
            }

        });

        // res bonus
        this.resBonusText = (TextView) findViewById(R.id.TextView_ResBonusList);
    }

    /**
     * Joins the names of bonus buildings 5 to 9 whose flags are set, with "|" between them. Index
     * i maps to building id 5+i; for example, flags [true,false,true,false,false] give the names
     * of ids 5 and 7. A null flag array yields empty text.
     */
    private void updateResBonusText() {
        StringBuilder sb = new StringBuilder();
        if (this.village.custBuildCmdHandler.resBonusBuilding != null) {
            for (int i = 0; i < 5; i++) {
                if (this.village.custBuildCmdHandler.resBonusBuilding[i]) {
                    sb.append(this.account.getStrings().buildingName(5 + i));
                    sb.append("|");
                }
            }
        }
        // Drops the trailing separator. With no flag set, the builder stays empty and the text is
        // cleared.
        if (sb.length() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        resBonusText.setText(sb.toString());
    }

    /**
     * Installs the village and refreshes all three lists and the bonus text at once. Handlers and
     * adapters depend on this call having been made.
     */
    public void setVillage(VillageData village) {
        this.village = village;
        this.siteAdapter.notifyDataSetChanged();
        this.onBuildingAdapter.notifyDataSetChanged();
        this.buildCmdAdapter.notifyDataSetChanged();
        updateResBonusText();
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        // With no village set, all flags are ignored.
        if (this.village == null)
            return;

        // The site grid and the construction list change with dorf1, dorf2 or command list updates
        // for this village.
        if (ViewUpdateDispatcher.containsFlag(flags, UpdateFlag.UPDATE_DORF1, village.getVillageId())
                || ViewUpdateDispatcher.containsFlag(flags, UpdateFlag.UPDATE_DORF2, village.getVillageId())
                || ViewUpdateDispatcher.containsFlag(flags, UpdateFlag.UPDATE_BUILD_CMD_LIST, village.getVillageId())) {
            this.siteAdapter.notifyDataSetChanged();
            this.onBuildingAdapter.notifyDataSetChanged();
        }

        if (ViewUpdateDispatcher.containsFlag(flags, UpdateFlag.UPDATE_RES_BONUS, village.getVillageId())) {
            updateResBonusText();
        }

        // Resource updates also refresh the command list, because its cost colour compares each
        // cost with the village's storage.
        if (ViewUpdateDispatcher.containsFlag(flags, UpdateFlag.UPDATE_BUILD_CMD_LIST, village.getVillageId())
                || ViewUpdateDispatcher.containsFlag(flags, UpdateFlag.UPDATE_RESOURCE, village.getVillageId())
        ) {
            this.buildCmdAdapter.notifyDataSetChanged();
        }
    }

    //site
    private class SiteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returning 0 without a village keeps getView from reading village.siteInfo while it
            // is null.
            if (village == null)
                return 0;

            // A fixed count of 40, so siteInfo must hold at least 40 entries. BuildCmdAdapter
            // treats site ids 1 to 40 as valid for the same reason.
            return 40;
        }

        @Override
        public Object getItem(int position) {
            return village.siteInfo[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given, and caches its children in a
            // holder stored as the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_site,
                        parent, false);
                SiteViewHolder holder = new SiteViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.TextView_Name);
                holder.levelText = (TextView) convertView.findViewById(R.id.TextView_Level);
                holder.indexText = (TextView) convertView.findViewById(R.id.TextView_Index);
                holder.moreImage = (ImageView) convertView.findViewById(R.id.ImageView_More);
                convertView.setTag(holder);
            }

            SiteViewHolder holder = (SiteViewHolder) convertView.getTag();

            // A gid above 0 means the site is occupied; 0 or less is shown as an empty site. Gid
            // 104 gets the Invalid label and its own colour.
            if (village.siteInfo[position].getGid() > 0) {
                if (village.siteInfo[position].getGid() == 104) {
                    holder.nameText.setText(R.string.Invalid);
                } else {
                    holder.nameText.setText(account.getStrings().buildingName(village.siteInfo[position].getGid()));
                }

                // Shows one level when no upgrade is pending, otherwise current and target levels;
                // for example, "5", or "5->6".
                if (village.siteInfo[position].getLevel() == village.siteInfo[position].getUpgradeLevel()) {
                    holder.levelText.setText(String.format(Locale.ENGLISH, "%d", village.siteInfo[position].getLevel()));
                } else {
                    holder.levelText.setText(
                            String.format(Locale.ENGLISH, "%d->%d", village.siteInfo[position].getLevel(), village.siteInfo[position].getUpgradeLevel()));
                }

                // Gids 1 to 4 get the wood, clay, iron and crop colours. Every other occupied site
                // uses the dorf2 colour.
                if (village.siteInfo[position].getGid() == 1) {
                    convertView.setBackgroundResource(R.color.wood);
                } else if (village.siteInfo[position].getGid() == 2) {
                    convertView.setBackgroundResource(R.color.clay);
                } else if (village.siteInfo[position].getGid() == 3) {
                    convertView.setBackgroundResource(R.color.iron);
                } else if (village.siteInfo[position].getGid() == 4) {
                    convertView.setBackgroundResource(R.color.crop);
                } else if (village.siteInfo[position].getGid() == 104) {
                    convertView.setBackgroundResource(R.color.invalid);
                } else {
                    convertView.setBackgroundResource(R.color.dorf2);
                }

                // Shown index is 1-based, matching the site id used by the click handler.
                holder.indexText.setText(String.format(Locale.ENGLISH, "%d", position + 1));
            } else {
                convertView.setBackgroundResource(R.color.dorf2_blank);
                holder.nameText.setText(account.getStrings().none);
                holder.levelText.setText("");
                holder.indexText.setText(String.format(Locale.ENGLISH, "%d", position + 1));
            }

            // The icon reflects what the site allows. It is hidden for BUILDABLE_NONE, the same
            // case the click handler ignores.
            int status = village.getBuildableStatus(position + 1);
            if (status == VillageData.BUILDABLE_NONE) {
                holder.moreImage.setVisibility(View.INVISIBLE);
            } else {
                holder.moreImage.setVisibility(View.VISIBLE);
                // Create and upgrade share one icon, mixed sites get a second and demolish-only
                // sites a third.
                if (status == VillageData.BUILDABLE_CREATE || status == VillageData.BUILDABLE_ONLY_UPGRADE) {
                    holder.moreImage.setImageResource(R.drawable.button_upgrade);
                } else if (status == VillageData.BUILDABLE_MIX) {
                    holder.moreImage.setImageResource(R.drawable.button_mix);
                } else if (status == VillageData.BUILDABLE_ONLY_DEMOLISH) {
                    holder.moreImage.setImageResource(R.drawable.button_demolish);
                }
            }

            return convertView;
        }

    }

    /**
     * Caches a site row's child views so a recycled row needs no new findViewById calls.
     */
    static class SiteViewHolder {
        TextView nameText;
        TextView levelText;
        TextView indexText;
        ImageView moreImage;
    }

    // OnBuilding construction
    public class OnBuildingAdapter extends BaseAdapter {
        /**
         * Holds the building contracts in order, followed by the demolish entry if there is one.
         */
        private final ArrayList<JsonBuilding> buildings = new ArrayList<>();

        OnBuildingAdapter() {
            loadBuildings();
        }

        /**
         * Rebuilds the list from the village's command handler. Either source may be null and is
         * then skipped; with no village, the list stays empty.
         */
        private void loadBuildings() {
            buildings.clear();
            if (village != null) {
                if (village.custBuildCmdHandler.building_contract != null)
                    buildings.addAll(Arrays.asList(village.custBuildCmdHandler.building_contract));
                if (village.custBuildCmdHandler.building_demolish != null)
                    buildings.add(village.custBuildCmdHandler.building_demolish);
            }
        }

        /**
         * Reloads before notifying, so getCount and getView see the new rows.
         */
        @Override
        public void notifyDataSetChanged() {
            loadBuildings();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return buildings.size();
        }

        @Override
        public Object getItem(int position) {
            return buildings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_onbuilding,
                        parent, false);
            TextView contentText = (TextView) convertView.findViewById(R.id.TextView_Content);
            TextView timeText = (TextView) convertView.findViewById(R.id.TextView_Time);

            JsonBuilding building = buildings.get(position);

            // Compares by identity to pick the demolish label over the build label. Either way the
            // row reads like "label 12:name   level3".
            if (village.custBuildCmdHandler.building_demolish == building) {
                contentText.setText(
                        String.format(Locale.ENGLISH, "%s %d:%s   %s%d",
                                account.getStrings().demolish,
                                building.aid,
                                account.getStrings().buildingName(building.gid),
                                account.getStrings().level,
                                building.stufe));
            } else {
                contentText.setText(
                        String.format(Locale.ENGLISH, "%s %d:%s   %s%d",
                                account.getStrings().build,
                                building.aid,
                                account.getStrings().buildingName(building.gid),
                                account.getStrings().level,
                                building.stufe));
            }
            // A contract with no remaining time shows a blank space.
            if (building.remain != null) {
                timeText.setText(AccountController.dateFormat.format(building.remain));
            } else {
                timeText.setText(" ");
            }

            return convertView;
        }
    }

    // Building task list
    public class BuildCmdAdapter extends BaseAdapter {
        /**
         * A copy of the handler's commands. It changes only when notifyDataSetChanged runs.
         */
        final ArrayList<CustBuildCmd> buildCmds = new ArrayList<>();

        /**
         * Created in the view constructor while village is still null, so it starts empty and
         * fills on the first notify.
         */
        BuildCmdAdapter() {
            if (village != null) {
                this.buildCmds.addAll(village.custBuildCmdHandler.getCommands());
            }
        }

        /**
         * Copies the handler's commands again before notifying. This needs a village to be set.
         */
        @Override
        public void notifyDataSetChanged() {
            buildCmds.clear();
            buildCmds.addAll(village.custBuildCmdHandler.getCommands());
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.buildCmds.size();
        }

        @Override
        public Object getItem(int position) {
            return this.buildCmds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_buildcmd,
                        parent, false);

            CustBuildCmd buildCmd = buildCmds.get(position);

            // bid -1: the site is chosen automatically. When no site is found the row still shows
            // the command, without a site building or a cost.
            int bid = (buildCmd.bid == -1) ? village.getBestSite(buildCmd) : buildCmd.bid;
            // Counts as found only for ids 1 to 40; for example, getBestSite returning 0 or -1
            // means no site, so no cost is shown.
            boolean siteFound = (bid > 0) && (bid <= 40);

            TextView tv_buildtype = (TextView) convertView.findViewById(R.id.TextView_BuildType);
            // Starts with ">" and appends the label for the command type; an unknown type leaves
            // just ">".
            String btype = ">";
            switch (buildCmd.cmdType) {
                case CustBuildCmd.TYPE_UPGRADE:
                    btype += account.getStrings().upgrade;
                    break;
                case CustBuildCmd.TYPE_DEMOLISH:
                    btype += account.getStrings().demolish;
                    break;
                case CustBuildCmd.TYPE_CREATE:
                    btype += account.getStrings().build;
                    break;
                case CustBuildCmd.TYPE_BASED_LEVEL:
                    btype += account.getStrings().autobuildDorf1 + "," + account.getStrings().basedLevel;
                    break;
                case CustBuildCmd.TYPE_BASED_PRODUCT:
                    btype += account.getStrings().autobuildDorf1 + "," + account.getStrings().basedProduct;
                    break;
                case CustBuildCmd.TYPE_BASED_RES_LOWLEVEL:
                    btype += account.getStrings().autobuildDorf1 + "," + account.getStrings().basedResLowLevel;
                    break;
                case CustBuildCmd.TYPE_BASED_RES_HIGHLEVEL:
                    btype += account.getStrings().autobuildDorf1 + "," + account.getStrings().basedResHighLevel;
                    break;
                default:
                    break;
            }
            tv_buildtype.setText(btype);

            TextView textView = convertView.findViewById(R.id.TextView_Content);
            String content = "";
            // Automatic commands show their resource group, the site picked, that site's building
            // and the target level. If no site was found, the bid is printed unchanged, with the
            // name for building id 0.
            if (buildCmd.bid == -1) {
                switch (buildCmd.gid) {
                    case CustBuildCmd.GID_ALL_RES:
                        content += account.getStrings().allRes;
                        break;
                    case CustBuildCmd.GID_EXCLUDE_CROP:
                        content += account.getStrings().excludeCrop;
                        break;
                    case CustBuildCmd.GID_ONLY_CROP:
                        content += account.getStrings().onlyCrop;
                        break;
                    default:
                        break;
                }
                content += String.format(Locale.ENGLISH, "(%s:%d %s)    %s%s",
                        account.getStrings().site,
                        bid,
                        account.getStrings().buildingName(
                                siteFound ? village.siteInfo[bid - 1].getGid() : 0),
                        account.getStrings().targetLevel,
                        buildCmd.level);
            } else {
                // Fixed-site commands show the site id, the command's building and the target
                // level.
                content += " " + buildCmd.bid + ":"
                        + account.getStrings().buildingName(buildCmd.gid)
                        + "    " + account.getStrings().targetLevel
                        + buildCmd.level;
            }
            textView.setText(content);

            textView = convertView.findViewById(R.id.TextView_Res);
            // Demolish commands (cmdType 2) and commands without a site show no cost.
            if (buildCmd.cmdType != CustBuildCmd.TYPE_DEMOLISH && siteFound) {
                // Cost is for the site's current level plus one; for example, a level 4 site is
                // priced at level 5. Automatic commands price the chosen site's building, and
                // fixed ones price the command's gid.
                ResInt resInt = (buildCmd.bid == -1) ? BuildingCosts.getCost(village.siteInfo[bid - 1].getGid(), village.siteInfo[bid - 1].getLevel() + 1) :
                        BuildingCosts.getCost(buildCmd.gid, village.siteInfo[bid - 1].getLevel() + 1);
                textView.setText(String.format(Locale.ENGLISH, "%d,%d,%d,%d", resInt.l1, resInt.l2, resInt.l3, resInt.l4));
                // The first colour applies only when each of the four amounts fits in storage.
                // canBuild false then overrides either colour with red.
                if (resInt.l1 <= village.resInfo.storage.l1
                        && resInt.l2 <= village.resInfo.storage.l2
                        && resInt.l3 <= village.resInfo.storage.l3
                        && resInt.l4 <= village.resInfo.storage.l4) {
                    textView.setTextColor(0xff82d62c);
                } else {
                    textView.setTextColor(0xffaaaaaa);
                }
                if (!buildCmd.canBuild)
                    textView.setTextColor(Color.RED);
            } else {
                textView.setText("");
            }

            ImageView img_popup = convertView.findViewById(R.id.ImageView_Popup);
            // Hides the popup icon when no flag would add an action, the same flags the row click
            // handler checks.
            if (!buildCmd.canDelete && !buildCmd.canMoveDown && !buildCmd.canMoveUp) {
                img_popup.setVisibility(View.INVISIBLE);
            } else {
                img_popup.setVisibility(View.VISIBLE);
            }

            textView = convertView.findViewById(R.id.TextView_Time);
            textView.setText("");
            // A demolish row shows the demolish end date only if it is the command findDemolishCmd
            // returns; other demolish rows stay blank.
            if (buildCmd.cmdType == CustBuildCmd.TYPE_DEMOLISH) {
                if (buildCmd == village.custBuildCmdHandler.findDemolishCmd())
                    textView.setText(AccountController.dateFormat.format(village.custBuildCmdHandler.demolishEndDate));
            } else {
                // The first row shows the later of its must-build time and its queue's start date.
                // Resource or oasis gids use dorf1, others dorf2; for example, must-build 10:00
                // with start 10:30 shows 10:30.
                if (position == 0) {
                    if (VillageData.isResourceOrOasisSite(buildCmd.gid)) {
                        if (buildCmd.getMustBuildTime().getTime() > village.custBuildCmdHandler.dorf1StartBuildDate.getTime()) {
                            textView.setText(AccountController.dateFormat.format(buildCmd.getMustBuildTime()));
                        } else {
                            textView.setText(AccountController.dateFormat.format(village.custBuildCmdHandler.dorf1StartBuildDate));
                        }
                    } else {
                        if (buildCmd.getMustBuildTime().getTime() > village.custBuildCmdHandler.dorf2StartBuildDate.getTime()) {
                            textView.setText(AccountController.dateFormat.format(buildCmd.getMustBuildTime()));
                        } else {
                            textView.setText(AccountController.dateFormat.format(village.custBuildCmdHandler.dorf2StartBuildDate));
                        }
                    }
                }

                // When the account's tribe is 1, the next infrastructure command and the next
                // resource command each get a time from their own queue. This can also overwrite
                // the first row's text.
                if (account.getAccountData().tribe == 1) {
                    if (buildCmd == village.custBuildCmdHandler.findNextInfrastructureCmd()) {
                        if (buildCmd.getMustBuildTime().getTime() > village.custBuildCmdHandler.dorf2StartBuildDate.getTime()) {
                            textView.setText(AccountController.dateFormat.format(buildCmd.getMustBuildTime()));
                        } else {
                            textView.setText(AccountController.dateFormat.format(village.custBuildCmdHandler.dorf2StartBuildDate));
                        }
                    } else if (buildCmd == village.custBuildCmdHandler.findNextResourceCmd()) {
                        if (buildCmd.getMustBuildTime().getTime() > village.custBuildCmdHandler.dorf1StartBuildDate.getTime()) {
                            textView.setText(AccountController.dateFormat.format(buildCmd.getMustBuildTime()));
                        } else {
                            textView.setText(AccountController.dateFormat.format(village.custBuildCmdHandler.dorf1StartBuildDate));
                        }
                    }
                }
            }

            return convertView;
        }
    }
}
