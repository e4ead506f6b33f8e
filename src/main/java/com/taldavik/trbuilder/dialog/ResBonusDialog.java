package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

/**
 * Edits the five resBonusBuilding flags of a village.
 */
public class ResBonusDialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;
    int minBonus = 4;
    int maxBonus = 1;
    int bonusInterval = 60;
    private final View contentView;
    public ResBonusDialog(Context context, final VillageData villageData){
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        controller = AppManager.getCurrentController();
        builder.setTitle(R.string.Resource_BonusBuilding);
        contentView = View.inflate(context, R.layout.layout_resbonus_auto_build,null);
        builder.setContentView(contentView);
        // the five bonus building check boxes have consecutive ids; their names start at index 4 of the buildings array
        for (int i = 0; i < 5; i++){
            CheckBox checkBox = (CheckBox)contentView.findViewById(R.id.checkbox1 + i);
            checkBox.setText(context.getResources().getStringArray(R.array.buildings)[4 + i]);
            // resBonusBuilding must hold at least five entries, and R.array.buildings at least
            // nine (4 + 4).
            checkBox.setChecked(villageData.custBuildCmdHandler.resBonusBuilding[i]);
        }

        builder.setPositiveButton(controller.getStrings().confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK overwrites all five flags from the boxes. Cancel leaves them as they
                        // were.
                        dialog.dismiss();
                        for (int i = 0; i < 5; i++){
                            CheckBox checkBox = (CheckBox)contentView.findViewById(R.id.checkbox1 + i);
                            villageData.custBuildCmdHandler.resBonusBuilding[i] = checkBox.isChecked();
                        }
                        // Selecting index 4 also forces index 3 on, even if its box was unticked.
                        // The box itself is not updated.
                        if (villageData.custBuildCmdHandler.resBonusBuilding[4]){
                            villageData.custBuildCmdHandler.resBonusBuilding[3] = true;
                        }
                        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_RES_BONUS, villageData.getVillageId());
                    }
                })
                .setNegativeButton(controller.getStrings().cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog =  builder.create();
    }
    public void show(){
        dialog.show();
    }
}
