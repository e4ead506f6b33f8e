/*
 * Shows two coordinate fields filled from the village's CustFoundVillageCmdHandler. On OK the
 * parsed valley is written straight into that handler, and an update flag is raised for the
 * village. The dialog keeps no copy: it reads and writes the handler's own fields, so the result
 * lives only in the handler. Cancel leaves the handler untouched.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustFoundVillageCmdHandler;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.extension.FocusSelectListener;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * Picks the valley (x,y) where the village founds a new village. The village's
 * CustFoundVillageCmdHandler then sends FoundVillageCommand once resources allow.
 */
public class FoundVillageDialog {
    private DialogWrapper dialog = null;

    public FoundVillageDialog(Context context, final VillageData village) {
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        AccountController controller = AppManager.getCurrentController();
        // Read once here and captured by the OK listener, so both use the handler the village held
        // when the dialog was built.
        final CustFoundVillageCmdHandler handler = village.custFoundVillageCmdHandler;
        builder.setTitle(R.string.SelectValley);
        View view = View.inflate(context, R.layout.dialog_found_village, null);
        final EditText xInput = (EditText) view.findViewById(R.id.EditText_CoordinateX);
        final EditText yInput = (EditText) view.findViewById(R.id.EditText_CoordinateY);
        // A valley already chosen is shown again; otherwise the fields start at the village itself.
        xInput.setText(String.format(Locale.ENGLISH, "%d", handler.bSet ? handler.valleyX : village.x));
        yInput.setText(String.format(Locale.ENGLISH, "%d", handler.bSet ? handler.valleyY : village.y));
        xInput.setOnFocusChangeListener(new FocusSelectListener(xInput));
        yInput.setOnFocusChangeListener(new FocusSelectListener(yInput));
        builder.setContentView(view);
        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // parseIntOr is given 0 as its fallback. No range check is made, so whatever the
                // fields parse to is stored as-is.
                handler.valleyX = AppUtils.parseIntOr(xInput.getText().toString(), 0);
                handler.valleyY = AppUtils.parseIntOr(yInput.getText().toString(), 0);
                // A new valley starts over from the good state, so the handler queues the command.
                handler.state = CustFoundVillageCmdHandler.STATE_GOOD;
                handler.reason = "";
                // Once bSet is true, opening the dialog again shows this valley instead of the
                // village's own coordinates, through the prefill above.
                handler.bSet = true;
                // Raised only after all handler fields are written, so anything reacting to the
                // flag for this village id sees the new valley and the reset state.
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FOUND_VILLAGE, village.getVillageId());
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

    public void show() {
        dialog.show();
    }
}
