/*
 * Loads the village's four military limits into text fields, each limited to 8 characters and
 * selecting its text on focus. On OK each field is parsed and compared with the village's storage
 * capacity for that resource. Any value above capacity is replaced by the capacity, and the dialog
 * returns early with a toast, so the user sees the corrected numbers before confirming again. Only
 * when all four pass are the limits stored in one call and an update flag raised for the village.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.extension.TextLengthLimiter;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * Edits the resources a village keeps back from military spending (resLimit.militaryLimit; 1-100
 * is a percent of storage, see VillageData.getMilitaryResourceLimit). Checked like ResLimitDialog.
 */
public class MilitaryResourceLimitDialog {
    private DialogWrapper dialog = null;
    private final View rootView;
    private final VillageData village;

    /**
     * The order matches l1 to l4 of both militaryLimit and maxStorage. The OK loop relies on index
     * i meaning the same resource in FIELDS, max and value.
     */
    private static final int[] FIELDS = {R.id.EditText_Wood, R.id.EditText_Clay, R.id.EditText_Iron, R.id.EditText_Crop};

    public MilitaryResourceLimitDialog(Context context, final VillageData village, int titleId) {
        this.village = village;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        AccountController controller = AppManager.getCurrentController();
        builder.setTitle(context.getResources().getString(titleId));
        // Must be inflated before the setLimitField calls below, since that method finds its field
        // in rootView.
        rootView = View.inflate(context, R.layout.dialog_military_resource_limit, null);

        setLimitField(FIELDS[0], village.resLimit.militaryLimit.l1);
        setLimitField(FIELDS[1], village.resLimit.militaryLimit.l2);
        setLimitField(FIELDS[2], village.resLimit.militaryLimit.l3);
        setLimitField(FIELDS[3], village.resLimit.militaryLimit.l4);

        builder.setContentView(rootView);
        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Capacity is read when OK is pressed, not at construction, so the check uses the
                // storage at that moment.
                int[] max = {village.resInfo.maxStorage.l1, village.resInfo.maxStorage.l2,
                        village.resInfo.maxStorage.l3, village.resInfo.maxStorage.l4};
                int[] value = new int[4];
                boolean ok = true;
                // Every field is checked; one over the storage is set to the storage and focused.
                for (int i = 0; i < 4; i++) {
                    value[i] = AppUtils.parseIntOr(((EditText) rootView.findViewById(FIELDS[i])).getText().toString(), 0);
                    // Example: storage 80000 and input 95000 sets the field to 80000 and fails the
                    // check, while an input equal to storage passes. If several fields are too
                    // high, each is corrected and the last one checked gets focus.
                    if (value[i] > max[i]) {
                        ((EditText) rootView.findViewById(FIELDS[i])).setText(String.format(Locale.ENGLISH, "%d", max[i]));
                        rootView.findViewById(FIELDS[i]).requestFocus();
                        ok = false;
                    }
                }
                if (!ok) {
                    ToastUtil.show(R.string.ResourceLimitPrompt2);
                    // Returns before dismiss and before anything is stored, so the corrected
                    // fields stay in place for another try.
                    return;
                }
                // All four values are written together, and only after every field has passed the
                // check.
                village.resLimit.militaryLimit.set(value[0], value[1], value[2], value[3]);
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_MILITARY_RES_LIMIT, village.getVillageId());
                dialog.dismiss();
            }
        }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
    }

    private void setLimitField(int resId, int value) {
        EditText txt = (EditText) rootView.findViewById(resId);
        txt.setText(String.format(Locale.ENGLISH, "%d", value));
        // With a limit of 8 characters the largest input is 99999999, which still fits in an int
        // for parseIntOr.
        txt.addTextChangedListener(new TextLengthLimiter(txt, 8));
        txt.setOnFocusChangeListener(new FocusSelectListener(txt));
    }

    public void show() {
        dialog.show();
    }
}
