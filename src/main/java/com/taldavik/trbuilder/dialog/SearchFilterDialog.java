/*
 * Builds a modal dialog where the user turns individual search criteria on with checkboxes and
 * fills in their values. The results are written into the SearchFilter the caller passes in. The
 * constructor clears that filter, and the checkbox listeners flip its boolean flags as boxes are
 * toggled. The confirm handler copies the typed and selected values across only when at least one
 * flag is set. The dialog is built entirely in the constructor and appears only when show() is
 * called.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.spinner.NiceSpinner;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.SearchFilter;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.util.AppUtils;

public class SearchFilterDialog {
    /**
     * Public so callers can reach the underlying dialog. It is assigned at the very end of the
     * constructor, so it stays null until construction finishes.
     */
    public DialogWrapper dialog = null;
    private AccountController controller = null;
    private SearchFilter filter = null;
    private final NiceSpinner typeSpinner;
    private final NiceSpinner tribeSpinner;
    private final EditText populationMinInput;
    private final EditText populationMaxInput;
    private final EditText allianceInput;
    private final EditText playerInput;
    private final CheckBox excludeOwnAllianceBox;

    public SearchFilterDialog(Context context, SearchFilter filter) {
        this.filter = filter;
        // Every flag is reset before the listeners are attached, so a reused filter starts with
        // nothing selected. The checkboxes are not initialised from the filter's previous
        // contents.
        this.filter.clearFilters();

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        this.controller = AppManager.getCurrentController();
        builder.setTitle(R.string.DataFilter);
        View filterView = View.inflate(context, R.layout.layout_search_filter, null);
        builder.setContentView(filterView);

        // Provisional population bounds stored before any input. On a successful confirm they are
        // overwritten by the values parsed from the two text fields.
        this.filter.populationMin = -1;
        this.filter.populationMax = 100;

        CheckBox typeBox = (CheckBox) filterView.findViewById(R.id.CheckBox_Type);
        CheckBox triBox = (CheckBox) filterView.findViewById(R.id.CheckBox_Tribe);
        CheckBox popBox = (CheckBox) filterView.findViewById(R.id.CheckBox_Population);
        CheckBox allianceBox = (CheckBox) filterView.findViewById(R.id.CheckBox_Alliance);
        CheckBox playerBox = (CheckBox) filterView.findViewById(R.id.CheckBox_Player);

        typeSpinner = (NiceSpinner) filterView.findViewById(R.id.Spinner_Type);
        typeSpinner.setDataResource(R.array.Map_Item);
        tribeSpinner = (NiceSpinner) filterView.findViewById(R.id.Spinner_Tribe);
        tribeSpinner.setDataResource(R.array.tribes);
        // Both spinners start disabled and become usable only through their checkbox listeners.
        typeSpinner.setEnabled(false);
        tribeSpinner.setEnabled(false);
        populationMinInput = (EditText) filterView.findViewById(R.id.EditText_Population_Min);
        populationMaxInput = (EditText) filterView.findViewById(R.id.EditText_Population_Max);
        allianceInput = (EditText) filterView.findViewById(R.id.EditText_Alliance);
        playerInput = (EditText) filterView.findViewById(R.id.EditText_Player);
        excludeOwnAllianceBox = (CheckBox) filterView.findViewById(R.id.CheckBox_Exclude_Own_Alliance);

        typeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                // Each checkbox listener mirrors its state into the matching filter flag and
                // enables or disables the related input, so the flags track the boxes while the
                // dialog is open.
                filter.bType = bChecked;
                typeSpinner.setEnabled(filter.bType);
                typeSpinner.setClickable(true);
            }
        });
        triBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                filter.bTribe = bChecked;
                tribeSpinner.setEnabled(filter.bTribe);
                tribeSpinner.setClickable(true);
            }
        });
        popBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                filter.bPopulation = bChecked;
                populationMinInput.setEnabled(filter.bPopulation);
                populationMaxInput.setEnabled(filter.bPopulation);
            }
        });
        allianceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                filter.bAlliance = bChecked;
                allianceInput.setEnabled(filter.bAlliance);
                // Filtering by a named alliance and excluding one's own alliance are kept mutually
                // exclusive. Ticking this box clears and locks the exclude box; unticking it only
                // unlocks the exclude box, which stays cleared.
                if (bChecked) {
                    excludeOwnAllianceBox.setChecked(false);
                    excludeOwnAllianceBox.setEnabled(false);
                } else {
                    excludeOwnAllianceBox.setEnabled(true);
                }
            }
        });
        playerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                filter.bPlayer = bChecked;
                playerInput.setEnabled(filter.bPlayer);
            }
        });

        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no criterion ticked, nothing is copied and this handler does not dismiss.
                // It only shows a toast asking the user to choose one.
                if (filter.hasNoFilters()) {
                    ToastUtil.show(R.string.DataFilter_Prompt);
                } else {
                    try {
                        // parseIntOr is given 0 as the fallback for the minimum and 100 for the
                        // maximum.
                        filter.populationMin =
                                AppUtils.parseIntOr(populationMinInput.getText().toString(), 0);
                        filter.populationMax =
                                AppUtils.parseIntOr(populationMaxInput.getText().toString(), 100);

                        filter.alliance = allianceInput.getText().toString();
                        filter.player = playerInput.getText().toString();

                        // Spinner positions are zero-based. The type keeps the raw position, while
                        // the tribe is shifted by one, so the first tribe entry (position 0) is
                        // stored as 1.
                        filter.type = typeSpinner.getSelectedItemPosition();
                        filter.tribe = tribeSpinner.getSelectedItemPosition() + 1;

                        // The exclude option is copied only when the account's aid is nonzero.
                        // Otherwise the filter keeps whatever value that field already had.
                        if (controller.getAccountData().aid != 0)
                            filter.exclude_own_alliance = excludeOwnAllianceBox.isChecked();

                        // Dismissal happens only after every field has been copied, so an
                        // exception thrown above leaves the dialog open.
                        dialog.dismiss();
                    } catch (NumberFormatException ex) {
                        AppUtils.logException(ex);
                        ToastUtil.show(R.string.WrongNumberFormat);
                    }
                }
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
     * Only displays the dialog; all widgets and listeners were already set up in the constructor.
     */
    public void show() {
        dialog.show();
    }
}
