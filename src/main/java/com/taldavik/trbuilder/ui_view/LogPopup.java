package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;

import java.util.ArrayList;

/**
 * Popup showing the current account's log lines in a list.
 */
public class LogPopup extends PopupWindow {
	private ListView logListView = null;
	private LogAdapter logAdapter = null;
	private AccountController logSource = null;

	public LogPopup(Context context) {
		super(context);
		this.logSource = AppManager.getCurrentController();
		// Without a current controller the popup is dismissed and left without a list, which is
		// why refreshLog checks logListView for null.
		if (this.logSource == null) {
			dismiss();
			return;
		}
		setAnimationStyle(R.style.PopupAnimation);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// The popup is inset from the screen size: on a 1080 x 1920 display it is 980 x 1620.
		setWidth(width - 100);
		setHeight(height - 300);
		setWindowLayoutMode(width - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
		View contentView = View.inflate(context, R.layout.view_popup_log,
				null);
		setContentView(contentView);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(false);
		this.logListView = (ListView) contentView.findViewById(R.id.ListView_log);
		refreshLog();
	}

	public void refreshLog() {
		if (this.logListView != null) {
			// The adapter is created on the first refresh and reused after that.
			if (this.logAdapter == null) {
				this.logAdapter = new LogAdapter();
				this.logListView.setAdapter(this.logAdapter);
			}
			this.logAdapter.notifyDataSetChanged();
		}
	}

	public class LogAdapter extends BaseAdapter {

		/**
		 * Snapshot of the source's lines. The list shows this copy until the next
		 * notifyDataSetChanged.
		 */
		final ArrayList<String> logLines = new ArrayList<String>();

		LogAdapter() {
			if (LogPopup.this.logSource != null) {
				logLines.addAll(LogPopup.this.logSource.getLogLines());
			}
		}

		@Override
		public int getCount() {
			return logLines.size();
		}

		@Override
		public Object getItem(int position) {
			return this.logLines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView textView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// Rows are recycled; the ViewHolder kept in the tag saves a findViewById per row.
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(AppContext.getContext());
				rowView = inflater.inflate(R.layout.item_popup_log, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) rowView.findViewById(R.id.TextView01);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.textView.setText(this.logLines.get(position));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.textView.setLayoutParams(layoutParams);
			return rowView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Takes a new snapshot before notifying, so the list redraws from the current lines.
			logLines.clear();
			if (LogPopup.this.logSource != null) {
				logLines.addAll(LogPopup.this.logSource.getLogLines());
			}
			super.notifyDataSetChanged();
		}

	}

}
