/*
 * Builds a dialog that queues the buildings a chosen structure depends on. A wheel lists names for
 * the village's nonzero unbuilt building ids, and each wheel change stores an id in
 * selectedBuilding and rebuilds the dependency list through updateDepends. Pressing build reads
 * the requirement table for selectedBuilding. For each row it either upgrades the site already
 * holding that gid, or claims the first empty site and queues a create command followed, when
 * needed, by an upgrade. The preview and the build handler walk the table with the same stop and
 * skip rules, so the preview shows exactly the rows the handler acts on.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.wheel.ArrayWheelAdapter;
import com.taldavik.wheel.OnWheelChangedListener;
import com.taldavik.wheel.WheelView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 升级建筑物对应的资源点或者等级
 *
 */
public class AutoBuildDorf2Dialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;

    int strategy = CustBuildCmd.TYPE_BASED_LEVEL;
    int level = 1;
    int resType = CustBuildCmd.GID_ALL_RES;

    private int selectedBuilding = 0;
    private VillageData village = null;
    /**
     * Gets a fresh adapter from updateDepends each time the selection changes.
     */
    private final ListView dependsList;

    public AutoBuildDorf2Dialog(Context context, final VillageData village) {
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        controller = AppManager.getCurrentController();
        this.village = village;
        builder.setTitle(R.string.autobuild_dorf2);
        View autoBuildView = View.inflate(context, R.layout.layout_dorf2_auto_build, null);
        dependsList = (ListView) autoBuildView.findViewById(R.id.ListView_Depends);
        WheelView nameWheel = (WheelView) autoBuildView.findViewById(R.id.WheelView_New_Building);
        ArrayList<String> names = new ArrayList<String>();
        final int[] bids = village.getUnbuiltBuildingIds();

        // Only the first 45 entries of bids are read, and zero entries get no name in the wheel.
        for (int i = 0; i < 45; i++) {
            if (bids[i] == 0) {
                continue;
            }
            names.add(controller.getStrings().buildingName(bids[i]));
        }
        nameWheel.setAdapter(new ArrayWheelAdapter<>(names.toArray()));
        nameWheel.setVisibleItems(5);
        builder.setContentView(autoBuildView);

        // The list and the selection both start from bids[0] before any wheel event arrives.
        updateDepends(bids[0]);
        selectedBuilding = bids[0];
        nameWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldIndex, int newIndex) {
                selectedBuilding = bids[newIndex];
                updateDepends(bids[newIndex]);
            }

        });

        builder.setPositiveButton(controller.getStrings().build, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Each row holds a gid in column 0 and a target level in column 1. At most 40 rows
                // are read, and a gid of 0 ends the table. Only these rows are queued, because
                // selectedBuilding serves only to look the table up.
                int[][] buildings = village.getRequiredBuildings(selectedBuilding);
                for (int i = 0; i < 40; i++) {
                    if (buildings[i][0] == 0) {
                        break;
                    }
                    // 计划升至的等级
                    if (buildings[i][1] == 0) {
                        continue;
                    }
                    // A null result means no site holds this gid, which sends the row to the
                    // empty-site search.
                    SiteInfo si = village.getSiteByGid(buildings[i][0]);
                    // 尝试从当前兰找到该建筑
                    if (si == null) {
                        // 该建筑尚未建造，新建一个
                        for (int j = 0; j < 40; j++) {
                            //寻找空地
                            if (village.siteInfo[j].getGid() == 0) {
                                // The first site among the first 40 with gid 0 is claimed: its
                                // plan is set to the row's gid and level, and the commands target
                                // site number j + 1. Example: row {gid 10, level 3} with site
                                // index 5 empty queues a create at level 1 for site 6, then an
                                // upgrade to 3. If no empty site exists, the row queues nothing.
                                village.siteInfo[j].setUpgradeLevel(buildings[i][1]);
                                village.siteInfo[j].setUpgradeGid(buildings[i][0]);
                                village.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, buildings[i][0], j + 1), -1);
                                //让建造完就升级
                                if (buildings[i][1] > 1) {
                                    village.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, buildings[i][1], buildings[i][0], j + 1), -1);
                                }
                                // Without this break the same row would claim every remaining
                                // empty site.
                                break;
                            }
                        }
                    } else {
                        // 该建筑已建造
                        si.setUpgradeLevel(buildings[i][1]);
                        // For a built site only the upgrade level changes, and a single upgrade
                        // command targets the site's own bid.
                        village.custBuildCmdHandler.insertCmd(new CustBuildCmd(CustBuildCmd.TYPE_UPGRADE, buildings[i][1], buildings[i][0], si.getBid()), -1);
                    }
                }
                // Asks views showing this village's build command list to refresh.
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, village.getVillageId());
            }

        })
                .setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        this.dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Formats each requirement row as the building name followed by "a -> b". Here a is
     * getUpgradeLevel of the site holding the gid, or 0 when none does, and b is the row's level.
     * Example: a row with level 5 whose site reports 2 shows "name 2 -> 5". A new adapter replaces
     * the old one on every call.
     */
    private void updateDepends(int bid) {
        int[][] buildings = village.getRequiredBuildings(bid);
        String str = null;
        ArrayList<String> depends = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            if (buildings[i][0] == 0) {
                break;
            }
            // 计划升至的等级
            if (buildings[i][1] == 0) {
                continue;
            }
            str = new String();
            str += controller.getStrings().buildingName(buildings[i][0]);
            SiteInfo si = village.getSiteByGid(buildings[i][0]);
            if (si != null) {
                str += String.format(Locale.ENGLISH, " %d -> %d", si.getUpgradeLevel(), buildings[i][1]);
            } else {
                str += String.format(Locale.ENGLISH, " %d -> %d", 0, buildings[i][1]);
            }
            depends.add(str);
        }

        dependsList.setAdapter(new DependsAdapter(depends));
    }

    /**
     * Plain list adapter over the formatted strings. Item ids are just positions, and a recycled
     * row view only has its text replaced.
     */
    private class DependsAdapter extends BaseAdapter {
        ArrayList<String> items = null;

        public DependsAdapter(ArrayList<String> list) {
            items = list;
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
            if (convertView == null) {
                // Inflating with the parent and false gives the row the parent's layout params
                // without attaching it, which the ListView requires.
                convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.item_popup_build_depends, parent, false);
            }
            TextView textView01 = (TextView) convertView.findViewById(R.id.TextView01);
            textView01.setText(items.get(position));
            return convertView;
        }
    }

}
