/*
 * Lists the accounts that AppManager's account manager holds and acts on them through dialogs.
 * Each dialog action that changes an account ends by saving through AppManager and redrawing the
 * list, and update broadcasts redraw it when a tribe or account state flag arrives. The adapter
 * reads the account manager on every call and keeps no copy, so a redraw always shows its current
 * contents.
 */
package com.taldavik.trbuilder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.SampleApplication;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity_base.UpdateMgrActivity;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.datahandler.AccountMgr;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;

/**
 * The first screen: the accounts. A tap opens the account's pages; a long press starts or stops,
 * edits or removes it.
 */
public class AccountManagerActivity extends UpdateMgrActivity {
	private AppManager appManager = null;
	private AccountAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SampleApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_account_manager);
		// Shared with the adapter and both dialogs, so all of them read and change the same
		// account list.
		appManager = AppManager.getInstance();

		adapter = new AccountAdapter();
		ListView listView = (ListView) findViewById(R.id.ListView_Accounts);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// MainActivity shows the current controller.
				appManager.accountMgr.curAccountIndex = position;
				startActivity(new Intent(AccountManagerActivity.this, MainActivity.class));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The account, its started state and the menu are fixed at the moment of the
				// press; the dialog's choice acts on those captured values.
				final Account account = appManager.accountMgr.getAccount(position);
				final boolean started = isStarted(account);
				// Item 0 reads Logout for a started account and start otherwise, so which == 0 has
				// two meanings below.
				String[] items = new String[]{getString(started ? R.string.Logout : R.string.start),
						getString(R.string.Edit), getString(R.string.delete)};
				new AlertDialog.Builder(AccountManagerActivity.this)
						.setTitle(account.name)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0 && started) {
									account.accountInfo.logout(false);
								} else if (which == 0) {
									// A start needs an agent from the account manager; with none a
									// toast shows and nothing is saved or redrawn.
									AccountMgr.Agent agent = appManager.accountMgr.pickAgent();
									if (agent == null) {
										ToastUtil.show(R.string.NoAgent_Prompt);
										return;
									}
									account.accountInfo.login(agent);
								} else if (which == 1) {
									// Editing returns early because the edit dialog saves on its
									// own confirm.
									showAccountDialog(account);
									return;
								} else {
									// Any item past the first two deletes the account at the
									// pressed list position.
									appManager.accountMgr.removeAccount(position);
								}
								// Reached after logout, start and delete, so each of them is
								// written out and the rows are redrawn.
								appManager.saveAccounts();
								adapter.notifyDataSetChanged();
							}
						}).show();
				return true;
			}
		});
		findViewById(R.id.Button_Add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountDialog(null);
			}
		});
	}

	private static boolean isStarted(Account account) {
		// Started needs both the work flag and a refresh timer; for example bWork true with no
		// timer counts as stopped, giving the start item and an empty second line.
		return account.bWork && account.accountInfo.refreshTimer != null;
	}

	/**
	 * Adds an account when account is null, else edits it. Every field must be filled in.
	 */
	private void showAccountDialog(final Account account) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A new account gets empty fields, so only the hints show.
		final EditText serverEdit = addField(layout, R.string.srv_addr, account == null ? "" : account.server);
		final EditText nameEdit = addField(layout, R.string.name, account == null ? "" : account.name);
		final EditText passwordEdit = addField(layout, R.string.password, account == null ? "" : account.password);
		// The password field masks what is typed.
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		new AlertDialog.Builder(this)
				.setTitle(account == null ? R.string.add_account : R.string.Edit)
				.setView(layout)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Server and name are trimmed, but the password is kept exactly as typed,
						// so spaces in it count.
						String server = serverEdit.getText().toString().trim();
						String name = nameEdit.getText().toString().trim();
						String password = passwordEdit.getText().toString();
						// Any empty field shows a toast and returns; the dialog closes anyway and
						// the typed text is lost.
						if (server.length() == 0 || name.length() == 0 || password.length() == 0) {
							ToastUtil.show(R.string.Account_Empty_Prompt);
							return;
						}
						// Editing changes the existing Account in place; only a new one is added
						// to the manager.
						Account target = account == null ? new Account() : account;
						target.server = server;
						target.name = name;
						target.password = password;
						if (account == null)
							appManager.accountMgr.addAccount(target);
						appManager.saveAccounts();
						adapter.notifyDataSetChanged();
					}
				}).show();
	}

	private EditText addField(LinearLayout layout, int hintId, String text) {
		EditText edit = new EditText(this);
		edit.setHint(hintId);
		edit.setText(text);
		layout.addView(edit);
		return edit;
	}

	@Override
	protected void onDestroy() {
		((SampleApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onDataChanged(ArrayList<ClientFlag> flags) {
		// Login, logout and the tribe change what a row shows.
		if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_TRIBE, 0)
				|| ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_ACCOUNT_STATE, 0))
			adapter.notifyDataSetChanged();
	}

	/**
	 * One row per account: name and server, and the agent while it is started.
	 */
	private class AccountAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return appManager.accountMgr.getAccountCount();
		}

		@Override
		public Object getItem(int position) {
			return appManager.accountMgr.getAccount(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(AccountManagerActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
			Account account = appManager.accountMgr.getAccount(position);
			// The controller is asked for the agent name only while the account counts as started.
			AccountController controller = account.accountInfo;
			((TextView) convertView.findViewById(android.R.id.text1)).setText(account.name + "  " + account.server);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(isStarted(account) ? controller.getAgentName() : "");
			return convertView;
		}
	}
}
