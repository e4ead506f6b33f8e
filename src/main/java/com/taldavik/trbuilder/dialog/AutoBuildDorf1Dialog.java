/*
 * Builds a dialog that queues one automatic resource-field upgrade command for a village. A level
 * wheel and two radio groups write into the strategy, level and resType fields through their
 * listeners, and each field keeps its default until its listener fires. When the build button is
 * pressed, the handler marks each qualifying site among the first 18 with the chosen target level.
 * It then inserts a single CustBuildCmd built from the three fields and flags the village's build
 * command list for a view refresh. Callers construct the dialog and then call show.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.wheel.NumberWheelAdapter;
import com.taldavik.wheel.OnWheelChangedListener;
import com.taldavik.wheel.WheelView;

/**
 * 资源点的升级
 *
 */
public class AutoBuildDorf1Dialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;

    /**
     * These three fields are the current choices read by the build button, and each is overwritten
     * only by its own listener.
     */
    private int strategy = CustBuildCmd.TYPE_BASED_LEVEL;
    private int level = 1;
    private int resType = CustBuildCmd.GID_ALL_RES;

    public AutoBuildDorf1Dialog(Context context, final VillageData village) {
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        // The controller is stored at construction, so button labels come from the controller that
        // was current when the dialog was built.
        controller = AppManager.getCurrentController();
        builder.setTitle(R.string.autobuild_dorf1);
        View autoBuildView = View.inflate(context, R.layout.layout_dorf1_auto_build, null);
        WheelView levelWheel = (WheelView) autoBuildView.findViewById(R.id.WheelView_New_Building);
        // The wheel lists levels 1 through village.getBuildingMaxLevel(1), so wheel index i means level i
        // + 1.
        levelWheel.setAdapter(new NumberWheelAdapter(1, village.getBuildingMaxLevel(1), "%2d"));
        levelWheel.setVisibleItems(5);
        builder.setContentView(autoBuildView);

        RadioGroup group = (RadioGroup) autoBuildView.findViewById(R.id.RadioGroup_BuildStrategy);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id not listed leaves the strategy unchanged.
                switch (checkedId) {
                    case R.id.RadioButton_BasedLevel:
                        strategy = CustBuildCmd.TYPE_BASED_LEVEL;
                        break;
                    case R.id.RadioButton_BasedProduct:
                        strategy = CustBuildCmd.TYPE_BASED_PRODUCT;
                        break;
                    case R.id.RadioButton_BasedRes_LowLevel:
                        strategy = CustBuildCmd.TYPE_BASED_RES_LOWLEVEL;
                        break;
                    case R.id.RadioButton_BasedRes_HighLevel:
                        strategy = CustBuildCmd.TYPE_BASED_RES_HIGHLEVEL;
                        break;
                }
            }
        });

        RadioGroup resGroup = (RadioGroup) autoBuildView.findViewById(R.id.RadioGroup_ResType);
        resGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.RadioButton_Exclude_Crop:
                        resType = CustBuildCmd.GID_EXCLUDE_CROP;
                        break;
                    case R.id.RadioButton_Only_Crop:
                        resType = CustBuildCmd.GID_ONLY_CROP;
                        break;
                    case R.id.RadioButton_AllRes:
                        resType = CustBuildCmd.GID_ALL_RES;
                        break;
                }
            }
        });
        levelWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldIndex, int newIndex) {
                level = newIndex + 1;
            }

        });
        builder.setPositiveButton(controller.getStrings().build, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, and the marking and queuing below still run on
                // the captured village.
                dialog.dismiss();

                // Only siteInfo entries 0 to 17 are examined, and a site already at or above the
                // target level is left alone. Example: with level 5 and GID_EXCLUDE_CROP, a gid 1
                // site at level 3 gets upgrade level 5, a gid 4 site at level 3 is skipped, and a
                // site at level 5 is untouched.
                for (int i = 0; i < 18; i++) {
                    // 根据资源升级类型过滤资源点
                    if (village.siteInfo[i].getLevel() < level) {
                        if (resType == CustBuildCmd.GID_EXCLUDE_CROP && village.siteInfo[i].getGid() == 4) {
                            // 排除可耕地项目
                            continue;
                        } else if (resType == CustBuildCmd.GID_ONLY_CROP && village.siteInfo[i].getGid() != 4) {
                            // 只升级可耕地项目
                            continue;
                        }
                        // 计划升至的等级
                        village.siteInfo[i].setUpgradeLevel(level);
                        // The upgrade gid is set to the site's own gid, so the plan keeps the
                        // building type the site already has.
                        village.siteInfo[i].setUpgradeGid(village.siteInfo[i].getGid());
                    }
                }
                // One command carries the strategy, level and resource filter. It is queued even
                // when no site was marked, and -1 is passed both as the command's last argument
                // and as the insert position.
                village.custBuildCmdHandler.insertCmd(new CustBuildCmd(strategy, level, resType, -1), -1);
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
}
