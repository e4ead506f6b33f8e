/*
 * Builds a dialog that configures a smart resource transfer on the caller's CustMarketCmd and, on
 * confirm, inserts it into the village's market command handler. The merchant wheel, strategy
 * radio group and crop checkboxes each write straight into the shared command and then call
 * refreshResources. That method asks the handler to recompute the command's resources and shows
 * the four amounts as a live preview. The repeat count and flexible flag are read only at confirm,
 * after which the market command list is flagged for redraw.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wheel.NumberWheelAdapter;
import com.taldavik.wheel.OnWheelChangedListener;
import com.taldavik.wheel.WheelView;

import java.util.Locale;

public class SmartTransferDialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;

    int selectedStrategy = 1;
    int selectedMerchants = 1;
    int selectedCounter = 0;
    int selectedBalance = 0;

    private VillageData villageData = null;
    private CustMarketCmd marketCmd = null;
    private CheckBox flexibleBox;
    private final EditText timesInput;
    private final TextView woodText;
    private final TextView clayText;
    private final TextView ironText;
    private final TextView cropText;

    public SmartTransferDialog(Context context, VillageData villageData, CustMarketCmd marketCmd, int title) {
        this.villageData = villageData;
        this.marketCmd = marketCmd;

        // These defaults match the wheel's first item (one merchant) and strategy 1, so the first
        // preview reflects a consistent starting state before the user touches anything.
        this.marketCmd.strategy = 1;
        this.marketCmd.merchants = 1;

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        this.controller = AppManager.getCurrentController();

        builder.setTitle(context.getResources().getString(title));
        View transferView = View.inflate(context, R.layout.layout_smart_transfer, null);

        WheelView merWheel = (WheelView) transferView.findViewById(R.id.WheelView_Merchants);
        // The wheel runs from 1 up to the village's maximum level of building 17, so the largest
        // selectable merchant count equals that level.
        merWheel.setAdapter(new NumberWheelAdapter(1, villageData.getBuildingMaxLevel(17), "%2d"));
        merWheel.setVisibleItems(7);
        merWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Wheel indices are zero-based while the adapter starts at 1. Index 0 means 1
                // merchant and index 4 means 5.
                marketCmd.merchants = newValue + 1;
                refreshResources();
            }
        });

        RadioGroup radioStrategy = (RadioGroup) transferView.findViewById(R.id.RadioGroup_Strategy);
        radioStrategy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A radio id other than the two listed leaves the strategy unchanged but still
                // refreshes the preview.
                switch (checkedId) {
                    case R.id.Radio_Balance_Src_LowerLimit:
                        marketCmd.strategy = 1;
                        break;
                    case R.id.Radio_Balance_Dest_UpperLimit:
                        marketCmd.strategy = 2;
                        break;
                }
                refreshResources();
            }
        });

        flexibleBox = (CheckBox) transferView.findViewById(R.id.CheckBox_Flexible);
        timesInput = (EditText) transferView.findViewById(R.id.EditText_Times);
        CheckBox noCropBox = (CheckBox) transferView.findViewById(R.id.CheckBox_No_Crop);
        CheckBox onlyCropBox = (CheckBox) transferView.findViewById(R.id.CheckBox_OnlyCrop);
        flexibleBox = (CheckBox) transferView.findViewById(R.id.CheckBox_Flexible);

        noCropBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                // No-crop and only-crop exclude each other. Unchecking the other box fires that
                // box's own listener, which clears its flag and refreshes; then this listener
                // records its flag and refreshes again.
                if (bChecked && onlyCropBox.isChecked()) {
                    onlyCropBox.setChecked(false);
                }
                marketCmd.bNoCrop = bChecked;
                refreshResources();
            }
        });
        onlyCropBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                if (bChecked && noCropBox.isChecked()) {
                    noCropBox.setChecked(false);
                }
                marketCmd.bOnlyCrop = bChecked;
                refreshResources();
            }
        });

        woodText = (TextView) transferView.findViewById(R.id.TextView_Wood);
        clayText = (TextView) transferView.findViewById(R.id.TextView_Clay);
        ironText = (TextView) transferView.findViewById(R.id.TextView_Iron);
        cropText = (TextView) transferView.findViewById(R.id.TextView_Crop);

        // The first preview runs only after the four text views are found, since refreshResources
        // writes into them.
        refreshResources();

        builder.setContentView(transferView);

        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirm();
            }
        }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog = builder.create();
    }

    /**
     * Recomputes marketCmd.res from the current settings through the village's handler, then shows
     * the four amounts. Locale.ENGLISH keeps the digits in plain ASCII whatever the device locale
     * is.
     */
    private void refreshResources() {
        villageData.custMarketCmdHandler.computeCmdResources(marketCmd);
        woodText.setText(String.format(Locale.ENGLISH,"%d",marketCmd.res.l1));
        clayText.setText(String.format(Locale.ENGLISH,"%d",marketCmd.res.l2));
        ironText.setText(String.format(Locale.ENGLISH,"%d",marketCmd.res.l3));
        cropText.setText(String.format(Locale.ENGLISH,"%d",marketCmd.res.l4));
    }

    private void onConfirm() {
        // The dialog is closed first, and the remaining inputs are copied into the command
        // afterwards.
        dialog.dismiss();

        // An empty repeat field leaves limitTimes at 0. Any text is parsed with parseIntStrict.
        marketCmd.limitTimes = 0;

        if (timesInput.getText().length() > 0) {
            marketCmd.limitTimes = AppUtils.parseIntStrict(timesInput.getText().toString());
        }

        marketCmd.bFlexible = flexibleBox.isChecked();
        // Interval mode is switched off for every command created here.
        marketCmd.bInterval = false;

        // The command is inserted with index -1, then the village's market command list is flagged
        // for a view update.
        villageData.custMarketCmdHandler.insertCmd(marketCmd, -1);

        ViewUpdateDispatcher.addFlag(
                ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST, villageData.getVillageId());
    }

    public void show() {
        dialog.show();
    }
}
