package com.taldavik.trbuilder.activity;

import android.os.Bundle;
import android.view.View;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.ViewPagerActivity;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.ui_view.SearchCustomView;
import com.taldavik.trbuilder.ui_view.SearchGeneralView;
import com.taldavik.trbuilder.ui_view.SearchMapView;

import java.util.Locale;

/**
 * Searches around the selected village: crop and elephant (0), custom map search (1), world map
 * (2).
 */
public class SearchActivity extends ViewPagerActivity {
	public VillageData currentVillage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (accountController == null || accountController.getAccountData() == null){
			finish();
			return;
		}

		// title bar field flags: the village area, no refresh
		this.titleBar.setFields(15);
		resourceInfoLayout.setVisibility(View.GONE);

		// The pages read currentVillage when they are built, so it is chosen first.
		currentVillage = accountController.getAccountData().getVillageById(accountController.selectedVillageId);
		if (currentVillage == null && accountController.getAccountData().villages.size() > 0)
			onVillageSelected(0);
		else if (currentVillage != null)
			onVillageSelected(accountController.getAccountData().villages.indexOf(currentVillage));

		pageViews.add(new SearchGeneralView(this));
		pageViews.add(new SearchCustomView(this));
		pageViews.add(new SearchMapView(this));

		pageTitles.add(this.getResources().getString(R.string.general));
		pageTitles.add(this.getResources().getString(R.string.Search));
		pageTitles.add(this.getResources().getString(R.string.map));

		setupPager();
	}

	/**
	 * True while there is no village to search from; the pages then do nothing.
	 */
	public boolean checkInitialized(){
		return currentVillage == null;
	}

	@Override
	protected void onVillageSelected(int position) {
		currentVillage = accountController.getAccountData().villages.get(position);
		// The pages look the village up by id in selectedVillageId.
		accountController.selectedVillageId = currentVillage.getVillageId();
		setVillageName(String.format(Locale.ENGLISH, "%s(%d,%d)", currentVillage.name, currentVillage.x, currentVillage.y));
	}

	@Override
	protected void refresh() {

	}
}
