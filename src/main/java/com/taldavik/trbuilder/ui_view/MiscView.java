package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.spinner.NiceSpinner;
import com.taldavik.spinner.SpinnerAdapterBase;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.data.NewVillageSetting;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.VillageSpinner;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

/**
 * Settings page for new villages and account options. Every change is written straight into the
 * account data, saved, and followed by resetDorf1Refresh.
 */
public class MiscView extends BaseView implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private final CheckBox checkBoxResIn;
	private final CheckBox checkBoxResOut;
	private final CheckBox checkBoxCmdList;
	private final CheckBox checkBoxBeginnerProtection;
	private final CheckBox checkBoxRandomSlot;

	private final VillageSpinner spinnerResIn;
	private final NiceSpinner spinnerCmdList;
	private final VillageSpinner spinnerResOut;

	public MiscView(Context context) {
		super(context);
		View contentView = inflate(context, R.layout.view_misc, null);
		addView(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Button labels come from the buildings string array by fixed index. If that array is
		// reordered, these indexes must follow or the buttons show the wrong building.
		Button button = (Button) findViewById(R.id.button_marketplace);
		button.setText(getContext().getResources()
				.getStringArray(R.array.buildings)[16]);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.button_academy);
		button.setText(getContext().getResources()
				.getStringArray(R.array.buildings)[21]);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.button_rallypoint);
		button.setText(getContext().getResources()
				.getStringArray(R.array.buildings)[15]);
		button.setOnClickListener(this);

		checkBoxResIn = findViewById(R.id.checkbox_res_in);
		checkBoxResOut = findViewById(R.id.checkbox_res_out);
		checkBoxCmdList = findViewById(R.id.checkbox_cmd_list);
		checkBoxBeginnerProtection = findViewById(R.id.checkbox_extend_beginner_protection);
		checkBoxRandomSlot = findViewById(R.id.checkbox_random_slot);

		checkBoxResIn.setOnClickListener(this);
		checkBoxResOut.setOnClickListener(this);
		checkBoxCmdList.setOnClickListener(this);
		checkBoxBeginnerProtection.setOnClickListener(this);
		checkBoxRandomSlot.setOnClickListener(this);

		spinnerResIn = findViewById(R.id.spinner_res_in);
		spinnerCmdList = findViewById(R.id.spinner_cmd_list);
		spinnerResOut = findViewById(R.id.spinner_res_out);

		spinnerResIn.setOnItemSelectedListener(this);
		spinnerResOut.setOnItemSelectedListener(this);
		spinnerCmdList.setOnItemSelectedListener(this);
		// The adapter lists the "build" files once, at construction. Files added or removed later
		// are not picked up by it.
		spinnerCmdList.setAdapter(new BuildCmdListAdapter());
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// Settings are reread each time the page becomes active, so changes made elsewhere show
		// up.
		if (active) {
			refreshSettings();
		}
	}

	private void refreshSettings() {

		NewVillageSetting newVillageSetting = account.getAccountData().newVillageSetting;
		// With no stored setting, defaults are shown but not stored, so the account still holds
		// null here.
		if (newVillageSetting == null)
			newVillageSetting = new NewVillageSetting();
		
		checkBoxResIn.setChecked(newVillageSetting.bResIn);
		checkBoxResOut.setChecked(newVillageSetting.bResOut);
		checkBoxCmdList.setChecked(newVillageSetting.bCmdList);
		checkBoxBeginnerProtection.setChecked(account.getAccountData().autoExtendBeginnerProtection);
		checkBoxRandomSlot.setChecked(account.getAccountData().randomSlot);

		spinnerResIn.selectVillage(account, newVillageSetting.resInVillageId);
		spinnerResOut.selectVillage(account, newVillageSetting.resOutVillageId);

		// The index comes from a fresh listing but is applied to the adapter's list from
		// construction time, so both listings must agree in order. A saved name that no longer
		// exists gives -1 and leaves the selection as it was.
		int index = AppUtils.listFileNamesBySuffix("build").indexOf(newVillageSetting.buildCmdListName);
		if (index >= 0)
			spinnerCmdList.setSelection(index);

		// A spinner is locked while its option is checked, so the stored choice cannot be changed
		// while it is in use.
		spinnerResIn.setEnabled(!newVillageSetting.bResIn);
		spinnerResOut.setEnabled(!newVillageSetting.bResOut);
		spinnerCmdList.setEnabled(!newVillageSetting.bCmdList);

	}

	private class BuildCmdListAdapter extends SpinnerAdapterBase {

		ArrayList<String> commandNames;

		BuildCmdListAdapter() {
			commandNames = AppUtils.listFileNamesBySuffix("build");
		}

		public int getCount() {
			return commandNames.size();
		}

		public Object getItem(int i) {
			return commandNames.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			View newView = view;
			if (newView == null) {
				LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
				newView = inflater.inflate(R.layout.item_spinner_villagelist,
						viewGroup, false);
			}

			TextView textView = (TextView) newView
					.findViewById(R.id.TextView01);
			textView.setText(commandNames.get(i));
			return newView;

		}

		@Override
		public String getItemText(int i) {
			// Out-of-range positions yield an empty name instead of an exception.
			if (i >= commandNames.size()) {
				return "";
			}
			return commandNames.get(i);
		}

	}

	@Override
	protected void onUpdate(ArrayList<ClientFlag> dirtyFlags) {
		// Only a change in village count triggers a refresh, since the two village spinners list
		// the account's villages.
		if (ViewUpdateDispatcher.containsFlag(dirtyFlags,
				ViewUpdateDispatcher.UpdateFlag.UPDATE_VILLAGE_COUNT_CHANGE, 0)) {
			refreshSettings();
		}
	}

	@Override
	public void onClick(View view) {
		// With no villages every click is ignored, which keeps the villages.get calls below off an
		// empty list. A clicked check box still flips on screen but is not stored; refreshSettings
		// puts it back later.
		if (account.getAccountData().villages.size() == 0)
			return;
		switch (view.getId()) {
		case R.id.button_academy:
			for (int i = 0; i < account.getAccountData().villages.size(); i++) {
				// Rewinds the date to 100 ms after the epoch, long before now, for every village.
				account.getAccountData().villages.get(i).custMilitaryCmdHandler.academyRefreshDate.setTime(100L);
			}
			break;

		case R.id.button_marketplace:
			for (int i = 0; i < account.getAccountData().villages.size(); i++) {
				account.getAccountData().villages.get(i).custMarketCmdHandler.mustRefreshDate.setTime(100L);
			}
			break;

		case R.id.button_rallypoint:
			for (int i = 0; i < account.getAccountData().villages.size(); i++) {
				account.getAccountData().villages.get(i).custAttackCmdHandler.rallyRefreshDate.setTime(100L);
			}
			break;
		case R.id.checkbox_res_in:
		case R.id.checkbox_res_out:
		case R.id.checkbox_cmd_list:
			onCheckBoxClicked(view);
			break;
		// Every other view registered here is one of the two option check boxes. Any other view
		// reaching this branch would fail the CheckBox cast.
		default:
			onOptionCheckClicked(view);
			break;
		}
	}

	public void onCheckBoxClicked(View view) {
		
		NewVillageSetting newVillageSetting=account.getAccountData().newVillageSetting;
		
		boolean checked = ((CheckBox) view).isChecked();
		switch (view.getId()) {
		case R.id.checkbox_res_in:
			newVillageSetting.bResIn = checked;
			// The village picked in the spinner is stored on both check and uncheck.
			newVillageSetting.resInVillageId = account.getAccountData().villages
					.get(spinnerResIn.getSelectedItemPosition()).getVillageId();
			spinnerResIn.setEnabled(!newVillageSetting.bResIn);
			break;

		case R.id.checkbox_cmd_list:
			newVillageSetting.bCmdList = checked;
			ArrayList<String> buildCmdList = AppUtils.listFileNamesBySuffix("build");
			// With no build files, the stored name is kept as it was.
			if (buildCmdList.size() > 0) {
				newVillageSetting.buildCmdListName = buildCmdList
						.get(spinnerCmdList.getSelectedItemPosition());
			}
			spinnerCmdList.setEnabled(!newVillageSetting.bCmdList);
			break;

		case R.id.checkbox_res_out:
			newVillageSetting.bResOut = checked;
			newVillageSetting.resOutVillageId = account.getAccountData().villages
					.get(spinnerResOut.getSelectedItemPosition()).getVillageId();
			spinnerResOut.setEnabled(!newVillageSetting.bResOut);
			break;
		}
		account.saveAccount();
		
		resetDorf1Refresh();
	}

	public void onOptionCheckClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		switch (view.getId()) {
		case R.id.checkbox_extend_beginner_protection:
			account.getAccountData().autoExtendBeginnerProtection = checked;
			break;
		case R.id.checkbox_random_slot:
			account.getAccountData().randomSlot = checked;
			break;
		}
		account.saveAccount();
		resetDorf1Refresh();
	}

	// Marks dorf1 of the village with the highest id for immediate refresh.
	private void resetDorf1Refresh() {
		int latestvid = 0;
		VillageData latestVillage = null;
		for (VillageData villageData : account.getAccountData().villages) {
			// Starting from 0 means only a village with a positive id can be chosen. An empty list
			// leaves everything unchanged.
			if (villageData.getVillageId() > latestvid) {
				latestvid = villageData.getVillageId();
				latestVillage = villageData;
			}
		}
		if (latestVillage != null)
			latestVillage.custBuildCmdHandler.dorf1RefreshDate.setTime(0L);
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position,
			long id) {
		
		NewVillageSetting newVillageSetting = account.getAccountData().newVillageSetting;

		switch (spinner.getId()) {
		case R.id.spinner_cmd_list:
			newVillageSetting.buildCmdListName = spinnerCmdList.getSelectedItem()
					.toString();
			break;

		case R.id.spinner_res_in:
			newVillageSetting.resInVillageId = (int) spinnerResIn
					.getSelectedItemId();
			break;

		case R.id.spinner_res_out:
			newVillageSetting.resOutVillageId = (int) spinnerResOut
					.getSelectedItemId();
			break;
		}
		
		account.saveAccount();
		resetDorf1Refresh();

	}

	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
	}

}
