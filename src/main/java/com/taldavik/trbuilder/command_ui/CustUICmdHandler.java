/*
 * Runs a village's UI commands one at a time in list order. processCommands starts only the head
 * command and hands it a TaskHandler; either callback removes the head, so the next command runs
 * on a later pass. handleResponse first queues follow-up work chosen by the head's class name. The
 * search helpers find queued search commands by class name and type.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.TaskHandler;

public class CustUICmdHandler extends BaseCmdHandler<CustUICmd> {
	@Override
	public int getCommandType() {
		return 1;
	}

	@Override
	public void processCommands() {
		if (getCommandCount() == 0)
			return;
		// The head stays in the list while it runs; only the callbacks below remove it.
		CustUICmd cmd = getCommand(0);
		// commands are told apart by the class name in their toString()
		cmd.run(new TaskHandler() {

			@Override
			public void canExecute() {
				// canExecute drops the head without follow-ups; a raid-list read still clears the
				// readingRaidList flag.
				if (getCommand(0).toString().contains("CustUIReadRaidListCmd")) {
					villageData.readingRaidList = false;
				}
				removeCommandAt(0);
			}

			@Override
			public void handleResponse(String url, String html) {
				if (getCommand(0).toString().contains("CustUIRenameCmd")) {
					// After a rename, dorf1.php is loaded unless the status text already names it;
					// in that case dorf2.php is loaded.
					if (!accountInfo.statusText.contains("dorf1.php")) {
						accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, "/dorf1.php", null, null, null));
					} else {
						accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, "/dorf2.php", null, null, null));
					}
				}
				if (getCommand(0).toString().contains("CustUIReadRaidListCmd")) {
					villageData.readingRaidList = false;
					ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FARMLIST, villageData.getVillageId());
				}
				if (getCommand(0).toString().contains("CustUIFarmlistImportCmd")) {
					ToastUtil.show(R.string.Farmlist_Import_Finish);
					accountInfo.addLog(AppContext.getContext().getResources().getString(R.string.Farmlist_Import_Finish));
					// A finished import appends a raid-list read so the farm list is read again.
					villageData.custUICmdHandler.addCommand(new CustUIReadRaidListCmd(villageData), -1);
				}
				// Removal comes last because each check above reads the head through
				// getCommand(0).
				removeCommandAt(0);
			}
		});
	}

	public boolean containsSearch(int type) {
		for (CustUICmd cmd : getCommands()) {
			// Matches search commands by the "CustUISearch" substring of toString() and casts them
			// to CustUISearchCmd to read the type.
			if (cmd.toString().contains("CustUISearch") && ((CustUISearchCmd)cmd).getType() == type) {
				return true;
			}
		}
		return false;
	}
	public boolean hasOtherSearch(int type) {
		for (CustUICmd cmd : getCommands()) {
			if (cmd.toString().contains("CustUISearch") && ((CustUISearchCmd)cmd).getType() != type) {
				return true;
			}
		}
		return false;
	}
	public void cancelSearches() {
		for (CustUICmd cmd : getCommands()) {
			if (cmd.toString().contains("CustUISearch")) {
				((CustUISearchCmd)cmd).cancel();
			}
		}
	}

	public CustUICmd findByName(String name) {
		for (CustUICmd cmd : getCommands()) {
			// name is a command class's toString(), e.g. "class ...CustUIEquipItemCmd".
			if (name.equals(cmd.getClass().toString())) {
				return cmd;
			}
		}
		return null;
	}

	public void addCommand(CustUICmd cmd, int index) {
		// An index of -1 appends; any other index inserts at that position.
		if (index == -1) addCommand(cmd);
		else {
			insertCommand(index, cmd);
		}
	}
}
