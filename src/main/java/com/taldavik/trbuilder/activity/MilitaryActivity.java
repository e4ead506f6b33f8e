/*
 * Shows troops, farm lists and attacks for one village of the current account, using the title
 * bar, pager and village choice of the base activity. Choosing a village pushes it into all three
 * pages and refreshes the resources. A refresh on the current page queues work on the village's
 * command handlers instead of reading data here, and the farm list rebuilds when an update flag
 * for its village arrives.
 */
package com.taldavik.trbuilder.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.ResourceHandleActivity;
import com.taldavik.trbuilder.command_ui.CustFarmListCmd;
import com.taldavik.trbuilder.command_ui.CustUIFarmListDeleteCmd;
import com.taldavik.trbuilder.command_ui.CustUIReadRaidListCmd;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.ui_view.AttackView;
import com.taldavik.trbuilder.ui_view.BaseView;
import com.taldavik.trbuilder.ui_view.MilitaryView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pages are troops (0), farm lists (1) and attacks (2). refresh switches on this order.
 */
public class MilitaryActivity extends ResourceHandleActivity {
	private MilitaryView militaryView = null;
	private FarmListView farmListView = null;
	private AttackView attackView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a controller or its account data no page can be built, so the activity closes.
		if (accountController == null || accountController.getAccountData() == null){
			finish();
			return;
		}

		// title bar field flags
		this.titleBar.setFields(31);

		militaryView = new MilitaryView(this);
		farmListView = new FarmListView(this);
		attackView = new AttackView(this);
		// Pages and titles are added in the same order, which is also the page number that refresh
		// switches on.
		pageViews.add(militaryView);
		pageViews.add(farmListView);
		pageViews.add(attackView);

		pageTitles.add(this.getResources().getString(R.string.troop));
		pageTitles.add(this.getResources().getString(R.string.farmlist));
		pageTitles.add(this.getResources().getString(R.string.attack));

		// The "villageIndex" extra picks the village; else the one whose id is in selectedVillageId, else
		// the first.
		selectedVillage = accountController.getAccountData().getVillageById(accountController.selectedVillageId);
		if (getIntent().hasExtra("villageIndex"))
			onVillageSelected(getIntent().getIntExtra("villageIndex", 0));
		else if (selectedVillage == null)
			onVillageSelected(0);
		else
			onVillageSelected(accountController.getAccountData().villages.indexOf(selectedVillage));

		// The pager is set up only after the pages and titles exist; the "tag.page" extra then
		// opens a page, the troops page by default.
		setupPager();
		viewPager.setCurrentItem(getIntent().getIntExtra("tag.page", 0));
	}

	/**
	 * True when there is no village or either refresh date's time is exactly 1 ms.
	 */
	public boolean needsRefresh(){
		return selectedVillage == null
				|| selectedVillage.custBuildCmdHandler.dorf1RefreshDate.getTime() == 1
				|| selectedVillage.custBuildCmdHandler.dorf2RefreshDate.getTime() == 1;
	}

	@Override
	protected void onVillageSelected(int position) {
		// With no villages selectedVillage keeps its old value, possibly null, and the null check
		// below skips every update; a position out of range makes get throw.
		if (accountController.getAccountData().villages.size() > 0)
			selectedVillage = accountController.getAccountData().villages.get(position);
		if (selectedVillage != null){
			militaryView.setVillage(selectedVillage);
			// The farm list reads selectedVillage itself, so it is rebuilt after the field is set.
			farmListView.refreshList();
			attackView.setVillage(selectedVillage);
			refreshResources();
		}
	}

	@Override
	protected void refresh() {
		if (selectedVillage == null)
			return;
		switch(this.currentPage){
		case 0:
			militaryView.forceRefresh();
			break;
		case 1:
			// One read of the raid lists at a time; the UI command handler clears the mark.
			if (!selectedVillage.readingRaidList){
				selectedVillage.readingRaidList = true;
				selectedVillage.custUICmdHandler.addCommand(new CustUIReadRaidListCmd(selectedVillage), -1);
			}
			break;
		case 2:
			// The attack page only marks the rally data as due on the village's attack handler.
			selectedVillage.custAttackCmdHandler.markRallyRefreshDue();
			break;
		}
	}

	/**
	 * The raid lists that the village's farm-list handler holds, checked while started. A tap
	 * starts or stops a list; a long press deletes it in the game.
	 */
	private class FarmListView extends BaseView {
		private final ListView listView;
		private final ArrayAdapter<String> adapter;
		/**
		 * Index i here is row i of the adapter, which both click handlers rely on.
		 */
		private final ArrayList<CustFarmListCmd> lists = new ArrayList<>();

		FarmListView(Context context) {
			super(context);
			listView = new ListView(context);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice);
			listView.setAdapter(adapter);
			addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The ListView has already toggled the row's check when the click arrives, so
					// a newly checked row sets its command to start and an unchecked row sets it
					// to stop.
					lists.get(position).state = listView.isItemChecked(position)
							? CustFarmListCmd.FARMLIST_START : CustFarmListCmd.FARMLIST_STOP;
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					final CustFarmListCmd cmd = lists.get(position);
					new AlertDialog.Builder(MilitaryActivity.this)
							.setTitle(R.string.delete)
							.setMessage(cmd.raid.name)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The village is marked as deleting a farm list before the
									// delete command is queued on its UI handler.
									selectedVillage.bDeletingFarmList = true;
									selectedVillage.custUICmdHandler.addCommand(new CustUIFarmListDeleteCmd(selectedVillage, cmd.raid), -1);
								}
							}).show();
					return true;
				}
			});
		}

		void refreshList() {
			// Commands and rows are cleared and rebuilt together so they stay aligned; for example
			// a raid named A with 5 slots shows as "A (5)", and one with no slot array shows 0.
			lists.clear();
			adapter.clear();
			if (selectedVillage != null)
				lists.addAll(selectedVillage.custFarmListCmdHandler.getCommands());
			for (CustFarmListCmd cmd : lists)
				adapter.add(String.format(Locale.ENGLISH, "%s (%d)", cmd.raid.name,
						cmd.raid.slots == null ? 0 : cmd.raid.slots.length));
			// Checks are set after all rows exist, one per row from its command's state.
			for (int i = 0; i < lists.size(); i++)
				listView.setItemChecked(i, lists.get(i).state == CustFarmListCmd.FARMLIST_START);
		}

		@Override
		protected void onUpdate(ArrayList<ClientFlag> flags) {
			// Only an update flag carrying this village's id rebuilds the list.
			if (selectedVillage != null && ViewUpdateDispatcher.containsFlag(flags,
					ViewUpdateDispatcher.UpdateFlag.UPDATE_FARMLIST, selectedVillage.getVillageId()))
				refreshList();
		}
	}
}
