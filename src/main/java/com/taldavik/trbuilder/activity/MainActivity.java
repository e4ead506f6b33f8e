/*
 * Shows profile, hero, item and misc pages of the current account in a pager with the tab strip
 * hidden. onCreate closes when no account data exists and otherwise builds the four pages in
 * order. refresh resets the refresh date that belongs to the current page, and only while the
 * controller is running.
 */
package com.taldavik.trbuilder.activity;

import android.os.Bundle;
import android.view.View;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.ViewPagerActivity;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.ui_view.HeroItemView;
import com.taldavik.trbuilder.ui_view.HeroView;
import com.taldavik.trbuilder.ui_view.MiscView;
import com.taldavik.trbuilder.ui_view.ProfileView;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

public class MainActivity extends ViewPagerActivity {
	private HeroView heroView = null;
	private ProfileView profileView = null;
	private HeroItemView itemView = null;
	private MiscView miscView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (accountController == null ||
    			accountController.getAccountData() == null){
    		finish();
    		return;
    	}
    	
    	// Tabs are hidden, so pages change by swiping only.
    	tabLayout.setVisibility(View.GONE);
    	profileView = new ProfileView(this);
    	heroView = new HeroView(this);
    	itemView = new HeroItemView(this);
    	miscView = new MiscView(this);
    	// The order here sets the page index used in refresh: 0 profile, 1 hero, 2 item, 3 misc.
    	pageViews.add(profileView);
    	pageViews.add(heroView);
    	pageViews.add(itemView);
    	pageViews.add(miscView);
    	
    	pageTitles.add(this.getResources().getString(R.string.profile));
    	pageTitles.add(this.getResources().getString(R.string.hero));
    	pageTitles.add(this.getResources().getString(R.string.item));
    	pageTitles.add(this.getResources().getString(R.string.Misc));
    	
    	setupPager();
    }
    @Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {
    	super.onDataChanged(flags);
	}	
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }
    /**
     * Does nothing while the controller is stopped; otherwise one date is set to the epoch.
     */
    @Override
	public void refresh() {
		if (!accountController.running)
			return;		
		AppUtils.logMessage(accountController, "curPageIndex " + this.currentPage);
		// The hero and item pages both reset inventoryRefreshDate, and the misc page (3) matches
		// no case, so nothing is reset there.
		switch(this.currentPage){
			case 0:
				accountController.getAccountData().accountRefreshDate.setTime(0);
				break;
			case 1:
				accountController.getAccountData().inventoryRefreshDate.setTime(0);
				break;
			case 2:
				accountController.getAccountData().inventoryRefreshDate.setTime(0);
				break;
		}
		
	}
    @Override
	protected void onResume() {
		super.onResume();		
	}
	@Override
	protected void onVillageSelected(int position) {
		
	}
}
