package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.wheel.NumberWheelAdapter;
import com.taldavik.wheel.OnWheelChangedListener;
import com.taldavik.wheel.WheelView;
import com.taldavik.wheel.ArrayWheelAdapter;

import java.util.Locale;

/**
 * Dialog that queues a build command for one site of a village. An occupied site offers upgrade or
 * demolish; an empty site offers a choice of new building.
 */
public class BuildDialog
{
    private DialogWrapper dialog = null;
    private AccountController controller = null;

    // 1: upgrade, 2: demolish, 3: new building
    private int buildType = CustBuildCmd.TYPE_UPGRADE;
    private int level = 1;
    private int buildingId = 0;
    private int siteIndex = 0;

    /**
     * index is 1-based. Every site lookup uses siteInfo[index - 1], and the unshifted index is
     * what goes into the command.
     */
    public BuildDialog(final Context context, final VillageData village, int index)
    {
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);// 定义一个对话框
        controller = AppManager.getCurrentController();
        this.siteIndex = index;
        // A gid above 0 means the site already holds a building. Otherwise the else branch lists
        // the buildings that can be built.
        if (village.siteInfo[siteIndex - 1].getGid() > 0)
        {
            this.buildingId = village.siteInfo[siteIndex - 1].getGid();
            builder.setTitle(controller.getStrings().buildingName(village.siteInfo[siteIndex - 1].getGid()) + " " + controller.getStrings().level + ":" + village.siteInfo[siteIndex - 1].getLevel());// 标题

            View v = View.inflate(context, R.layout.layout_normal_build, null);

            final WheelView wheel = (WheelView) v.findViewById(R.id.WheelView_New_Building);
            final SiteInfo site = village.siteInfo[siteIndex - 1];
            wheel.setAdapter(new NumberWheelAdapter(site.getUpgradeLevel() + 1, village
                    .getBuildingMaxLevel(site.getGid()), "%2d"));
            wheel.setVisibleItems(5);

            builder.setContentView(v);

            // Status 2 allows demolish only and status 4 allows upgrade only. Any other status
            // offers both, except that demolish is hidden at level 0.
            if (village.getBuildableStatus(siteIndex) == VillageData.BUILDABLE_ONLY_DEMOLISH){
                v.findViewById(R.id.RadioButton_Upgrade).setVisibility(View.GONE);
                ((RadioButton) v.findViewById(R.id.RadioButton_Demolish)).setChecked(true);
                wheel.setAdapter(new NumberWheelAdapter(0, (site.getLevel() - 1), "%2d"));
                buildType = CustBuildCmd.TYPE_DEMOLISH;
                // The wheel listener fires only when the wheel moves, so level and buildType must
                // already match the wheel's first entry, which here is 0.
                level = 0;
            }else if (village.getBuildableStatus(siteIndex) == VillageData.BUILDABLE_ONLY_UPGRADE){
                v.findViewById(R.id.RadioButton_Demolish).setVisibility(View.GONE);
                level = (village.siteInfo[siteIndex - 1].getUpgradeLevel() + 1);
                buildType = CustBuildCmd.TYPE_UPGRADE;
            }
            else{
                if (village.siteInfo[siteIndex - 1].getLevel() == 0)
                    v.findViewById(R.id.RadioButton_Demolish).setVisibility(View.GONE);
                level = (village.siteInfo[siteIndex - 1].getLevel() + 1);
                buildType = CustBuildCmd.TYPE_UPGRADE;
            }

            RadioGroup group = (RadioGroup) v.findViewById(R.id.RadioGroup);
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    if (checkedId == R.id.RadioButton_Upgrade)
                    {
                        buildType = CustBuildCmd.TYPE_UPGRADE;
                        // Switching mode resets level to the first entry of the new wheel, for the
                        // same reason the defaults above are set.
                        level = (site.getUpgradeLevel() + 1);
                        wheel.setAdapter(new NumberWheelAdapter(site.getUpgradeLevel() + 1, village
                                .getBuildingMaxLevel(site.getGid()), "%2d"));
                    }
                    else
                    {
                        buildType = CustBuildCmd.TYPE_DEMOLISH;
                        level = 0;
                        wheel.setAdapter(new NumberWheelAdapter(0, (site.getUpgradeLevel() - 1), "%2d"));
                    }
                }
            });

            wheel.addChangingListener(new OnWheelChangedListener()
            {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue)
                {
                    // The upgrade wheel's indices count from upgradeLevel + 1, so with
                    // upgradeLevel 3, index 2 gives level 6. The demolish wheel starts at 0, so
                    // its index is the level itself.
                    if (buildType == CustBuildCmd.TYPE_UPGRADE)
                        level = newValue + (village.siteInfo[siteIndex - 1].getUpgradeLevel()) + 1;
                    else
                        level = newValue;
                }
            });
        }
        else
        {
            buildType = CustBuildCmd.TYPE_CREATE;
            builder.setTitle(String.format(Locale.ENGLISH, "%s(%d),%s", controller.getStrings().site, siteIndex,
                    controller.getStrings().buildNew));
            final int[] buildableIds = village.getBuildableBuildingIds();
            int buildings = 0;
            for (int i = 0; i < 45; i++)
            {
                if (buildableIds[i] > 0)
                    buildings++;
            }
            String[] items = new String[buildings];
            for (int i = 0; i < 45; i++)
            {
                if (buildableIds[i] > 0)
                    items[i] = controller.getStrings().buildingName(buildableIds[i]);
            }
            final WheelView wheel = new WheelView(context);
            wheel.setVisibleItems(7);
            // This default matches wheel index 0, because the listener runs only when the
            // selection changes.
            buildingId = buildableIds[0];
            wheel.setCyclic(false);
            wheel.setAdapter(new ArrayWheelAdapter<String>(items));

            builder.setContentView(wheel);

            wheel.addChangingListener(new OnWheelChangedListener()
            {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue)
                {
                    buildingId = buildableIds[newValue];
                }
            });
        }

        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Storing the target level and gid on the site makes the next dialog for this site
                // start its upgrade wheel above the level just queued.
                village.siteInfo[siteIndex - 1].setUpgradeLevel(level);
                village.siteInfo[siteIndex - 1].setUpgradeGid(buildingId);
                village.custBuildCmdHandler.insertCmd(new CustBuildCmd(buildType, level, buildingId, siteIndex), -1);
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_BUILD_CMD_LIST, village.getVillageId());
            }
        }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        dialog = builder.create();
    }
    public void show(){
        dialog.show();
    }
}
