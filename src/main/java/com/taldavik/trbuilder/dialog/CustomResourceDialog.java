/*
 * Builds a dialog that fills a caller-supplied CustMarketCmd with four resource amounts, a repeat
 * limit and an optional interval, then queues it on the village. While the user types, one shared
 * TextWatcher sums the four inputs and shows how many trips that takes at the handler's carry
 * capacity. The confirm button and the Done action on the crop field both go through submit.
 * Submit rejects an all-zero amount, writes the inputs into the command, inserts it and flags the
 * village's market command list. The command object is changed in place, so the caller's reference
 * sees the new values.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.extension.TextLengthLimiter;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * 自定义资源运输
 *
 */
public class CustomResourceDialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;
    private View view = null;
    private VillageData village = null;
    /**
     * This is the command being edited, and submit writes into it rather than creating a new one.
     */
    private CustMarketCmd cmd = null;
    private final EditText woodInput;
    private final EditText clayInput;
    private final EditText ironInput;
    private final EditText cropInput;
    private final TextView promptText;
    private final CheckBox intervalCheck;
    private final EditText minIntervalInput;
    private final EditText maxIntervalInput;

    public CustomResourceDialog(Context context, VillageData village, CustMarketCmd cmd, int titleResId) {
        this.village = village;
        this.cmd = cmd;

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        controller = AppManager.getCurrentController();
        builder.setTitle(context.getResources().getString(titleResId));
        view = View.inflate(context, R.layout.layout_custom_transfer, null);
        cropInput = (EditText) view.findViewById(R.id.EditText_Crop);
        // Returning true consumes every editor action on the crop field, and only Done also
        // submits.
        cropInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                return true;
            }

        });
        intervalCheck = (CheckBox) view.findViewById(R.id.checkBox_interval);
        minIntervalInput = (EditText) view.findViewById(R.id.EditText_Interval_Min);
        maxIntervalInput = (EditText) view.findViewById(R.id.EditText_Interval_Max);
        // Only the enabled state follows the checkbox, and submit still reads both fields whatever
        // their state.
        intervalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                minIntervalInput.setEnabled(isChecked);
                maxIntervalInput.setEnabled(isChecked);
            }

        });

        woodInput = (EditText) view.findViewById(R.id.EditText_Wood);
        clayInput = (EditText) view.findViewById(R.id.EditText_Clay);
        ironInput = (EditText) view.findViewById(R.id.EditText_Iron);
        // textWatcher is a field initializer, which Java runs before this constructor body, so it
        // is already set here. One instance serves all four fields because it re-reads every field
        // on each change.
        woodInput.addTextChangedListener(textWatcher);
        clayInput.addTextChangedListener(textWatcher);
        ironInput.addTextChangedListener(textWatcher);
        cropInput.addTextChangedListener(textWatcher);

        woodInput.setOnFocusChangeListener(new FocusSelectListener(woodInput));
        clayInput.setOnFocusChangeListener(new FocusSelectListener(clayInput));
        ironInput.setOnFocusChangeListener(new FocusSelectListener(ironInput));
        cropInput.setOnFocusChangeListener(new FocusSelectListener(cropInput));
        woodInput.addTextChangedListener(new TextLengthLimiter(woodInput, 8));
        clayInput.addTextChangedListener(new TextLengthLimiter(clayInput, 8));
        ironInput.addTextChangedListener(new TextLengthLimiter(ironInput, 8));
        cropInput.addTextChangedListener(new TextLengthLimiter(cropInput, 8));
        promptText = (TextView) view.findViewById(R.id.TextView_Prompt);
        // The initial prompt shows the carry capacity with 0 trips, which matches the empty
        // inputs.
        promptText.setText(String.format(controller.getStrings().customTransferPrompt2, village.custMarketCmdHandler.carry, 0));
        builder.setContentView(view);

        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit();
            }
        })
                .setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog = builder.create();
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Empty fields add nothing, and other text goes through parseIntOr with 0 as the
            // fallback.
            int curentResourceCount = 0;
            if (woodInput.getText().length() > 0) {
                curentResourceCount += AppUtils.parseIntOr(woodInput.getText().toString(), 0);
            }
            if (clayInput.getText().length() > 0) {
                curentResourceCount += AppUtils.parseIntOr(clayInput.getText().toString(), 0);
            }
            if (ironInput.getText().length() > 0) {
                curentResourceCount += AppUtils.parseIntOr(ironInput.getText().toString(), 0);
            }
            if (cropInput.getText().length() > 0) {
                curentResourceCount += AppUtils.parseIntOr(cropInput.getText().toString(), 0);
            }
            // 计算需要运输的次数
            int carry = village.custMarketCmdHandler.carry;
            int count_total = 0;
            // Trips are the total divided by carry, rounded up. Example: a total of 2500 with
            // carry 1000 gives 2 plus 1 for the remainder, so 3, while an exact 2000 gives 2. A
            // carry of 0 or less leaves the count at 0 instead of dividing by zero.
            if (carry > 0) {
                count_total = curentResourceCount / carry + (curentResourceCount % carry == 0 ? 0 : 1);
            }
            // 显示预计用户执行命令次数
            promptText.setText(String.format(
                    controller.getStrings().customTransferPrompt2, carry, count_total));

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Reads the EditText with the given id and returns 0 for empty text. A non-empty field that
     * parses to 0 is rewritten as the formatted zero, so "0" becomes " 0" with a leading space.
     * The method also serves the times field, not only the resource fields.
     */
    private int parseResInput(int resid) {
        String input = ((EditText) view.findViewById(resid)).getText().toString();
        int value = 0;
        if (input.length() > 0) {
            value = AppUtils.parseIntOr(input, 0);
            if (value == 0) {
                ((EditText) view.findViewById(resid)).setText(String.format(Locale.ENGLISH, " %d", value));
            }
        }
        return value;
    }

    /**
     * The four amounts are written to cmd before the zero-sum check, so on rejection they already
     * sit on the command. In that case submit itself neither dismisses the dialog nor queues
     * anything, and it only shows the prompt.
     */
    private void submit() {
        cmd.res.l1 = parseResInput(R.id.EditText_Wood);
        cmd.res.l2 = parseResInput(R.id.EditText_Clay);
        cmd.res.l3 = parseResInput(R.id.EditText_Iron);
        cmd.res.l4 = parseResInput(R.id.EditText_Crop);
        if (cmd.res.sum() == 0) {
            ToastUtil.show(R.string.CustResPrompt);
            return;
        }
        // The dialog is dismissed only after the check passes, and the remaining fields are then
        // read from the views this object still holds.
        dialog.dismiss();
        // An empty times field gives 0.
        cmd.limitTimes = parseResInput(R.id.EditText_Times);
        cmd.bInterval = this.intervalCheck.isChecked();
        // If either field fails to parse, that field and the ones after it keep their old values
        // on the command, so the interval is switched off rather than run with those values.
        try {
            cmd.interval_min = Integer.parseInt(minIntervalInput.getText().toString());
            cmd.interval_max = Integer.parseInt(maxIntervalInput.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            cmd.bInterval = false;
        }
        // The command is inserted at position -1, and then this village's market command list is
        // flagged for refresh.
        village.custMarketCmdHandler.insertCmd(cmd, -1);
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST, village.getVillageId());
    }

    public void show() {
        dialog.show();
    }
}
