/*
 * Shows building, market and general pages for one village of the current account, with a village
 * picker from the base class. onCreate builds the three pages, picks the starting village and sets
 * up the pager. onVillageSelected binds the chosen village to all three views through refreshViews
 * and updates the resources. refresh resets the refresh dates that belong to the visible page,
 * indexed in the same order the pages were added.
 */
package com.taldavik.trbuilder.activity;

import android.os.Bundle;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.ResourceHandleActivity;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.ui_view.BuildingView;
import com.taldavik.trbuilder.ui_view.DevelopVillageView;
import com.taldavik.trbuilder.ui_view.MarketView;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

public class DevelopActivity extends ResourceHandleActivity{
	private MarketView marketView = null;
	private BuildingView buildingView = null;
	private DevelopVillageView generalView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (accountController == null || accountController.getAccountData() == null){
			finish();
			return;
		}
		
		// title bar field flags
		this.titleBar.setFields(31);
		
		buildingView = new BuildingView(this);	
		marketView = new MarketView(this);
		generalView = new DevelopVillageView(this);
		// The order of pageViews matches the page index used in refresh: 0 building, 1 market, 2
		// general; pageTitles must follow the same order.
		pageViews.add(buildingView);
		pageViews.add(marketView);		
		pageViews.add(generalView);
		
		pageTitles.add(this.getResources().getString(R.string.building));
		pageTitles.add(this.getResources().getString(R.string.market));		
		pageTitles.add(this.getResources().getString(R.string.general));
		
		// The starting village is looked up by selectedVillageId. If none matches, the first village is
		// used.
		selectedVillage = accountController.getAccountData().getVillageById(accountController.selectedVillageId);
		if (selectedVillage == null)
			onVillageSelected(0);
		else
			onVillageSelected(accountController.getAccountData().villages.indexOf(selectedVillage));
		
		setupPager();
	}
	
	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {
		super.onDataChanged(flags);
	}
	
	/**
	 * If no village is selected but villages exist, this selects the first one, and
	 * onVillageSelected calls back here with a non-null village, so the recursion stops after one
	 * step; with no villages nothing is bound.
	 */
	private void refreshViews(){
		if (selectedVillage != null){
			buildingView.setVillage(selectedVillage);		
			marketView.setSourceVillage(selectedVillage);
			generalView.bindVillage(selectedVillage);
		}
		else if (accountController.getAccountData().villages.size() > 0)
			onVillageSelected(0);
		if (selectedVillage != null)
			refreshResources();
	}
	
	/**
	 * True when no village is selected or either of its dorf refresh dates holds exactly 1;
	 * refresh() writes 0, so it does not make this true by itself.
	 */
	public boolean needsRefresh(){		
		return selectedVillage == null 
				|| selectedVillage.custBuildCmdHandler.dorf1RefreshDate.getTime() == 1
				|| selectedVillage.custBuildCmdHandler.dorf2RefreshDate.getTime() == 1;
	}
	
	/**
	 * With an empty village list the previous selection is kept and refreshViews still runs.
	 */
	@Override
	protected void onVillageSelected(int position) {	
		if (accountController.getAccountData().villages.size() > 0)
			selectedVillage = accountController.getAccountData().villages.get(position);
		refreshViews();
	}
	
	@Override
	protected void onResume() {
		// The launching intent is not replaced, so as long as it carries these extras every resume
		// reselects that village and page.
		if (this.getIntent().hasExtra("villageIndex")){
			onVillageSelected(this.getIntent().getIntExtra("villageIndex", 0));
		}
		
		if (this.getIntent().hasExtra("tag.page")){
			int page = this.getIntent().getIntExtra("tag.page", 0);
			viewPager.setCurrentItem(page);
		}
		super.onResume();
	}

	@Override
    protected void onDestroy(){
		super.onDestroy();    
    }

	/**
	 * Only dates for the current page are set to the epoch; for example, on page 1 only
	 * marketRefreshDate is reset.
	 */
	@Override
	public void refresh() {
		if (selectedVillage != null){
			AppUtils.logMessage(accountController, "curPageIndex " + this.currentPage);
			switch(this.currentPage){
			case 0:
				selectedVillage.custBuildCmdHandler.dorf1RefreshDate.setTime(0);
				selectedVillage.custBuildCmdHandler.dorf2RefreshDate.setTime(0);
				break;
			case 1:
				selectedVillage.custMarketCmdHandler.marketRefreshDate.setTime(0);
				break;
			// The general page resets only dorf1RefreshDate, not dorf2.
			case 2:
				selectedVillage.custBuildCmdHandler.dorf1RefreshDate.setTime(0);
				break;
			}
		}
	}
}
