package com.taldavik.trbuilder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.SampleApplication;
import com.taldavik.trbuilder.TravianService;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity_base.UpdateMgrPreferenceActivity;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

/**
 * Settings screen. The app settings (keep awake, map download) are kept by the preferences
 * themselves; the account settings are not stored as preferences but written into the current
 * account's data, which is saved at once.
 */
public class SettingActivity extends UpdateMgrPreferenceActivity implements OnPreferenceChangeListener {
	private AccountController controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		((SampleApplication) getApplication()).addActivity(this);

		controller = AppManager.getCurrentController();
		if (controller == null){
			finish();
			return;
		}
		AccountData data = controller.getAccountData();
		((ListPreference) findPreference("key_attack_alert")).setValue(data.attack_alert_value);
		// Times are shown in minutes and kept in ms.
		setNumber("key_refresh_time", data.refreshTime / 60000);
		setNumber("key_report_interval", data.reportReadInternal / 60000);
		((CheckBoxPreference) findPreference("key_show_action_prompt")).setChecked(data.showActionPrompt);
		((CheckBoxPreference) findPreference("key_round_transfer")).setChecked(data.roundTransfer);

		for (String key : new String[]{"key_keep_wakeup", "key_attack_alert", "key_refresh_time",
				"key_report_interval", "key_show_action_prompt", "key_round_transfer"}) {
			findPreference(key).setOnPreferenceChangeListener(this);
		}
	}

	private void setNumber(String key, int value) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		pref.setText("" + value);
		pref.setSummary("" + value);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		AccountData data = controller.getAccountData();
		switch (preference.getKey()) {
			case "key_keep_wakeup":
				// The service takes or drops its wake lock on the "keepWakeUp" start.
				AppManager.getInstance().keepWakeupEnabled = (Boolean) newValue;
				startService(new Intent(this, TravianService.class).putExtra("keepWakeUp", true));
				return true;
			case "key_attack_alert":
				data.attack_alert_value = (String) newValue;
				break;
			case "key_refresh_time":
				data.refreshTime = AppUtils.parseIntOr((String) newValue, data.refreshTime / 60000) * 60000;
				preference.setSummary("" + data.refreshTime / 60000);
				break;
			case "key_report_interval":
				data.reportReadInternal = AppUtils.parseIntOr((String) newValue, data.reportReadInternal / 60000) * 60000;
				preference.setSummary("" + data.reportReadInternal / 60000);
				break;
			case "key_show_action_prompt":
				data.showActionPrompt = (Boolean) newValue;
				break;
			case "key_round_transfer":
				data.roundTransfer = (Boolean) newValue;
				break;
		}
		controller.saveAccount();
		return true;
	}

	@Override
	protected void onDestroy(){
		((SampleApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {

	}
}
