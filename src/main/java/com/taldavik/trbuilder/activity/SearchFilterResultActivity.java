package com.taldavik.trbuilder.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.TitleHandleActivity;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.map.MapInfoDao;

/**
 * Rows of the map search data that match the filter query given as the "sql" extra.
 */
public class SearchFilterResultActivity extends TitleHandleActivity {
	private ArrayAdapter<JsonSearchConvertItem> adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.view_list);
		if (accountController == null){
			return;
		}

		adapter = new ArrayAdapter<JsonSearchConvertItem>(this, R.layout.item_search_custom) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_custom, parent, false);
				JsonSearchConvertItem item = getItem(position);
				((ImageView) convertView.findViewById(R.id.ImageView_MapItem)).setImageResource(item.getIconResId());
				((TextView) convertView.findViewById(R.id.TextView_Title)).setText(item.getTitle());
				((TextView) convertView.findViewById(R.id.TextView_Summary)).setText(item.getDescription());
				return convertView;
			}
		};
		((ListView) findViewById(R.id.listView01)).setAdapter(adapter);
		refresh();

		// title bar field flags
		titleBar.setFields(59);
		titleBar.setTitle(R.string.DataFilter);
	}

	@Override
	protected void refresh() {
		adapter.clear();
		adapter.addAll(new MapInfoDao(accountController.account.server, accountController.account)
				.queryMapInfo(getIntent().getStringExtra("sql")));
	}

	@Override
	protected void onVillageSelected(int position) {

	}
}
