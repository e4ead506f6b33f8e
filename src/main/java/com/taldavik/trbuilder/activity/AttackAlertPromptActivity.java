/*
 * Pops up a dialog about an incoming attack, built from the account name, server, village and
 * attack count carried in the launching intent. Cancel silences the alert and closes, while
 * Confirm opens the attack list first. onNewIntent redraws the text from the new intent, and
 * onDestroy silences the alert again so it stops however the dialog is left.
 */
package com.taldavik.trbuilder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wxlib.DialogActivity;

public class AttackAlertPromptActivity extends DialogActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dialog_attack_alert);	
		showAttackInfo(getIntent());
		
		Button cancel = (Button)findViewById(R.id.Button_Cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppUtils.stopAlert();
				finish();
			}			
		});
		
		Button confirm = (Button)findViewById(R.id.Button_Confirm);
		confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The attack list is started before this dialog finishes, so the user lands on it
				// directly.
				Intent intent = new Intent(AttackAlertPromptActivity.this, AllAttacksActivity.class);
				startActivity(intent);
				AppUtils.stopAlert();
				finish();
			}			
		});
	}
	
	/**
	 * Reads only the given intent, not getIntent(), so onNewIntent can pass a newer one; a missing
	 * count shows 0 and a missing string extra is concatenated as the text "null".
	 */
	private void showAttackInfo(Intent intent){
		String accountName = intent.getStringExtra("AccountName");
		String accountServer =intent.getStringExtra("AccountServer");
		String villageName = intent.getStringExtra("VillageName");
		int attacks = intent.getIntExtra("AttackNumber", 0);
		
		TextView view = (TextView)findViewById(R.id.TextView_IncomingAttacks);
		String s = String.format(getResources().getString(R.string.IncomingAttacks), attacks);
		view.setText(s);
		
		view = (TextView)findViewById(R.id.TextView_VillageInfo);
		s = getResources().getString(R.string.srv_addr) + accountServer;
		s += "\n" + getResources().getString(R.string.name) + accountName;
		s += "\n" + getResources().getString(R.string.village) + ":" + villageName;
		view.setText(s);		
	}
	/**
	 * Stopping the alert here as well covers closing by back press or by the system, not only the
	 * two buttons.
	 */
	@Override
    protected void onDestroy(){
		AppUtils.stopAlert();
    	super.onDestroy();
    }
	
    @Override
	protected void onResume() {		
		super.onResume();
	}
    
	/**
	 * The text is redrawn from the new intent, because getIntent() still returns the first one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		showAttackInfo(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {		
		super.onStart();
	}
	
	@Override
	protected void onStop() {	
		super.onStop();
	}
}
