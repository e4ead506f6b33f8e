package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.command_ui.CustUISearchCmd;
import com.taldavik.trbuilder.command_ui.CustUISearchCropCmd;
import com.taldavik.trbuilder.command_ui.CustUISearchElephantCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * Configures the account's searchCmd from the entered area and queues it on the first village.
 */
public class SearchDialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;

    // 1: 9T, 2: 15T, 3: both
    private int searchType = CustUISearchCmd.SEARCH_FARM_15T;
    private Context context = null;
    private final EditText xField;
    private final EditText yField;

    private final EditText widthField;
    private final EditText heightField;
    private final EditText cropBonusField;
    /**
     * Mode 1 or 2 creates a crop search and mode 3 an elephant search. Any other mode keeps the
     * previous searchCmd. Only mode 2 shows the crop bonus row.
     */
    public SearchDialog(Context context, AccountController controller, final VillageData villageData, final int mode){
        this.context = context;
        this.controller = controller;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(this.context);
        builder.setTitle(R.string.Search);

        View v = View.inflate(this.context, R.layout.layout_search, null);

        xField = (EditText) v.findViewById(R.id.EditText_CoordinateX);
        yField = (EditText) v.findViewById(R.id.EditText_CoordinateY);
        widthField = (EditText) v.findViewById(R.id.EditText_AreaWidth);
        heightField = (EditText) v.findViewById(R.id.EditText_AreaHeight);
        cropBonusField = (EditText) v.findViewById(R.id.EditText_CropBonus);
        // The center defaults to the given village's coordinates, but the command is queued
        // elsewhere.
        xField.setText(String.format(Locale.ENGLISH, "%d", villageData.x));
        yField.setText(String.format(Locale.ENGLISH, "%d", villageData.y));
        RadioButton button = (RadioButton) v.findViewById(R.id.RadioButton_15T);
        // This button is checked before the listener is attached, so the listener does not fire.
        // searchType therefore relies on its default of SEARCH_FARM_15T to match this button.
        button.setChecked(true);
        // searchCmd is replaced as soon as the dialog opens, so Cancel still leaves the new,
        // unqueued command on the account.
        if (mode == CustUISearchCmd.SEARCH_FARM || mode == CustUISearchCmd.SEARCH_MAP)
            controller.searchCmd = new CustUISearchCropCmd(controller, 0, 0, 0, 0);
        else if (mode == CustUISearchCmd.SEARCH_ANIMAL)
            controller.searchCmd = new CustUISearchElephantCmd(controller, 0, 0, 0, 0);
        RadioGroup typeGroup = (RadioGroup) v.findViewById(R.id.RadioGroup_SearchType);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId){
                    case R.id.RadioButton_Both:
                        searchType = CustUISearchCmd.SEARCH_FARM_BOTH;
                        break;
                    case R.id.RadioButton_9T:
                        searchType = CustUISearchCmd.SEARCH_FARM_9T;
                        break;
                    case R.id.RadioButton_15T:
                        searchType = CustUISearchCmd.SEARCH_FARM_15T;
                        break;
                }
            }
        });
        LinearLayout farmLayout = (LinearLayout) v.findViewById(R.id.LinearLayout_Farm);
        if (mode != CustUISearchCmd.SEARCH_FARM)
            farmLayout.setVisibility(View.GONE);

        builder.setContentView(v);
        builder.setPositiveButton(this.controller.getStrings().confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 检查设置
                        int width = AppUtils.parseIntOrZero(widthField
                                .getText().toString());
                        int height = AppUtils.parseIntOrZero(heightField
                                .getText().toString());
                        // A zero width or height is rejected before the 800 cap is applied, so the
                        // cap never yields 0. Oversized values are capped rather than rejected, so
                        // 1000 becomes 800.
                        if (width == 0 || height == 0)
                        {
                            ToastUtil.show(R.string.Search_Prompt1);
                            return;
                        }

                        controller.searchCmd.centerX = AppUtils.parseIntOrZero(xField
                                .getText().toString());
                        controller.searchCmd.centerY = AppUtils.parseIntOrZero(yField
                                .getText().toString());
                        // Same -400..400 bound as the center check in InactiveQueryDialog.
                        if (controller.searchCmd.centerX > 400 || controller.searchCmd.centerX < -400
                                || controller.searchCmd.centerY > 400 || controller.searchCmd.centerY < -400)
                        {
                            ToastUtil.show(R.string.Search_Prompt4);
                            return;
                        }

                        // 防止超出
                        if (width > 800)
                            width = 800;
                        if (height > 800)
                            height = 800;
                        // 写入命令对象
                        controller.searchCmd.width = width;
                        controller.searchCmd.height = height;
                        controller.searchCmd.searchFarmType = searchType;
                        controller.searchCmd.setType(mode);
                        // Parsed in every mode, even when the crop bonus row is hidden.
                        controller.searchCmd.cropBonus = AppUtils.parseIntOrZero(cropBonusField.getText().toString());

                        // Always queued on villages.get(0), not on villageData, so the village
                        // list must not be empty.
                        controller.getAccountData().villages.get(0).custUICmdHandler.addCommand(controller.searchCmd, -1);
                        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_SEARCH, 0);
                        dialog.dismiss();
                    }
                }).setNegativeButton(this.controller.getStrings().cancel,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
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
