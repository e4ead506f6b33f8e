package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.command_ui.CustResBalanceCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * Edits a CustResBalanceCmd in place. Start and Stop both copy every field into cmd before any
 * validation runs.
 */
public class ResBalanceDialog {
    private DialogWrapper dialog = null;
    private CustResBalanceCmd cmd = null;
    private VillageData villageData = null;
    private Context context = null;
    private final EditText thresholdField;
    private final EditText woodField;
    private final EditText clayField;
    private final EditText ironField;
    private final EditText cropField;
    private final CheckBox forceFullBox;
    private final CheckBox limitFullBox;
    /**
     * This field initializer reads fields that are assigned later in the constructor. That works
     * because it runs only on a click, after construction has finished.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            cmd.threshold = AppUtils.parseIntOrZero(thresholdField
                    .getText().toString());
            cmd.proportion.l1 = AppUtils.parseIntOrZero(woodField
                    .getText().toString());
            cmd.proportion.l2 = AppUtils.parseIntOrZero(clayField
                    .getText().toString());
            cmd.proportion.l3 = AppUtils.parseIntOrZero(ironField
                    .getText().toString());
            cmd.proportion.l4 = AppUtils.parseIntOrZero(cropField
                    .getText().toString());
            cmd.limitFull = limitFullBox.isChecked();
            cmd.forceFull = forceFullBox.isChecked();
            // Any other view id leaves bStart unchanged.
            switch (view.getId())
            {
                case R.id.Button_Start:
                    cmd.bStart = true;
                    break;
                case R.id.Button_Stop:
                    cmd.bStart = false;
                    break;
            }
            // Validation runs after cmd has been written, so a rejected entry still leaves the
            // typed values in cmd; only the dismiss and the update flag are skipped. Stop is
            // validated exactly like Start.
            if (cmd.threshold == 0)
            {
                ToastUtil.show(R.string.Balance_Res_Prompt1);
                return;
            }
            // All-zero proportions are rejected. The total only needs to be nonzero, so 0:0:0:1
            // passes.
            if (cmd.proportion.sum() == 0)
            {
                ToastUtil.show(R.string.Balance_Res_Prompt2);
                return;
            }
            dialog.dismiss();
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_RES_BALANCE_CMD_LIST, villageData.getVillageId());
        }
    };

    public ResBalanceDialog(Context context, String title, CustResBalanceCmd cmd, VillageData villageData)
    {
        this.context = context;
        this.cmd = cmd;
        this.villageData = villageData;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        builder.setTitle(title);// 标题

        View view = View.inflate(context, R.layout.layout_res_balance, null);

        builder.setContentView(view);

        dialog = builder.create();

        thresholdField = (EditText) view.findViewById(R.id.EditText_Threshold);
        woodField = (EditText) view.findViewById(R.id.EditText_Wood);
        clayField = (EditText) view.findViewById(R.id.EditText_Clay);
        ironField = (EditText) view.findViewById(R.id.EditText_Iron);
        cropField = (EditText) view.findViewById(R.id.EditText_Crop);

        thresholdField.setText(String.format(Locale.ENGLISH, "%d", this.cmd.threshold));
        woodField.setText(String.format(Locale.ENGLISH, "%d", this.cmd.proportion.l1));
        clayField.setText(String.format(Locale.ENGLISH, "%d", this.cmd.proportion.l2));
        ironField.setText(String.format(Locale.ENGLISH, "%d", this.cmd.proportion.l3));
        cropField.setText(String.format(Locale.ENGLISH, "%d", this.cmd.proportion.l4));

        final Button startButton = (Button) view.findViewById(R.id.Button_Start);
        final Button stopButton = (Button) view.findViewById(R.id.Button_Stop);
        startButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        forceFullBox = (CheckBox) view.findViewById(R.id.checkBox_ForceFull);
        limitFullBox = (CheckBox) view.findViewById(R.id.checkBox_LimitFull);
        // Only one of the two boxes is usable, and it starts checked. When bMore is set, only
        // limitFull is usable; otherwise only forceFull is.
        if (cmd.bMore){
            forceFullBox.setEnabled(false);
            forceFullBox.setChecked(false);
            limitFullBox.setChecked(true);
        }
        else{
            limitFullBox.setEnabled(false);
            limitFullBox.setChecked(false);
            forceFullBox.setChecked(true);

        }
    }
    public void show(){
        dialog.show();
    }
}
