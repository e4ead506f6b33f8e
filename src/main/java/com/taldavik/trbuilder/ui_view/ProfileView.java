package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account.WebViewActivity;
import com.taldavik.trbuilder.activity.AllAttacksActivity;
import com.taldavik.trbuilder.activity.AllVillageActivity;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.activity.RewardActivity;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Account overview: profile figures plus tiles that open other activities.
 */
public class ProfileView extends BaseView{
	private final Context context;
	public ProfileView(Context context) {
		super(context);
		
		this.context = context;
		View contentView = inflate(context, R.layout.view_profile, null);
		
		addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TextView playerText = (TextView) findViewById(R.id.TextView_Player);
		// The player name is set once here; refreshProfile does not update it.
		playerText.setText(account.account.name);
		refreshProfile();
		
		RelativeLayout tile =(RelativeLayout) findViewById(R.id.Layout_Village);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				ProfileView.this.context.startActivity(new Intent(ProfileView.this.context, AllVillageActivity.class));
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_CropSearch);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				ProfileView.this.context.startActivity(new Intent(ProfileView.this.context, SearchActivity.class));
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Building);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Tiles opening the same activity differ only in the "tag.page" extra (0, 1, 2).
				// The MilitaryActivity and RewardActivity tiles follow the same pattern.
				Intent intent = new Intent(ProfileView.this.context, DevelopActivity.class);
				intent.putExtra("tag.page", 0);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Market);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, DevelopActivity.class);
				intent.putExtra("tag.page", 1);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_General);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, DevelopActivity.class);
				intent.putExtra("tag.page", 2);
				ProfileView.this.context.startActivity(intent);
			}
		});
		
		tile =(RelativeLayout)findViewById(R.id.Layout_Troop);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, MilitaryActivity.class);
				intent.putExtra("tag.page", 0);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_FarmList);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, MilitaryActivity.class);
				intent.putExtra("tag.page", 1);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Attack);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, MilitaryActivity.class);
				intent.putExtra("tag.page", 2);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Incoming_Attack);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, AllAttacksActivity.class);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Tutorial);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, RewardActivity.class);
				intent.putExtra("tag.page", 0);	
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Quest);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, RewardActivity.class);
				intent.putExtra("tag.page", 1);
				ProfileView.this.context.startActivity(intent);
			}
		});
		tile =(RelativeLayout)findViewById(R.id.Layout_Daily);
		tile.setOnClickListener(new android.view.View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileView.this.context, RewardActivity.class);
				intent.putExtra("tag.page", 2);
				ProfileView.this.context.startActivity(intent);
			}
		});
		Button browserButton = (Button)findViewById(R.id.Button_Browser);
		// The button is hidden even though its listener is still attached.
		browserButton.setVisibility(View.GONE);
		browserButton.setOnClickListener(new android.view.View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent;
				// When the agent's package is this app, the web view opens in-process. Otherwise
				// the agent's BaseActivity is started by class name in its own package.
				if (ProfileView.this.account.agent.packageName.equals(ProfileView.this.getContext()
						.getPackageName())) {
					intent = new Intent(ProfileView.this.context, WebViewActivity.class);
				} else {
					intent = new Intent();
					intent.setClassName(ProfileView.this.account.agent.packageName, "com.taldavik.agents.BaseActivity");
				}
				// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an
				// Activity. Only this launch sets it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("Not_Switch_Back", true);
				ProfileView.this.context.startActivity(intent);
			}
		});
		// Marks the view active only after all listeners are attached.
		setActive(true);
	}
	
	private void refreshProfile(){
		AccountData data = this.account.getAccountData();
		// A null alliance shows the "none" string instead of an empty label.
		if(data.alliance!=null){
			setLabelText(R.id.TextView_Alliance, data.alliance);
		}else{
			setLabelText(R.id.TextView_Alliance, getResources().getString(R.string.none));
		}
		setLabelNumber(R.id.TextView_Gold, data.gold);
		setLabelNumber(R.id.TextView_Population, data.population);
		setLabelNumber(R.id.TextView_Rank, data.rank);
		setLabelNumber(R.id.TextView_Silver, data.silver);
		// tribe is 1-based: tribe 1 reads tribes[0]. A value of 0 would index -1 and throw.
		setLabelText(R.id.TextView_Tribe, this.account.getStrings().tribes[data.tribe-1]);
		setLabelText(R.id.TextView_Culture, this.account.getStrings().cultureText(this.account));
		
		TextView countText = (TextView) findViewById(R.id.TextView_Incoming_Attack_Number);
		// Locale.ENGLISH keeps the count in ASCII digits whatever the device locale.
		countText.setText(String.format(Locale.ENGLISH,"%d", data.inAttackNumber));
		// Without a capital village, the label is cleared.
		if(this.account.getAccountData().getCapitalVillage()!=null){
			setLabelText(R.id.TextView_Capital, this.account.getAccountData().getCapitalVillage().name);
		}else{
			setLabelText(R.id.TextView_Capital, "");
		}
		countText = (TextView) findViewById(R.id.TextView_Village);
		countText.setText(String.format(Locale.ENGLISH,"%d", data.villages.size()));
	}

	@Override
	protected void onUpdate(ArrayList<ClientFlag> dirtyFlags) {
		// Refreshes on profile updates and also on attack alerts, since the incoming-attack count
		// is shown on this page.
		if(ViewUpdateDispatcher.containsFlag(dirtyFlags, ViewUpdateDispatcher.UpdateFlag.UPDATE_PROFILE, 0) || ViewUpdateDispatcher.containsFlag(dirtyFlags, ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_ALERT, -1) ){
			refreshProfile();
		}
	}
}
