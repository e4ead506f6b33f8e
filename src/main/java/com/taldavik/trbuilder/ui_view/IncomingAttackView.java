/*
 * Lists the current account's villages that are under attack, each with its name, coordinates and
 * attack count, and opens a detail screen for a tapped village. The adapter filters villages from
 * the controller's account data. Its overridden notifyDataSetChanged refilters before redrawing,
 * so callers refresh the list through the public adapter field.
 */
package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.AttackDetailActivity;
import com.taldavik.trbuilder.datahandler.VillageData;

import java.util.ArrayList;
import java.util.Locale;

public class IncomingAttackView extends LinearLayout {
	
	private Context context = null;

	public IncomingAttackView(final Context context) {
		super(context);
		this.context = context;

		View inflatedView = inflate(context, R.layout.view_list, null);
		addView(inflatedView);

		ListView listView = (ListView) findViewById(R.id.listView01);
		adapter = new IncomingAttackAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, AttackDetailActivity.class);
				// The row id passed in is the village id from getItemId, sent as a long under
				// "tag.VillageId".
				intent.putExtra("tag.VillageId", id);
				context.startActivity(intent);
			}

		});
	}
	
	public IncomingAttackAdapter adapter = null;
	
	public class IncomingAttackAdapter extends BaseAdapter {

		private AccountController controller = null;
		private final ArrayList<VillageData> villages = new ArrayList<>();

		public IncomingAttackAdapter() {
			super();
			// The controller is fetched only here, so later reloads keep using this one.
			controller = AppManager.getCurrentController();

			reloadVillages();
		}

		// keeps only the villages that currently have incoming attacks
		private void reloadVillages() {
			villages.clear();

			// With no controller the list stays empty.
			if (controller == null) {
				return;
			}

			for (VillageData vdata : controller.getAccountData().villages) {
				if (vdata.attackInfo.attacktimes > 0) {
					villages.add(vdata);
				}
			}
		}

		@Override
		public int getCount() {
			return villages.size();
		}

		@Override
		public Object getItem(int position) {
			return villages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return villages.get(position).getVillageId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when convertView is given, so every field is set again below.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
				convertView = inflater.inflate(R.layout.item_incoming_attack,
						parent, false);
			}

			// A village named Home at 12,-5 with 3 attacks shows "Home (12,-5)" and "3".
			VillageData village = (VillageData) getItem(position);
			((TextView) convertView.findViewById(R.id.TextView_VillageName))
					.setText(String.format(Locale.ENGLISH, "%s (%d,%d)",
							village.name, village.x, village.y));
			((TextView) convertView
					.findViewById(R.id.TextView_Incoming_Attack_Number))
					.setText(String.format(Locale.ENGLISH, "%d",
							village.attackInfo.attacktimes));

			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Refiltering first means villages whose attacks ended drop out and newly attacked
			// ones appear before the list redraws.
			reloadVillages();
			
			super.notifyDataSetChanged();
		}

	}
}
