package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Popup listing the current account's villages. Item clicks go to the listener passed to the
 * constructor.
 */
public class VillageListPopup extends PopupWindow {

	private ListView villageListView = null;
	private VillageListAdapter adapter = null;

	public VillageListPopup(Context context,
			AdapterView.OnItemClickListener listener) {
		super(context);
		setAnimationStyle(R.style.PopupAnimation);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// On a 1080 x 1920 display this gives 880 x 1820. The layout mode below passes half the
		// width (540) and WRAP_CONTENT.
		setWidth(width - 200);
		setHeight(height - 100);
		setWindowLayoutMode(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
		View view = View.inflate(context, R.layout.view_popup_villagelist, null);
		setContentView(view);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		this.villageListView = (ListView) view
				.findViewById(R.id.ListView_VillageList);
		this.villageListView.setOnItemClickListener(listener);

	}

	/**
	 * The adapter is built on the first call, so the list stays empty until refreshList runs.
	 */
	public void refreshList() {
		if (this.adapter == null) {
			this.adapter = new VillageListAdapter();
			this.villageListView.setAdapter(this.adapter);
		}
		this.adapter.notifyDataSetChanged();
	}

	public class VillageListAdapter extends BaseAdapter {
		private AccountController villageSource = null;
		final ArrayList<VillageData> villages = new ArrayList<VillageData>();

		public VillageListAdapter() {
			
			// There is no null check on the controller here, so refreshList must only be called
			// while a current controller exists.
			this.villageSource = AppManager.getCurrentController();
			villages.addAll(this.villageSource.getAccountData().villages);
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
			// The id is the list position, not the village id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			if (newView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(AppContext.getContext());
				newView = inflater.inflate(
						R.layout.item_popup_villagelist,parent , false);
			}
			TextView textView = (TextView) newView
					.findViewById(R.id.TextView01);
			VillageData village = villages.get(position);
			// Row text is the name followed by the coordinates, e.g. "Alpha(12,-5)".
			// Locale.ENGLISH keeps the digits ASCII under any device locale.
			textView.setText(String.format(Locale.ENGLISH, "%s(%d,%d)",
					village.name, village.x, village.y));
			return newView;
		}

		@Override
		public void notifyDataSetChanged() {
			villages.clear();
			// Reloads from the controller captured at construction, not whichever one is current
			// now.
			villages.addAll(villageSource.getAccountData().villages);
			super.notifyDataSetChanged();
		}

	}
}
