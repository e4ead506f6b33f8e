/*
 * Shows and edits the current account's adventure settings as a preference screen, with a custom
 * row listing adventure locations and the hero's status. onCreate loads the preference XML,
 * registers the activity with the application and binds four preferences to fields of
 * controller.getAccountData(). Change listeners write edits straight back into that object, and
 * the two number fields rebuild their summaries from the same format strings. When the base class
 * reports changed data, onDataChanged has the custom row reload its list and hero text, and
 * onDestroy unregisters the activity.
 */
package com.taldavik.trbuilder.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.SampleApplication;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity_base.UpdateMgrPreferenceActivity;
import com.taldavik.trbuilder.data.AdventureLocation;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.MaxListView;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.util.AnalyticsTracker;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class AdventureActivity extends UpdateMgrPreferenceActivity {
	private AccountController controller = null;
	/**
	 * Custom preference row that holds the location list and hero status; it is added to the
	 * screen in code rather than declared in the XML.
	 */
	private PreferenceAdventureList adventureList = null;
	
	private EditTextPreference rangePref;
	private String rangeSummary;
	
	private EditTextPreference healthPref;
	private String healthSummary;
	
	/**
	 * Steps run in order: the XML preferences must be loaded before findPreference can return
	 * them, and the controller must be checked before any summary reads account data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.adventure);
        ((SampleApplication) getApplication()).addActivity(this);
        
        controller = AppManager.getCurrentController();
        // Without a current controller, close before any preference below dereferences it.
        if (controller == null){
        	finish();
        	return;
        }
		
        PreferenceScreen screen = getPreferenceScreen();		
		adventureList = new PreferenceAdventureList(this);
		screen.addPreference(adventureList);
		
		// Each summary string is a format pattern filled with the stored value, both here and
		// after every accepted edit, so the summary always shows the value last written to account
		// data.
		rangePref = (EditTextPreference)findPreference("key_adventrue_range");
		rangeSummary = getResources().getString(R.string.AdventrueRangeSummary);
		rangePref.setSummary(String.format(rangeSummary, controller.getAccountData().adventrueRange));
		rangePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		healthPref = (EditTextPreference)findPreference("key_adventrue_health");
		healthSummary = getResources().getString(R.string.MinimumHealthSummary);
		healthPref.setSummary(String.format(healthSummary, controller.getAccountData().minimumHealth));
		healthPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Returning false leaves both the preference and account data unchanged; returning true
		// after writing minimumHealth lets the preference keep the new text.
		healthPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try{
					int health = AppUtils.parseIntOr((String)newValue, 100);
					// Only values above 100 are refused; for example, entering 150 shows the
					// HealthError toast and keeps the old value, while entering 80 sets the
					// summary and minimumHealth to 80.
					if (health > 100){
						ToastUtil.show(R.string.HealthError);
						return false;
					}
					healthPref.setSummary(String.format(healthSummary, health));
					controller.getAccountData().minimumHealth = health;
					return true;
				}catch(NumberFormatException e){
					AppUtils.logException(e);
					ToastUtil.show(R.string.WrongNumberFormat);
					return false;
				}
			}
			
		});
		// setText does not trigger the change listener, so this only fills the edit dialog with
		// the stored value.
		healthPref.setText(""+controller.getAccountData().minimumHealth);
		
		rangePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				try{
					// Unlike health, the range has no upper limit here; any value that parses is
					// shown in the summary and stored in adventrueRange.
					int range = AppUtils.parseIntOr((String)newValue, 180);
					rangePref.setSummary(String.format(rangeSummary, range));
					controller.getAccountData().adventrueRange = range;
					return true;
				}catch(NumberFormatException e){
					AppUtils.logException(e);
					ToastUtil.show(R.string.WrongNumberFormat);
					return false;
				}
			}	
		});
		rangePref.setText(""+controller.getAccountData().adventrueRange);
		
		// The checkboxes copy the new Boolean into account data and always accept it; setChecked
		// afterwards shows the stored state without calling the listener.
		final CheckBoxPreference enablePref = (CheckBoxPreference)findPreference("key_adventure_enable");
		enablePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				controller.getAccountData().bAdventure = (Boolean)newValue;
				return true;
			}	
		});
		enablePref.setChecked(controller.getAccountData().bAdventure);
		
		final CheckBoxPreference easyFirstPref = (CheckBoxPreference)findPreference("key_adventure_easy_first");
		easyFirstPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				controller.getAccountData().bEasyFirst = (Boolean)newValue;
				return true;
			}	
		});
		easyFirstPref.setChecked(controller.getAccountData().bEasyFirst);
		
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
		AnalyticsTracker.reportOpenActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onDestroy(){
		((SampleApplication) getApplication()).removeActivity(this);
        super.onDestroy();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Any change flag reloads the adventure row; no flag is inspected.
	 */
	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {		
		adventureList.refresh();
	}

	/**
	 * Reads the location array from account data on every call instead of keeping a copy, so a
	 * notifyDataSetChanged is enough to show a replaced or resized array.
	 */
	public class LocationAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return controller.getAccountData().location.length;
		}

		@Override
		public Object getItem(int position) {			
			return controller.getAccountData().location[position];
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			// A recycled row is reused as is and every field is overwritten below, so no stale
			// text from a previous location remains.
			View view = convertView;
			if (view == null){
				LayoutInflater inflater  = LayoutInflater.from(AppContext.getContext());
				view = inflater.inflate(R.layout.item_adventure, parent, false);			
			}
			AdventureLocation location = controller.getAccountData().location[position];
			
			TextView name = (TextView)view.findViewById(R.id.TextView_Loacation);
			name.setText(location.name);
				
			TextView coodinate = (TextView)view.findViewById(R.id.TextView_Position);
			coodinate.setText(String.format(Locale.ENGLISH, "(%d,%d)", location.coordinateX, location.coordinateY));
			
			TextView timeMove = (TextView)view.findViewById(R.id.TextView_TimeMove);
			timeMove.setText(location.timeMove);
			
			TextView timeLeft = (TextView)view.findViewById(R.id.TextView_TimeLeft);
			timeLeft.setText(location.timeLeft);
			
			// A difficulty of 0 selects the hard icon; every other value selects the easy icon.
			ImageView icon = (ImageView)view.findViewById(R.id.ImageView_Diffculty);
			if (location.difficulty == 0)
				icon.setImageResource(R.drawable.adventure_hard);
			else
				icon.setImageResource(R.drawable.adventure_easy);
			
			return view;
		}
		
	}
	
	/**
	 * Builds its own view holding a list of locations and a hero status line; both are created in
	 * onCreateView, so refresh is a no-op until the row has been shown.
	 */
	public class PreferenceAdventureList extends Preference {
		private LocationAdapter locationAdapter = null;
		TextView heroStatusView = null;
		
		PreferenceAdventureList(Context context){
			super(context);			
			setLayoutResource(R.layout.layout_adventure_list);
		}
		
		/**
		 * The adapter is null until onCreateView has run; this check also keeps updateHeroStatus
		 * from touching a view that does not exist yet.
		 */
		public void refresh(){
			if (locationAdapter != null){ 
				locationAdapter.notifyDataSetChanged();
				updateHeroStatus();
			}
		}

		@Override
		protected void onBindView(View view) {		
			super.onBindView(view);			
		}


		/**
		 * The adapter and the status view are created each time the view is built, and the status
		 * text is filled at once so the row never shows an empty status.
		 */
		@Override
		protected View onCreateView(ViewGroup parent) {
			super.onCreateView(parent);
			locationAdapter = new LocationAdapter();
			
			View view = View.inflate(getContext(), R.layout.layout_adventure_list, null);		
			MaxListView listview = (MaxListView) view.findViewById(R.id.maxListView1);
			heroStatusView = (TextView) view.findViewById(R.id.TextView_HeroStatus);
			
			listview.setAdapter(locationAdapter);
			updateHeroStatus();
			return view;
		}
		
		/**
		 * Chooses the text by comparing the hero's return date with now: if the hero returns ten
		 * minutes from now, the line shows the HeroBackTime label followed by that date in
		 * AccountController.dateFormat.
		 */
		private void updateHeroStatus(){
			if (controller.getAccountData().heroBackDate.getTime() > System.currentTimeMillis()){
				heroStatusView.setText(String.format(Locale.ENGLISH, "%s%s", getResources().getString(R.string.HeroBackTime),
						AccountController.dateFormat.format(controller.getAccountData().heroBackDate)));
			}
			else{
				// With no future return date, the hero's home village (heroIn) is looked up; the
				// missing-rally-point note is added only when that village exists and has a rally
				// point site at level 0.
				VillageData village = controller.getAccountData().getVillageById(controller.getAccountData().heroIn);
				// gid 16 is the rally point
				if (village != null && village.getSiteByGid(16) != null && village.getSiteByGid(16).getLevel() == 0)
					heroStatusView.setText(String.format("%s %s", 
						getString(R.string.HeroNotInAdventure), getString(R.string.no_rallypoint)));
				else
					heroStatusView.setText(R.string.HeroNotInAdventure);
			}
		}

	}
}
