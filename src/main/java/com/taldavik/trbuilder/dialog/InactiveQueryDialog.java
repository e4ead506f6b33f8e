package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.ui_view.SearchMapView;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * Collects inactive-village search settings into the caller's SearchCriteria and raises
 * UPDATE_INACTIVE when OK succeeds.
 */
public class InactiveQueryDialog {
    private DialogWrapper dialog = null;
    private Context context = null;

    private final EditText queryTimeField;
    private final EditText populationChangeField;
    private final EditText centerXField;
    private final EditText centerYField;
    private final EditText distanceMinField;
    private final EditText distanceMaxField;
    private final CheckBox rangeCheckBox;
    private final String rangeHint;

    // 过滤器
    private final EditText populationMinField;
    private final EditText populationMaxField;
    private final EditText allianceField;
    private final EditText playerField;
    private final CheckBox excludeOwnAllianceBox;

    public InactiveQueryDialog(final Context context, final AccountController controller,
                               final SearchMapView.SearchCriteria criteria, final int maxDays)
    {
        this.context = context;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(this.context);
        builder.setTitle(R.string.Query_Inactive);
        View view = View.inflate(this.context, R.layout.layout_query_inactive, null);
        queryTimeField = (EditText) view.findViewById(R.id.editText_query_time);
        populationChangeField = (EditText) view.findViewById(R.id.editText_population_change);
        centerXField = (EditText) view.findViewById(R.id.editText_center_x);
        centerYField = (EditText) view.findViewById(R.id.editText_center_y);
        distanceMinField = (EditText) view.findViewById(R.id.editText_distance_min);
        distanceMaxField = (EditText) view.findViewById(R.id.editText_distance_max);
        rangeCheckBox = (CheckBox) view.findViewById(R.id.checkBox_range);
        // 查找不活跃范围
        rangeHint = String.format(this.context.getResources().getString(R.string.Text_Range), 1, maxDays);
        // The hint states the accepted 1..maxDays range. The same text is shown as the error when
        // the days field is out of range.
        queryTimeField.setHint(rangeHint);
        // Prefilled with maxDays, the largest accepted value.
        queryTimeField.setText(String.format(Locale.ENGLISH, "%d", maxDays));

        // The center and distance fields are editable only while the range box is ticked, and
        // focus moves to the first field that is still relevant.
        rangeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                centerXField.setEnabled(isChecked);
                centerYField.setEnabled(isChecked);
                distanceMinField.setEnabled(isChecked);
                distanceMaxField.setEnabled(isChecked);
                if (isChecked) {
                    centerXField.requestFocus();
                } else {
                    populationChangeField.requestFocus();
                }
            }
        });

        // 过滤器
        CheckBox populationBox = (CheckBox) view.findViewById(R.id.CheckBox_Population);
        CheckBox allianceBox = (CheckBox) view.findViewById(R.id.CheckBox_Alliance);
        CheckBox playerBox = (CheckBox) view.findViewById(R.id.CheckBox_Player);

        populationMinField = (EditText) view.findViewById(R.id.EditText_Population_Min);
        populationMaxField = (EditText) view.findViewById(R.id.EditText_Population_Max);
        allianceField = (EditText) view.findViewById(R.id.EditText_Alliance);
        playerField = (EditText) view.findViewById(R.id.EditText_Player);
        excludeOwnAllianceBox = (CheckBox) view.findViewById(R.id.CheckBox_Exclude_Own_Alliance);

        populationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The use* flags are written to criteria as soon as a box is toggled, not on OK,
                // so Cancel does not undo them.
                criteria.usePopulation = isChecked;
                populationMinField.setEnabled(criteria.usePopulation);
                populationMaxField.setEnabled(criteria.usePopulation);
            }
        });
        allianceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Filtering by alliance name clears and disables the exclude-own-alliance box;
                // unticking the filter enables the box again.
                criteria.useAlliance = isChecked;
                allianceField.setEnabled(criteria.useAlliance);
                if (isChecked){
                    excludeOwnAllianceBox.setChecked(false);
                }
                excludeOwnAllianceBox.setEnabled(!isChecked);
            }
        });
        playerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                criteria.useAccountName = isChecked;
                playerField.setEnabled(criteria.useAccountName);
            }
        });
        builder.setContentView(view);

        builder.setPositiveButton(controller.getStrings().confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // 查找不活跃的村庄
                criteria.daysAgo = AppUtils.parseIntOrZero(queryTimeField.getText().toString());
                // criteria is filled field by field, so a rejected entry keeps whatever was
                // written before the failing check. Each failed check returns without dismissing
                // or raising the update flag. A value of 0 is rejected, as is anything above
                // maxDays.
                if (criteria.daysAgo == 0 || criteria.daysAgo > maxDays) {
                    ToastUtil.show(rangeHint);
                    queryTimeField.requestFocus();
                    return;
                }
                criteria.centerX = AppUtils.parseIntOrZero(centerXField.getText().toString());
                criteria.centerY = AppUtils.parseIntOrZero(centerYField.getText().toString());
                // The center is checked against -400..400 even when the range box is unticked.
                if (criteria.centerX > 400 || criteria.centerX < -400
                        || criteria.centerY > 400 || criteria.centerY < -400)
                {
                    ToastUtil.show(R.string.Search_Prompt4);
                    return;
                }
                criteria.minDistance = AppUtils.parseIntOrZero(distanceMinField.getText().toString());
                criteria.maxDistance = AppUtils.parseIntOrZero(distanceMaxField.getText().toString());
                criteria.maxPopChange = AppUtils.parseIntOrZero(populationChangeField.getText().toString());
                criteria.useDistance = rangeCheckBox.isChecked();

                // When aid is 0, useOwnAlliance keeps whatever value criteria already held.
                if (controller.getAccountData().aid != 0){
                    criteria.useOwnAlliance = excludeOwnAllianceBox.isChecked();
                }
                // 以下处理村庄过滤器
                criteria.minPopulation = AppUtils.parseIntOr(populationMinField.getText().toString(), 0);
                // 0 and 100 are the fallbacks passed for the minimum and maximum population.
                criteria.maxPopulation = AppUtils.parseIntOr(populationMaxField.getText().toString(), 100);

                criteria.allianceName = allianceField.getText().toString();
                criteria.accountName = playerField.getText().toString();

                // Id 0 means this flag is not tied to one village.
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_INACTIVE, 0);
                dialog.dismiss();
            }
        }).setNegativeButton(controller.getStrings().cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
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
