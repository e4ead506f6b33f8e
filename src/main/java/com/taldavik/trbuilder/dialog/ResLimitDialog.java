/*
 * Shows a dialog for editing one village's lower and upper resource limits, with one text field
 * per resource for each bound. The constructor fills the fields from village.resLimit, wires two
 * presets that overwrite only the lower fields, and builds the dialog, which show() then displays.
 * Confirming, or pressing Done on the upper crop field, runs saveLimits. It checks every field
 * against the village's maximum storage and, only when all eight pass, writes the values back into
 * village.resLimit and queues an UPDATE_VILLAGE_RES_LIMIT flag for that village; otherwise the
 * values are not saved and a prompt toast is shown.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.extension.TextLengthLimiter;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.common.util.ToastUtil;

import java.util.Locale;

public class ResLimitDialog {
    /**
     * Stays null when the constructor gets a null village, which makes show() do nothing.
     */
    private DialogWrapper dialog = null;
    /**
     * Supplies the localized labels for the confirm and cancel buttons.
     */
    private AccountController controller = null;

    private View rootView = null;

    private VillageData village = null;

    private Context context = null;

    public ResLimitDialog(Context context, final VillageData village, int titleId) {
        this.village = village;
        this.context = context;

        // Without a village nothing is built, so dialog, controller and rootView all stay null.
        if (village == null)
            return;

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        controller = AppManager.getCurrentController();

        builder.setTitle(context.getResources().getString(titleId));

        // Every field lookup below goes through rootView, so it must be inflated before any
        // setLimitField call.
        rootView = View.inflate(context, R.layout.layout_village_resource_limit, null);

        final Button btnLow = (Button) rootView.findViewById(R.id.button_set_low);
        btnLow.setText("0");

        btnLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preset only fills the lower fields; OK checks and saves them as typed values,
                // and Cancel leaves the village's limits as they were.
                setLimitField(R.id.EditText_LowerLimit_Wood, 0);
                setLimitField(R.id.EditText_LowerLimit_Clay, 0);
                setLimitField(R.id.EditText_LowerLimit_Iron, 0);
                setLimitField(R.id.EditText_LowerLimit_Crop, 0);
            }
        });

        final Button btnHigh = (Button) rootView.findViewById(R.id.button_set_top);
        btnHigh.setText(String.format(Locale.ENGLISH, "%d", 85));

        btnHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the zero preset: all four lower fields show 85, saved only on OK.
                setLimitField(R.id.EditText_LowerLimit_Wood, 85);
                setLimitField(R.id.EditText_LowerLimit_Clay, 85);
                setLimitField(R.id.EditText_LowerLimit_Iron, 85);
                setLimitField(R.id.EditText_LowerLimit_Crop, 85);
            }
        });

        final EditText lowerCropField = (EditText) rootView.findViewById(R.id.EditText_LowerLimit_Crop);
        lowerCropField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the last lower field jumps to the first upper field. The listener
                // reports every action as handled, so the keyboard's default action never runs
                // here.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    rootView.findViewById(R.id.EditText_UpperLimit_Wood).requestFocus();
                }
                return true;
            }
        });

        final EditText upperCropField = (EditText) rootView.findViewById(R.id.EditText_UpperLimit_Crop);
        upperCropField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the last field saves the same way as the OK button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveLimits();
                }
                return true;
            }
        });

        fillLowerLimits();

        // Members l1 to l4 map to wood, clay, iron and crop in that order, matching the maxStorage
        // members used in saveLimits.
        setLimitField(R.id.EditText_UpperLimit_Wood, village.resLimit.upperLimit.l1);
        setLimitField(R.id.EditText_UpperLimit_Clay, village.resLimit.upperLimit.l2);
        setLimitField(R.id.EditText_UpperLimit_Iron, village.resLimit.upperLimit.l3);
        setLimitField(R.id.EditText_UpperLimit_Crop, village.resLimit.upperLimit.l4);

        builder.setContentView(rootView);

        builder.setPositiveButton(
                controller.getStrings().confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveLimits();
                    }
                }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.setDialogShowing(dialog, true);
                dialog.cancel();
            }
        });

        // The dialog is built here but not displayed; callers must call show().
        dialog = builder.create();
    }

    private void fillLowerLimits() {
        setLimitField(R.id.EditText_LowerLimit_Wood, village.resLimit.lowerLimit.l1);
        setLimitField(R.id.EditText_LowerLimit_Clay, village.resLimit.lowerLimit.l2);
        setLimitField(R.id.EditText_LowerLimit_Iron, village.resLimit.lowerLimit.l3);
        setLimitField(R.id.EditText_LowerLimit_Crop, village.resLimit.lowerLimit.l4);
    }

    /**
     * Writes the value as plain digits under Locale.ENGLISH, so no locale-specific digits appear.
     * It attaches a TextLengthLimiter with length 8 and a FocusSelectListener to the field.
     */
    private void setLimitField(int resId, int value) {
        EditText txt = (EditText) rootView.findViewById(resId);

        txt.setText(String.format(Locale.ENGLISH, "%d", value));
        // addTextChangedListener adds a watcher on each call, so a field that a preset or a clamp
        // sets again gains one more limiter.
        txt.addTextChangedListener(new TextLengthLimiter(txt, 8));
        txt.setOnFocusChangeListener(new FocusSelectListener(txt));
    }

    private void focusField(int resId) {
        rootView.findViewById(resId).requestFocus();
    }

    /**
     * An empty field counts as 0; any other text goes through AppUtils.parseIntStrict, so for
     * example "120" reads as 120.
     */
    private int readIntField(int resId) {
        String field = ((EditText) rootView.findViewById(resId)).getText().toString();

        if (field.length() > 0)
            return AppUtils.parseIntStrict(field);

        return 0;
    }

    /**
     * A value above maxVal fails: the field is rewritten to maxVal and focused. For example, 9000
     * with maxVal 8000 becomes 8000 and returns false; a value equal to maxVal passes.
     */
    private boolean checkFieldWithin(int resId, int maxVal) {
        if (readIntField(resId) > maxVal) {
            setLimitField(resId, maxVal);
            focusField(resId);
            return false;
        } else {
            return true;
        }
    }

    private void saveLimits() {
        boolean ok = true;

        // &= is used rather than && so every field is checked even after one fails, and all
        // oversized fields are clamped in one pass. Both bounds use the same per-resource
        // maxStorage.
        ok &= checkFieldWithin(R.id.EditText_LowerLimit_Wood, village.resInfo.maxStorage.l1);
        ok &= checkFieldWithin(R.id.EditText_LowerLimit_Clay, village.resInfo.maxStorage.l2);
        ok &= checkFieldWithin(R.id.EditText_LowerLimit_Iron, village.resInfo.maxStorage.l3);
        ok &= checkFieldWithin(R.id.EditText_LowerLimit_Crop, village.resInfo.maxStorage.l4);

        ok &= checkFieldWithin(R.id.EditText_UpperLimit_Wood, village.resInfo.maxStorage.l1);
        ok &= checkFieldWithin(R.id.EditText_UpperLimit_Clay, village.resInfo.maxStorage.l2);
        ok &= checkFieldWithin(R.id.EditText_UpperLimit_Iron, village.resInfo.maxStorage.l3);
        ok &= checkFieldWithin(R.id.EditText_UpperLimit_Crop, village.resInfo.maxStorage.l4);

        // Values are read from the fields only after every check has passed, so a failed check
        // leaves village.resLimit unchanged.
        if (ok) {
            AppUtils.setDialogShowing(dialog, true);
            dialog.dismiss();

            village.resLimit.lowerLimit.l1 = readIntField(R.id.EditText_LowerLimit_Wood);
            village.resLimit.lowerLimit.l2 = readIntField(R.id.EditText_LowerLimit_Clay);
            village.resLimit.lowerLimit.l3 = readIntField(R.id.EditText_LowerLimit_Iron);
            village.resLimit.lowerLimit.l4 = readIntField(R.id.EditText_LowerLimit_Crop);

            village.resLimit.upperLimit.l1 = readIntField(R.id.EditText_UpperLimit_Wood);
            village.resLimit.upperLimit.l2 = readIntField(R.id.EditText_UpperLimit_Clay);
            village.resLimit.upperLimit.l3 = readIntField(R.id.EditText_UpperLimit_Iron);
            village.resLimit.upperLimit.l4 = readIntField(R.id.EditText_UpperLimit_Crop);

            // Queues the change for UI listeners, keyed by village id; the dispatcher drops
            // duplicates and delivers it later.
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_VILLAGE_RES_LIMIT, village.getVillageId());
        } else {
            // The clamped fields now hold the maximums, so confirming again would pass with those
            // values.
            ToastUtil.show(R.string.ResourceLimitPrompt2);
            AppUtils.setDialogShowing(dialog, false);
        }
    }

    /**
     * Does nothing when the constructor returned early on a null village.
     */
    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
