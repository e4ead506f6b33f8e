/*
 * Lists every village of the current account in a VillageListView under the shared title bar.
 * Refreshing resets each village's dorf1 refresh date, and the list redraws on resource updates.
 */
package com.taldavik.trbuilder.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.TitleHandleActivity;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.ui_view.VillageListView;

import java.util.ArrayList;

public class AllVillageActivity extends TitleHandleActivity {
	private VillageListView villageView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_allvillage);
		// Closes at once when there is no account or account data, before the view that reads them
		// is created.
		if (accountController == null || accountController.getAccountData() == null){
			finish();
			return;
		}
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout_List);
		villageView = new VillageListView(this);
		layout.addView(villageView);
	}	
	
	@Override
    protected void onDestroy(){
		super.onDestroy();
    }
	
	/**
	 * Sets dorf1RefreshDate of every village to the epoch; the list itself only redraws when a
	 * resource flag arrives.
	 */
	@Override
	public void refresh() {				
		for (VillageData v : accountController.getAccountData().villages)
			v.custBuildCmdHandler.dorf1RefreshDate.setTime(0);
	}	
	
	/**
	 * Only an UPDATE_RESOURCE flag, matched with -1 as the id argument, redraws the list before
	 * the base class handles all flags.
	 */
	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {		
		if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_RESOURCE, -1))
			villageView.getAdapter().notifyDataSetChanged();
		
		super.onDataChanged(flags);
	}

	@Override
	protected void onVillageSelected(int position) {
		
	}
}
