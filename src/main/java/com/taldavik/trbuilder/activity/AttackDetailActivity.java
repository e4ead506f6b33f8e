/*
 * Shows the incoming attacks of one village, chosen by the tag.VillageId extra, and requests a
 * fresh read of them. onCreate drops attacks whose time has passed, queues the read through
 * refresh and binds an adapter that holds a copy of the attack list. When an incoming-attack flag
 * for this village arrives, the copy is rebuilt, and the status text is hidden once the read
 * command reports workOn false. onDestroy sets workOn to false on the village's read command.
 */
package com.taldavik.trbuilder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity_base.TitleHandleActivity;
import com.taldavik.trbuilder.data.JsonIncomingAttack;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.ui_view.IncomingAttackView;

import java.util.ArrayList;

public class AttackDetailActivity extends TitleHandleActivity {
	IncomingAttackView alertView = null;
	private IncomingAttackAdapter incomingAdapter = null;
	/**
	 * Stays null when the id matches no village; every method that uses it checks for that first.
	 */
	private VillageData village = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_attack_detail);
		// With no controller the layout is shown empty: no village is looked up and no adapter is
		// set.
		if (accountController == null){
			return;
		}
		Intent intent = this.getIntent();
		// The id is 0 if the extra is missing. getVillageById may then return null, which refresh,
		// onDataChanged, the title and onDestroy guard against.
		long id = intent.getLongExtra("tag.VillageId", 0);
		village = accountController.getAccountData().getVillageById(id);
		// Expired attacks are removed before the adapter copies the list, so they never appear.
		removeExpiredAttacks();
		refresh();
		
		ListView listView = (ListView)findViewById(R.id.ListView_Attack_Detail);
		incomingAdapter = new IncomingAttackAdapter();
		listView.setAdapter(incomingAdapter);

		// title bar field flags
		titleBar.setFields(59);
		if (village != null)
			titleBar.setTitle(village.name);
	}	
	
	@Override
    protected void onDestroy(){
		if (village != null)
			village.custUIReadIncomingAttackCmd.workOn = false;
		super.onDestroy();
    }
	
	/**
	 * Sets workOn to false on the read command, makes the status text visible, and queues the read
	 * command only when the village has a rally point above level 0; otherwise the status text
	 * stays visible.
	 */
	@Override
	protected void refresh() {	
		if (village == null)
			return;
		if (village.custUIReadIncomingAttackCmd != null)
			village.custUIReadIncomingAttackCmd.workOn = false;
		
		findViewById(R.id.TextView_State).setVisibility(View.VISIBLE);
		// gid 16 is the rally point
		if (village.getSiteByGid(16) != null && village.getSiteByGid(16).getLevel() != 0)
			village.custUICmdHandler.addCommand(village.custUIReadIncomingAttackCmd, -1);
	}


	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {
		if (village == null)
			return;
		
		// Flags for other villages are ignored; the id passed is this village's id.
		if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_INCOMING_ATTACK, village.getVillageId())){
			incomingAdapter.notifyDataSetChanged();
			// The status text is hidden only after the read command's workOn is false again.
			if (!village.custUIReadIncomingAttackCmd.workOn)
				findViewById(R.id.TextView_State).setVisibility(View.GONE);
		}
		super.onDataChanged(flags);
	}

	@Override
	protected void onVillageSelected(int position) {
		
	}

	/**
	 * Removes from the head of the list while the first attack's time is before now and stops at
	 * the first attack still in the future, so only past entries ahead of it are dropped.
	 */
	private void removeExpiredAttacks() {
		if (village != null && village.incomingAttacks != null){
			while (village.incomingAttacks.size() > 0){
				if (village.incomingAttacks.get(0).time.getTime() < System.currentTimeMillis()){			
					village.incomingAttacks.remove(0);
				}
				else
					break;
			}
		}

	}
	
	/**
	 * Shows a private copy of the village's attacks, so changes to village.incomingAttacks appear
	 * only after notifyDataSetChanged rebuilds the copy.
	 */
	public class IncomingAttackAdapter extends BaseAdapter{
		final ArrayList<JsonIncomingAttack.JsonAttackInfo> attacks = new ArrayList<JsonIncomingAttack.JsonAttackInfo>();
		
		IncomingAttackAdapter(){
			
			if (village != null && village.incomingAttacks != null){ 
				attacks.addAll(village.incomingAttacks);
			}
		}
		
		/**
		 * The copy is rebuilt before the base call tells the list view to redraw, so the count and
		 * rows it then reads match the village data.
		 */
		@Override
		public void notifyDataSetChanged(){
			attacks.clear();
			if (village != null && village.incomingAttacks != null){ 
				attacks.addAll(village.incomingAttacks);
			}
			
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return attacks.size();
		}

		@Override
		public Object getItem(int position) {
			return attacks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null){
				LayoutInflater inflater  = LayoutInflater.from(AttackDetailActivity.this);
				view = inflater.inflate(R.layout.item_incoming_attack_detail, parent, false);			
			}
			
			TextView viewTime =(TextView)view.findViewById(R.id.TextView_Time);
			TextView viewContext =(TextView)view.findViewById(R.id.TextView_Context);
			
			JsonIncomingAttack.JsonAttackInfo attack = (JsonIncomingAttack.JsonAttackInfo) getItem(position);
			// The row shows the attack time in AccountController.dateFormat, followed by the Oasis
			// label when the target is an oasis and by nothing otherwise.
			viewTime.setText(String.format("%s  %s", AccountController.dateFormat.format(attack.time),
					attack.bAttackOasis?AppContext.getContext().getResources().getString(R.string.Oasis):""));
			viewContext.setText(attack.describe());
			
			return view;
		}		
	}
}
