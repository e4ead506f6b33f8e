/*
 * Builds a dialog that collects wood, clay, iron and crop amounts plus a delivery count and a
 * start hour for a trade-route command. The filled command is handed to the village's UI command
 * handler. A single TextWatcher on all four amount fields re-sums them on every edit and shows how
 * many merchant loads the total needs. Both the confirm button and the Done key on the crop field
 * go through submit. submit rejects an all-zero amount; otherwise it dismisses, fills in the rest
 * of the command and flags the market command list for redraw.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustUITradeRouteAddCmd;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.extension.TextLengthLimiter;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wheel.NumberWheelAdapter;
import com.taldavik.wheel.WheelView;

public class TradeRouteDialog {
    private DialogWrapper dialog = null;
    private AccountController controller = null;
    private View view = null;

    private VillageData villageData = null;
    private CustUITradeRouteAddCmd routeCmd = null;

    public TradeRouteDialog(Context context, VillageData villageData, CustUITradeRouteAddCmd routeCmd, int title) {
        this.villageData = villageData;
        this.routeCmd = routeCmd;

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        this.controller = AppManager.getCurrentController();
        builder.setTitle(context.getResources().getString(title));

        // The inflated view is kept in a field because readAmount looks the amount fields up again
        // by id at submit time.
        view = View.inflate(context, R.layout.layout_trade_route, null);

        cropInput = (EditText) view.findViewById(R.id.EditText_Crop);
        cropInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits, but true is returned for every action, so the crop
                // field consumes all editor actions.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        submit();
                        break;
                }
                return true;
            }
        });

        woodInput = (EditText) view.findViewById(R.id.EditText_Wood);
        clayInput = (EditText) view.findViewById(R.id.EditText_Clay);
        ironInput = (EditText) view.findViewById(R.id.EditText_Iron);

        // amountWatcher is a field initializer, and Java runs those before the constructor body,
        // so it already exists here. One instance serves all four fields.
        woodInput.addTextChangedListener(amountWatcher);
        clayInput.addTextChangedListener(amountWatcher);
        ironInput.addTextChangedListener(amountWatcher);
        cropInput.addTextChangedListener(amountWatcher);

        woodInput.setOnFocusChangeListener(new FocusSelectListener(woodInput));
        clayInput.setOnFocusChangeListener(new FocusSelectListener(clayInput));
        ironInput.setOnFocusChangeListener(new FocusSelectListener(ironInput));
        cropInput.setOnFocusChangeListener(new FocusSelectListener(cropInput));

        woodInput.addTextChangedListener(new TextLengthLimiter(woodInput, 8));
        clayInput.addTextChangedListener(new TextLengthLimiter(clayInput, 8));
        ironInput.addTextChangedListener(new TextLengthLimiter(ironInput, 8));
        cropInput.addTextChangedListener(new TextLengthLimiter(cropInput, 8));

        promptText = (TextView) view.findViewById(R.id.TextView_Prompt);
        // The initial prompt shows the handler's carry value with 0 loads, matching the empty
        // fields.
        promptText.setText(
                        String.format(controller.getStrings().customTransferPrompt2, villageData.custMarketCmdHandler.carry, 0));

        deliveriesWheel = (WheelView) view.findViewById(R.id.WheelView_deliveries);
        // The deliveries wheel covers 1 to 3 and the start-time wheel 0 to 23. submit adds 1 to
        // the first wheel's index but uses the second's unchanged, so index 2 means 3 deliveries
        // and hour 2.
        deliveriesWheel.setAdapter(new NumberWheelAdapter(1, 3, "%2d"));

        startTimeWheel = (WheelView) view.findViewById(R.id.WheelView_start_time);
        startTimeWheel.setAdapter(new NumberWheelAdapter(0, 23, "%2d"));

        builder.setContentView(view);

        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit();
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
     * Reads an amount field by its view id. An empty field counts as 0, and any other text goes
     * through parseIntStrict.
     */
    private int readAmount(int id) {
        String text = ((EditText) view.findViewById(id)).getText().toString();

        if (text.length() > 0) {
            return AppUtils.parseIntStrict(text);
        } else {
            return 0;
        }
    }

    private void submit() {
        routeCmd.res.l1 = readAmount(R.id.EditText_Wood);
        routeCmd.res.l2 = readAmount(R.id.EditText_Clay);
        routeCmd.res.l3 = readAmount(R.id.EditText_Iron);
        routeCmd.res.l4 = readAmount(R.id.EditText_Crop);

        // When every amount is zero, for example when all fields are empty, only a toast is shown
        // and the dialog stays open for correction.
        if (routeCmd.res.sum() == 0) {
            ToastUtil.show(R.string.CustResPrompt);
        } else {
            dialog.dismiss();

            routeCmd.deliveries = deliveriesWheel.getCurrentItem() + 1;
            routeCmd.startTime = startTimeWheel.getCurrentItem();

            // The command is added at index -1, then the village's market command list is flagged
            // for redraw.
            villageData.custUICmdHandler.addCommand(routeCmd, -1);

            ViewUpdateDispatcher.addFlag(
                    ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST, villageData.getVillageId());
        }
    }

    public void show() {
        dialog.show();
    }

    private final EditText woodInput;
    private final EditText clayInput;
    private final EditText ironInput;
    private final EditText cropInput;

    private final TextView promptText;

    private final WheelView deliveriesWheel;
    private final WheelView startTimeWheel;

    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The total is rebuilt from all four fields on each change, whichever field fired.
            // Empty fields are skipped and other text falls back to 0. Four fields of at most 8
            // digits sum to under 400 million, which fits in an int.
            int amount = 0;

            if (woodInput.getText().length() > 0)
                amount += AppUtils.parseIntOr(woodInput.getText().toString(), 0);

            if (clayInput.getText().length() > 0)
                amount += AppUtils.parseIntOr(clayInput.getText().toString(), 0);

            if (ironInput.getText().length() > 0)
                amount += AppUtils.parseIntOr(ironInput.getText().toString(), 0);

            if (cropInput.getText().length() > 0)
                amount += AppUtils.parseIntOr(cropInput.getText().toString(), 0);

            int carry = villageData.custMarketCmdHandler.carry;
            int times = 0;

            // number of merchant loads, rounded up
            if (carry > 0) {
                // Worked example: with carry 500 and amount 1200, 1200/500 is 2 with remainder
                // 200, so times is 3; an amount of exactly 1000 gives 2. A carry of 0 or less
                // skips the division and the prompt shows 0.
                times = (amount / carry) + ((amount % carry == 0) ? 0 : 1);
            }

            promptText.setText(String.format(controller.getStrings().customTransferPrompt2, carry, times));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
