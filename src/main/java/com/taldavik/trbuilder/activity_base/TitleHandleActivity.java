package com.taldavik.trbuilder.activity_base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.SampleApplication;
import com.taldavik.trbuilder.TravianService;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.ui_view.TitleBarView;
import com.taldavik.trbuilder.ui_view.VillageListPopup;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Abstract Activity class with title bar and village selection
 */
public abstract class TitleHandleActivity extends UpdateMgrActivity{

	private LinearLayout containerLayout = null;

	protected AccountController accountController = null;
	protected TitleBarView titleBar = null;
	private VillageListPopup villagePopup = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SampleApplication) getApplication()).addActivity(this);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_base);
		
		View.OnClickListener titleClickListener = new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				refresh();
			}
		};
		titleBar = new TitleBarView(this, titleClickListener);
		((LinearLayout) findViewById(R.id.LinearLayout_TitleContainer)).addView(titleBar, 
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		containerLayout = (LinearLayout) findViewById(R.id.LinearLayout_ViewContainer);
		// village selection function
		LinearLayout villageSelectionLayout = (LinearLayout) findViewById(R.id.Layout_Village);
		// The popup position indexes accountController.getAccountData().villages.
		villagePopup = new VillageListPopup(this, new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// onVillageSelected runs before selectedVillageId is updated, so a subclass reading it
				// there still sees the previous village id.
				onVillageSelected(position);
				// selectedVillageId stores the village id
				accountController.selectedVillageId = accountController.getAccountData().villages.get(position).getVillageId();
				villagePopup.dismiss();
			}
		});
		villageSelectionLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				villagePopup.refreshList();
				villagePopup.showAsDropDown(findViewById(R.id.Layout_Village));
			}
		});
		
		// The controller is read after the views are built. The service is started if there is no
		// account, no data or no village. The activity finishes only when the account or its data
		// is missing; with zero villages it stays open. finish() does not end this method or the
		// subclass onCreate, so subclasses must still check accountController for null.
		accountController = AppManager.getCurrentController();
		if (accountController == null || accountController.getAccountData() == null || accountController.getAccountData().villages.size() == 0){
			startService(new Intent(this, TravianService.class));
			if(accountController == null || accountController.getAccountData() == null){
				this.finish();
			}
		}
	}
	
	protected abstract void onVillageSelected(int index);
	
	protected abstract void refresh();

	/**
	 * The text shows the value truncated to an int. The red channel grows with how full the bar
	 * is. value is a double, so the division is floating point: 600 of 800 gives 0.75 * 255 = 191.
	 */
	void setBarValue(int viewId, double value, int maxValue){
		TextView view = (TextView) findViewById(viewId);
		view.setText(String.format(Locale.ENGLISH, "%d", (int)value));
		view.setTextColor(Color.rgb((int)(value / maxValue * 255), 0, 0));
	}
	
	protected void setVillageName(String name){
		TextView textView = (TextView)findViewById(R.id.TextView_Village);
		textView.setText(name);
	}
	
	/**
	 * Add view to the container of the activity.
	 */
	protected void setContentLayout(int resId){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(resId, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		containerLayout.addView(view, layoutParams);
	}
	
	@Override
	protected void onDestroy() {
		// The log popup belongs to this activity's window, so it is dismissed before the activity
		// goes away.
		titleBar.getLogView().dismiss();
		((SampleApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 1, item id 4; onOptionsItemSelected matches on id 4.
		menu.add(1, 4, 0, R.string.Logout);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 4){
			((SampleApplication) getApplication()).finishActivitiesNotMatching("AccountManagerActivity");
			accountController.logout(false);
			ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRIBE, 0);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDataChanged(ArrayList<ClientFlag> clientFlags) {
		// The log is rebuilt only while its popup is visible. Id 0 marks flags that are not tied
		// to a village.
		if (titleBar.getLogView().isShowing() && ViewUpdateDispatcher.containsFlag(clientFlags, ViewUpdateDispatcher.UpdateFlag.UPDATE_LOG, 0)){
			titleBar.refreshLog();
		}
		if(ViewUpdateDispatcher.containsFlag(clientFlags, ViewUpdateDispatcher.UpdateFlag.UPDATE_VILLAGE_NUMBER, 0)){
			villagePopup.refreshList();
		}
	}
}
