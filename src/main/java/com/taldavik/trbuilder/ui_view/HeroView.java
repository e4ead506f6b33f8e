/*
 * Shows the hero's stats and lets the user set how new attribute points are weighted across four
 * attributes and whether they are added automatically. Each of the four inputs writes its number
 * into pointsRatio at a fixed index as it is typed. refreshValues copies all account values back
 * into the labels, inputs and checkbox. The auto-add checkbox stores bAutoAddPoints only after
 * checking the ratios, and while it is on the inputs are disabled. Inventory and adventure updates
 * trigger a full refresh.
 */
package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.AdventureActivity;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class HeroView extends BaseView {
	private final EditText powerInput;
	private final EditText offInput;
	private final EditText defInput;
	private final EditText resInput;
	private final CheckBox autoAddBox;

	public HeroView(final Context context) {
		super(context);
		View inflatedView = inflate(context, R.layout.view_hero, null);
		addView(inflatedView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		LinearLayout layout_adventure = (LinearLayout) findViewById(R.id.LinearLayout_Adventure);
		// Tapping the adventure row opens the adventure screen using the context the view was
		// built with.
		layout_adventure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AdventureActivity.class);
				context.startActivity(intent);
			}
		});

		powerInput = (EditText) findViewById(R.id.editText_power);
		offInput = (EditText) findViewById(R.id.editText_off);
		defInput = (EditText) findViewById(R.id.editText_dff);
		resInput = (EditText) findViewById(R.id.editText_res);

		// Indexes 0 to 3 are the power, off, def and res weights, the same order refreshValues
		// uses to fill the inputs and the checkbox listener uses for its checks.
		powerInput.addTextChangedListener(new PointsRatioWatcher(powerInput, 0));
		offInput.addTextChangedListener(new PointsRatioWatcher(offInput, 1));
		defInput.addTextChangedListener(new PointsRatioWatcher(defInput, 2));
		resInput.addTextChangedListener(new PointsRatioWatcher(resInput, 3));

		powerInput.setOnFocusChangeListener(focusListener);
		offInput.setOnFocusChangeListener(focusListener);
		defInput.setOnFocusChangeListener(focusListener);
		resInput.setOnFocusChangeListener(focusListener);

		autoAddBox = (CheckBox) findViewById(R.id.checkBox_add_points);
		autoAddBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean bAutoAddPoints) {
						// Both refusals below reset the flag and uncheck the box. Unchecking a
						// checked box runs this listener again with false, so the false path also
						// stores the flag and updates the inputs. Example: ratios 0:0:0:0 sum to
						// 0, so the prompt shows and the box stays off.
						if (bAutoAddPoints) {
							AccountData accountData = account.getAccountData();
							if ((accountData.pointsRatio[0]
									+ accountData.pointsRatio[1]
									+ accountData.pointsRatio[2] + accountData.pointsRatio[3]) == 0) {
								ToastUtil.show(R.string.set_hero_points_prompt);
								account.getAccountData().bAutoAddPoints = false;
								autoAddBox.setChecked(false);
								updateInputsEnabled();
								return;
							}

							// refuse when a weighted attribute has already reached its maximum
							if ((accountData.pointsRatio[0] != 0 && accountData.inventory.hero.power_point == 100)
									|| (accountData.pointsRatio[1] != 0 && accountData.inventory.hero.offBonus_point == 100)
									|| (accountData.pointsRatio[2] != 0 && accountData.inventory.hero.defBonus_point == 100)
									|| (accountData.pointsRatio[3] != 0 && accountData.inventory.hero.resBonus_point == 100)) {
								ToastUtil.show(R.string.point_full);
								account.getAccountData().bAutoAddPoints = false;
								autoAddBox.setChecked(false);
								updateInputsEnabled();
								return;
							}
						}

						// Turning the option off always succeeds, and the inputs are enabled again
						// once the flag is stored.
						account.getAccountData().bAutoAddPoints = bAutoAddPoints;
						updateInputsEnabled();
					}
				});

		// Filling the inputs here runs their watchers, which write the same values back into
		// pointsRatio.
		refreshValues();
	}

	// an input left empty falls back to "0" when it loses focus
	OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText etv = (EditText) v;
			if (!hasFocus) {
				if (etv.getText().length() == 0) {
					etv.setText("0");
				}
			}
		}
	};

	/**
	 * The ratios can only be edited while automatic adding is off.
	 */
	private void updateInputsEnabled() {
		powerInput.setEnabled(!account.getAccountData().bAutoAddPoints);
		offInput.setEnabled(!account.getAccountData().bAutoAddPoints);
		defInput.setEnabled(!account.getAccountData().bAutoAddPoints);
		resInput.setEnabled(!account.getAccountData().bAutoAddPoints);
	}

	/**
	 * Copies every hero value from the account into the view. The available-points label joins the
	 * free points with the four current point values, so 5 free points with values 10, 20, 0 and 0
	 * reads as "5 (10:20:0:0)".
	 */
	private void refreshValues() {
		AccountData accountData = account.getAccountData();
		setLabelText(
				R.id.TextView_Available_Point,
				accountData.inventory.hero.availablePoints
						+ String.format(Locale.ENGLISH, " (%d:%d:%d:%d)",
								accountData.inventory.hero.power_point,
								accountData.inventory.hero.offBonus_point,
								accountData.inventory.hero.defBonus_point,
								accountData.inventory.hero.resBonus_point));
		setLabelText(R.id.TextView_Defensive_Bonus,
				accountData.inventory.hero.defBonus);
		setLabelNumber(R.id.TextView_Experience,
				accountData.inventory.hero.experience);
		setLabelText(R.id.TextView_Finghting_Power,
				accountData.inventory.hero.power);
		setLabelNumber(R.id.TextView_Health,
				accountData.inventory.hero.health);
		setLabelText(R.id.TextView_Offensive_Bonus,
				accountData.inventory.hero.offBonus);
		setLabelNumber(R.id.TextView_Production,
				accountData.inventory.hero.production);
		setLabelNumber(R.id.TextView_Speed, accountData.inventory.hero.speed);

		((TextView) findViewById(R.id.TextView_State))
				.setText(account.getAccountData().inventory.hero.heroState);

		TextView tv = ((TextView) findViewById(R.id.TextView_State));
		// Only heroStatus 101 colors the state red; every other status shows black.
		if (accountData.inventory.hero.heroStatus == 101) {
			tv.setTextColor(Color.RED);
		} else {
			tv.setTextColor(Color.BLACK);
		}

		setLabelText(
				R.id.TextView_Hide,
				account.getStrings().heroHiddenLabel(account));
		setLabelText(
				R.id.TextView_Level,
				AppUtils.formatLevelRange(accountData.inventory.hero.experience));

		// The village label is set only when heroIn names a known village; otherwise it keeps its
		// previous text.
		if (accountData.getVillageById(accountData.heroIn) != null) {
			setLabelText(
					R.id.TextView_HeroVillage,
					accountData
							.getVillageById(accountData.heroIn).name);
		}

		// The adventure count is the length of the location array.
		setLabelText(R.id.TextView_Adventures,
				"" + accountData.location.length);

		powerInput.setText(String.format(Locale.ENGLISH, "%d",
				account.getAccountData().pointsRatio[0]));
		offInput.setText(String.format(Locale.ENGLISH, "%d",
				account.getAccountData().pointsRatio[1]));
		defInput.setText(String.format(Locale.ENGLISH, "%d",
				account.getAccountData().pointsRatio[2]));
		resInput.setText(String.format(Locale.ENGLISH, "%d",
				account.getAccountData().pointsRatio[3]));

		// If the stored flag differs from the box, this runs the box's listener, so a stored true
		// is checked against the ratios again and may be switched back off.
		autoAddBox.setChecked(account.getAccountData().bAutoAddPoints);
		updateInputsEnabled();
	}

	@Override
	protected void onUpdate(ArrayList<ClientFlag> flags) {
		// Either flag refreshes the whole view.
		if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_INVENTORY, 0)
				|| ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_ADVENTURE, 0)) {
			refreshValues();
		}
	}

	class PointsRatioWatcher implements TextWatcher {

		/**
		 * The pointsRatio slot this watcher writes, fixed at construction.
		 */
		private int index;

		PointsRatioWatcher(EditText view, int index) {
			this.index = index;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty text stores 0, matching what the focus listener shows once the field loses
			// focus.
			if (s.length() > 0) {
				account.getAccountData().pointsRatio[index] = Integer.parseInt(s.toString());
			} else {
				account.getAccountData().pointsRatio[index] = 0;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
}
