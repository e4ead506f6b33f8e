/*
 * Shows incoming attacks for all villages of the current account in an IncomingAttackView under
 * the shared title bar. Refreshing resets each village's dorf1 refresh date, and the view redraws
 * when the base class delivers an attack-alert flag.
 */
package com.taldavik.trbuilder.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.TitleHandleActivity;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.ui_view.IncomingAttackView;

import java.util.ArrayList;

public class AllAttacksActivity extends TitleHandleActivity {
	private IncomingAttackView attackView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_allvillage);
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout_List);
		attackView = new IncomingAttackView(this);
		layout.addView(attackView);

		// title bar field flags
		titleBar.setFields(59);
		titleBar.setTitle(R.string.Attack_Alert);
	}	
	
	@Override
    protected void onDestroy(){
		super.onDestroy();
    }
	
	/**
	 * Sets dorf1RefreshDate of every village to the epoch, the earliest possible date; no request
	 * is sent from here.
	 */
	@Override
	public void refresh() {				
		for (VillageData v : accountController.getAccountData().villages)
			v.custBuildCmdHandler.dorf1RefreshDate.setTime(0);
	}

	/**
	 * Only an UPDATE_ATTACK_ALERT flag, matched with -1 as the id argument, redraws the list; all
	 * flags still go to the base class afterwards.
	 */
	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {		
		if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_ALERT, -1))
			attackView.adapter.notifyDataSetChanged();
		
		super.onDataChanged(flags);
	}

	@Override
	protected void onVillageSelected(int position) {
		
	}
}
