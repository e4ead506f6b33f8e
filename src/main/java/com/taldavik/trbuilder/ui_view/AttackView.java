/*
 * Shows and edits one village's list of custom attack commands inside the military screen.
 * setVillage binds a VillageData. The adapter re-copies that village's command list on every
 * notifyDataSetChanged, so each change path ends with that call: row tap, select-all, delete,
 * pause, import and dispatcher flag. The per-command checked flags are the selection shared by the
 * list, the select-all box and the "more" popup, whose edit, delete and pause/continue actions
 * apply to checked commands. Most handlers show a toast and do nothing until a village is set and
 * the activity needs no refresh.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.quickaction.ActionItem;
import com.taldavik.quickaction.QuickActionBar;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.command_ui.CustAttackCmdHandler;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.dialog.AttackDialog;
import com.taldavik.trbuilder.dialog.CommonEditDialog;
import com.taldavik.trbuilder.dialog.ListPickerDialog;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class AttackView extends BaseView {

	/**
	 * Null until setVillage; updateSelectionState and the adapter's notifyDataSetChanged
	 * dereference it, so they must run only after a village is bound.
	 */
	private VillageData village = null;

	private final TextView troopInfoView;
	private final CheckBox selectAllBox;
	private final CheckBox allLossesBox;
	private final LinearLayout moreButton;
	private final CheckBox someLossesBox;
	private final CheckBox animalBox;
	
	private MilitaryActivity activity = null;
	private AttackCmdAdapter adapter = null;
	private QuickActionBar popupMenu = null;
	
	/**
	 * Builds a fresh popup with three actions on every click; the listener object itself is
	 * reused, so its field carries state between the build and the later action.
	 */
	private final OnClickListener moreClickListener = new OnClickListener() {
		// Computed when the menu is built and read when the pause/continue action fires, so the
		// label shown and the effect applied agree.
		boolean allPaused = true;

		@Override
		public void onClick(View v) {
			if (activity.needsRefresh() || village == null) {
				ToastUtil.show(R.string.InitPrompt);
				return;
			}
			
			popupMenu = new QuickActionBar(findViewById(R.id.LinearLayout_More));
			popupMenu.addAction(new ActionItem(account.getStrings().edit, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					
					int selectedCount = 0;
					CustAttackCmd lastSelCmd = null;
					// Walks from the end down to index zero, so lastSelCmd ends as the
					// lowest-index checked command; it only matters when exactly one command is
					// checked.
					for (int i = village.custAttackCmdHandler
							.getCommandCount() - 1; i >= 0; --i) {
						if (village.custAttackCmdHandler.getCommand(i).checked) {
							++selectedCount;
							lastSelCmd = village.custAttackCmdHandler.getCommand(i);
						}
					}
					
					// 1: normal, 2: timed, 3: several selected commands
					int attackType = 1;
					// Examples: two checked gives 3; one checked with timed == -1 gives 1; one
					// checked with timed 3600 gives 2; none checked keeps 1.
					if (selectedCount > 1) {
						attackType = 3;
					} else if (lastSelCmd != null) {
						attackType = (lastSelCmd.timed == -1) ? 1 : 2;
					}
					
					final AttackDialog dlg = new AttackDialog(activity,
							village, attackType, true);
					dlg.show();
				}
			}));
			popupMenu.addAction(new ActionItem(account.getStrings().delete, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					
					// Iterating backwards means removeCommandAt(i) only shifts entries already
					// visited, so no checked command is skipped.
					for (int i = village.custAttackCmdHandler
							.getCommandCount() - 1; i >= 0; --i) {
						if (village.custAttackCmdHandler.getCommand(i).checked) {
							village.custAttackCmdHandler
									.removeCommandAt(i);
						}
					}
					// trigger refresh list
					updateSelectionState();
					// The removals reach the list only because the adapter re-copies the handler's
					// commands here.
					adapter.notifyDataSetChanged();
				}
			}));
			
			// Reset before each scan because the same listener instance serves every click. It
			// stays true when every checked command is paused.
			allPaused = true;
			for (CustAttackCmd cmd:village.custAttackCmdHandler.getCommands()) {
				if (cmd.checked && !cmd.bPause) {
					allPaused = false;
					break;
				}
			}
			String strMore = allPaused ? account.getStrings().continueLabel : account.getStrings().pause;
			// With allPaused true the action reads "continue" and clears bPause on checked
			// commands; otherwise it pauses them. Example: checked A paused and B running gives
			// false, so both become paused.
			popupMenu.addAction(new ActionItem(strMore, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					
					for (CustAttackCmd cmd : village.custAttackCmdHandler.getCommands()) {
						if (cmd.checked) {
							cmd.bPause = !allPaused;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}));
			
			popupMenu.setAnimStyle(4);
			popupMenu.show();
		}
	};
	/**
	 * Toggles the tapped command's checked flag; the index matches the handler's order because the
	 * adapter's copy is refreshed from getCommands. Unlike the other handlers there is no init
	 * guard here.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			village.custAttackCmdHandler.getCommand(index).checked = !village
					.custAttackCmdHandler.getCommand(index).checked;
			updateSelectionState();
			adapter.notifyDataSetChanged();
		}
	};

	public AttackView(MilitaryActivity activity) {
		super(activity);

		this.activity = activity;

		View root = inflate(activity, R.layout.view_attack, null);
		addView(root, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// Type 1 and type 2 here are the same codes the popup's edit action uses for normal and
		// timed attacks.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.Layout_Common);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AttackView.this.activity.needsRefresh() || village == null) {
					ToastUtil.show(R.string.InitPrompt);
					return;
				}
				
				AttackDialog dlg = new AttackDialog(AttackView.this.activity,
						village, 1, false);
				dlg.show();
			}
		});
		
		layout = (RelativeLayout) findViewById(R.id.Layout_Timed);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AttackView.this.activity.needsRefresh() || village == null) {
					ToastUtil.show(R.string.InitPrompt);
					return;
				}
				
				AttackDialog dlg = new AttackDialog(AttackView.this.activity,
						village, 2, false);
				dlg.show();
			}
		});
		
		// Created before any village is set, so its copied list starts empty.
		adapter = new AttackCmdAdapter();
		ListView lv = (ListView) findViewById(R.id.ListView_AttackCmd);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(itemClickListener);

		troopInfoView = (TextView) findViewById(R.id.TextView_TroopInfo);

		layout = (RelativeLayout) findViewById(R.id.Layout_Export);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AttackView.this.activity.needsRefresh() || village == null) {
					ToastUtil.show(R.string.InitPrompt);
					return;
				}
				
				// The user types a name; the whole handler is serialized to JSON and saved as name
				// + ".attack", and any failure is only logged.
				CommonEditDialog dlg = new CommonEditDialog(AttackView.this.activity,
						R.string.Export, R.string.InputName,
						new CommonEditDialog.ResultCallback() {

							@Override
							public void onResult(String result) {
								Gson gson = AppUtils.createGson();
								try {
									AppUtils.saveLog(result + ".attack",
											gson.toJson(village.custAttackCmdHandler));
								} catch (Exception e) {
									AppUtils.logException(e);
								}
							}
						});
				dlg.show();
			}
		});
		
		layout = (RelativeLayout) findViewById(R.id.Layout_Import);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AttackView.this.activity.needsRefresh() || village == null) {
					ToastUtil.show(R.string.InitPrompt);
					return;
				}
				
				// Offers the files with the "attack" suffix; the picked name gets ".attack"
				// appended again before reading.
				ListPickerDialog dlg = new ListPickerDialog(AttackView.this.activity,
						R.string.Import, R.string.SelectOne,
						AppUtils.listFileNamesBySuffix("attack"),
						new ListPickerDialog.ItemSelectListener() {

							@Override
							public void onItemSelected(int index, String name) {
								Gson gson = AppUtils.createGson();
								try {
									String json = AppUtils.readLog(name + ".attack");
									CustAttackCmdHandler cmdHandler = gson
											.fromJson(
													json,
													CustAttackCmdHandler.class);
									// Imported commands restart as will-sending and unchecked.
									// They are unpaused only when no error was recorded, so a
									// command saved with an error keeps its pause state.
									for (CustAttackCmd cmd : cmdHandler.getCommands()) {
										cmd.state = CustAttackCmd.STATE_WILL_SENDING;
										cmd.checked = false;
										if (cmd.error.length() == 0) {
											cmd.bPause = false;
										}
									}
									// Appends to the existing commands rather than replacing them.
									village.custAttackCmdHandler
											.addCommands(cmdHandler
													.getCommands());

									// The list is not refreshed directly; this flag for the
									// village's id reaches onUpdate, which refreshes the adapter.
									ViewUpdateDispatcher.addFlag(
											ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
											village.getVillageId());
								} catch (JsonSyntaxException e) {
									// Only parse failures are caught and logged.
									AppUtils.logException(e);
								}
							}
						});
				dlg.show();
			}
		});
		
		selectAllBox = (CheckBox) findViewById(R.id.CheckBox_SelectAll);
		selectAllBox
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (AttackView.this.activity.needsRefresh() || village == null) {
							ToastUtil.show(R.string.InitPrompt);
							return;
						}
						
						// Every command takes the box's new state, so a click either checks all or
						// clears all.
						for (CustAttackCmd cmd : village.custAttackCmdHandler
								.getCommands()) {
							cmd.checked = selectAllBox.isChecked();
						}
						updateSelectionState();
						adapter.notifyDataSetChanged();
					}
				});

		moreButton = (LinearLayout) findViewById(R.id.LinearLayout_More);
		moreButton.setOnClickListener(moreClickListener);
		
		someLossesBox = (CheckBox) findViewById(R.id.CheckBox_attack_some_losses);
		allLossesBox = (CheckBox) findViewById(R.id.CheckBox_attack_all_losses);
		animalBox = (CheckBox) findViewById(R.id.CheckBox_attack_animal);

		// One listener serves all three boxes and routes by view id to the handler's flags.
		// setChecked in setVillage also fires it when a box's state changes, writing back the
		// value just read.
		CompoundButton.OnCheckedChangeListener checkedChanged = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (AttackView.this.activity.needsRefresh() || village == null) {
					ToastUtil.show(R.string.InitPrompt);
					return;
				}
				if (buttonView.getId() == R.id.CheckBox_attack_some_losses) {
					village.custAttackCmdHandler.bAttackSomeLoss = isChecked;
				}
				if (buttonView.getId() == R.id.CheckBox_attack_all_losses) {
					village.custAttackCmdHandler.bAttackAllLose = isChecked;
				}
				if (buttonView.getId() == R.id.CheckBox_attack_animal) {
					village.custAttackCmdHandler.bAttackAnimal = isChecked;
				}
			}
		};
		someLossesBox.setOnCheckedChangeListener(checkedChanged);
		allLossesBox.setOnCheckedChangeListener(checkedChanged);
		animalBox.setOnCheckedChangeListener(checkedChanged);
	}

	private void updateSelectionState() {

		int selectedNumber = getSelectedNumber();
		// Checked only when every command is selected: 3 of 3 checks it, 2 of 3 clears it, and an
		// empty list (0 of 0) also checks it.
		selectAllBox.setChecked(selectedNumber == village.custAttackCmdHandler
				.getCommandCount());
		if (selectedNumber != 0) {
			moreButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's layout space, so the row does not shift when the
			// selection empties.
			moreButton.setVisibility(View.INVISIBLE);
		}
	}

	private int getSelectedNumber() {

		int selectCount = 0;
		Iterator<CustAttackCmd> iterator = village.custAttackCmdHandler
				.getCommands().iterator();
		while (iterator.hasNext()) {

			CustAttackCmd cmd = iterator.next();
			if (cmd.checked) {
				selectCount++;
			}
		}

		return selectCount;
	}

	/**
	 * The village must be assigned before the adapter refresh and selection update, since both
	 * read it; a null argument fails at the handler access.
	 */
	public void setVillage(VillageData village) {

		this.village = village;
		adapter.notifyDataSetChanged();

		updateSelectionState();

		refreshTroopInfo();

		CustAttackCmdHandler cmdHandler = this.village.custAttackCmdHandler;
		someLossesBox.setChecked(cmdHandler.bAttackSomeLoss);
		allLossesBox.setChecked(cmdHandler.bAttackAllLose);
		animalBox.setChecked(cmdHandler.bAttackAnimal);
	}

	/**
	 * Builds "  T<n>" for every troop slot, then replaces each "T" with the tribe icon for that
	 * slot index.
	 */
	private void refreshTroopInfo() {

		StringBuilder sb = new StringBuilder(128);
		for (int i = 0; i < village.custAttackCmdHandler.troops.length; ++i) {
			sb.append("  T");
			sb.append(village.custAttackCmdHandler.troops[i].n);
		}

		String text = sb.toString();
		SpannableString ss = new SpannableString(text);
		int iconIndex = -1;
		for (int i = 0; i < village.custAttackCmdHandler.troops.length; ++i) {
			iconIndex++;
			// Searching from one past the previous match finds the next marker. Example: troops 5
			// and 0 give "  T5  T0"; the first search from 0 finds 2, the next from 3 finds 6.
			iconIndex = text.indexOf("T", iconIndex);
			ss.setSpan(new ImageSpan(activity, TribeUtils.tribeIconResId(
					account.getAccountData().tribe, i)), iconIndex,
					iconIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		troopInfoView.setText(ss);
	}

	/**
	 * Flags are ignored until a village is bound, and only those tagged with this village's id
	 * trigger work.
	 */
	@Override
	protected void onUpdate(ArrayList<ClientFlag> flags) {
		if (village == null) {
			return;
		}
		if (ViewUpdateDispatcher.containsFlag(flags,
				ViewUpdateDispatcher.UpdateFlag.UPDATE_TROOP, village.getVillageId())) {
			refreshTroopInfo();
		}
		if (ViewUpdateDispatcher.containsFlag(flags,
				ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST, village.getVillageId())) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders a snapshot copy of the village's commands; the troop icon spans are built once here
	 * and reused by every row.
	 */
	public class AttackCmdAdapter extends BaseAdapter {
		final ImageSpan[] troopIcons = new ImageSpan[10];
		final ImageSpan[] typeIcons = new ImageSpan[3];
		final ImageSpan[] rangeIcons = new ImageSpan[3];
		final ArrayList<CustAttackCmd> cmds = new ArrayList<CustAttackCmd>();
		private final String[] stateNames;
		private final String paramFormat;

		AttackCmdAdapter() {

			for (int i = 0; i < 10; ++i) {
				troopIcons[i] = new ImageSpan(activity, TribeUtils
						.tribeIconResId(
								account.getAccountData().tribe, i));
			}
			typeIcons[0] = new ImageSpan(activity, R.drawable.a1);
			typeIcons[1] = new ImageSpan(activity, R.drawable.a2);
			typeIcons[2] = new ImageSpan(activity, R.drawable.a3);
			rangeIcons[0] = new ImageSpan(activity, R.drawable.b1);
			rangeIcons[1] = new ImageSpan(activity, R.drawable.b2);
			rangeIcons[2] = new ImageSpan(activity, R.drawable.b3);

			cmds.clear();
			// At construction the village is normally still null, so the copy stays empty until
			// the first notifyDataSetChanged.
			if (village != null) {
				cmds.addAll(village.custAttackCmdHandler.getCommands());
			}
			paramFormat = activity.getResources().getString(R.string.attack_param);
			stateNames = activity.getResources().getStringArray(R.array.attack_state);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(
						R.layout.item_attacklist, parent, false);
			}

			CustAttackCmd cmd = cmds.get(index);
			TextView tv = (TextView) view.findViewById(R.id.TextView_Name);
			if (cmd.target.length() > 0) {
				tv.setText(cmd.target);
			} else {
				// Without a target name the row shows coordinates, e.g. "12,-7".
				tv.setText(String.format(Locale.ENGLISH, "%d,%d",
						cmd.target_x, cmd.target_y));
			}

			tv = (TextView) view.findViewById(R.id.TextView_Troop);
			StringBuilder sb = new StringBuilder(128);
			// Each non-zero slot among the first nine adds "T<count>". Example: slot 0 = 10 and
			// slot 3 = 5 gives "T10T5". Then " H " or " " and the type label follow.
			for (int i = 0; i < 9; ++i) {
				if (cmd.troops_max[i] != 0) {
					sb.append("T");
					sb.append(cmd.troops_max[i]);
				}
			}
			if (cmd.bWithHero) {
				sb.append(" H ");
			}else{
				sb.append(" ");
			}
			if (CustAttackCmd.ATTACK_NORMAL == cmd.type)
				sb.append(activity.getResources().getString(R.string.Attack_Type_Normal));
			if (CustAttackCmd.ATTACK_REINFORCEMENT == cmd.type)
				sb.append(activity.getResources().getString(R.string.Attack_Type_Reinforcement));
			if (CustAttackCmd.ATTACK_RAID == cmd.type)
				sb.append(activity.getResources().getString(R.string.Attack_Type_Raid));
			if (cmd.bContinuous) {
				sb.append("  " + 
				activity.getResources().getString(R.string.Continuous_Attack));
			}
			if (cmd.timed != -1){
				sb.append("  " + 
				activity.getResources().getString(R.string.Timed_Attack));
				// Splits the seconds value into hours, minutes and seconds; 3725 formats as
				// "(01:02:05)".
				sb.append(String.format(Locale.ENGLISH,"(%02d:%02d:%02d)",
						cmd.timed / 3600,
						cmd.timed % 3600 / 60,
						cmd.timed % 60));
			}
			
			String text = sb.toString();
			SpannableString ss = new SpannableString(text);
			int iconIndex = -1;
			// Troop markers come first and contain only "T" and digits, so each search from past
			// the previous hit finds the next troop marker, and the first "H" is the hero marker.
			for (int i = 0; i < 9; ++i) {
				if (cmd.troops_max[i] != 0) {
					iconIndex++;
					iconIndex = text.indexOf("T", iconIndex);
					ss.setSpan(troopIcons[i], iconIndex, iconIndex + 1,
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			if (cmd.bWithHero) {
				int heroIndex = text.indexOf("H",0);
				ss.setSpan(new ImageSpan(activity, R.drawable.hero), heroIndex, heroIndex + 1,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			tv.setText(ss);

			tv = (TextView) view.findViewById(R.id.TextView_State);
			if (cmd.bPause) {
				if (cmd.error.length() != 0) {
					tv.setText(String.format("%s %s", cmd.error, AttackView.this
							.getResources().getString(R.string.pause)));
				} else {
					tv.setText(R.string.pause);
				}
			} else {
				// Timed commands show a state only while outgoing; every other state leaves the
				// line blank.
				if (cmd.timed != -1) {
					if (cmd.state == CustAttackCmd.STATE_OUTGOING) {
						// stateNames is indexed by state - 1, so state values start at 1.
						// Reinforcements have no return, so the "none" string replaces the back
						// date.
						tv.setText(String.format(stateNames[cmd.state - 1],
								AccountController.dateFormat.format(cmd.arriveDate),
								cmd.type == CustAttackCmd.ATTACK_REINFORCEMENT?
								account.getStrings().none
								:AccountController.dateFormat.format(cmd.backDate)));
					}else{
						tv.setText("");
					}
				} else {
					if (cmd.state == CustAttackCmd.STATE_OUTGOING) {
						tv.setText(String.format(stateNames[cmd.state - 1],
								AccountController.dateFormat.format(cmd.arriveDate),
								cmd.type == CustAttackCmd.ATTACK_REINFORCEMENT?
								account.getStrings().none
								:AccountController.dateFormat.format(cmd.backDate)));
					} else if (cmd.state == CustAttackCmd.STATE_WAITING_INTERVAL) {
						if (cmd.bContinuous){
							// The next continuous attack time is startTime plus rand minutes; rand
							// 15 adds 900000 ms.
							tv.setText(String.format(
									activity.getResources().getString(R.string.Continuous_Attack_Log),
									AccountController.dateFormat.format(cmd.startTime.getTime()
											+ cmd.rand * 60000)));
						} else {
							tv.setText(String.format(stateNames[cmd.state - 1], cmd.rand,
									AccountController.dateFormat.format(cmd.backDate.getTime()
											+ cmd.rand * 60000)));
						}
					} else {
						tv.setText(stateNames[cmd.state - 1]);
					}
				}
			}

			tv = (TextView) view.findViewById(R.id.TextView_Info);
			// decrease_max is shown as a whole percentage, so 0.25 becomes 25. Timed commands omit
			// the interval range.
			if (cmd.timed == -1) {
				tv.setText(String.format(paramFormat,
					cmd.attack_interval_min,
					cmd.attack_interval_max,
					(int) (cmd.decrease_max * 100),
					cmd.attackTimes,
					cmd.attackTimes_Limit));
			} else{
				tv.setText(String.format(getResources().getString(R.string.attack_param_timed),
					(int) (cmd.decrease_max * 100),
					cmd.attackTimes,
					cmd.attackTimes_Limit));
			}
			
			CheckBox cb = (CheckBox) view.findViewById(R.id.CheckBox_Select);
			cb.setChecked(cmd.checked);

			return view;
		}

		/**
		 * Re-copies the handler's commands before notifying, so getCount and getView always see
		 * current data; this requires a bound village.
		 */
		@Override
		public void notifyDataSetChanged() {
			cmds.clear();
			cmds.addAll(village.custAttackCmdHandler.getCommands());
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cmds.size();
		}

		@Override
		public Object getItem(int index) {
			return cmds.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The id is just the position, so it changes when earlier commands are deleted.
			return index;
		}
	}
}
