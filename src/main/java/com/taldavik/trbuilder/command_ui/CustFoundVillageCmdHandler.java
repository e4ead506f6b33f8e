/*
 * Tries to found a village at valleyX, valleyY once bSet is true and every stored resource is at
 * least 750. It enqueues a FoundVillageCommand on each pass while state is STATE_GOOD, or once per
 * 30 minutes while state is STATE_ERROR_CONDITIONS. Any other state stops it. It uses no command
 * list.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.task.FoundVillageCommand;

import java.util.Date;
import java.util.Locale;

public class CustFoundVillageCmdHandler extends BaseCmdHandler {
	public static final transient int STATE_GOOD = 0;
	public static final transient int STATE_ERROR_CONDITIONS = 1;
	public static final transient int STATE_ERROR_INVALID_VALLEY = 2;
	public static final transient int STATE_FOUNDED = 3;
	public boolean bSet = false;
	public int valleyX = 0;
	public int valleyY = 0;
	public int state = STATE_GOOD;
	public String reason = "";
	public Date startTime = null;
	public Date endTime = null;

	public CustFoundVillageCmdHandler() {
		startTime = new Date();
		endTime = new Date();
	}

	@Override
	public void processCommands() {
		if (!bSet) {
			return;
		}

		// Each of the four storage values, l1 to l4, must reach 750.
		if (villageData.resInfo.storage.l1 < 750
				|| villageData.resInfo.storage.l2 < 750
				|| villageData.resInfo.storage.l3 < 750
				|| villageData.resInfo.storage.l4 < 750) {
			return;
		}

		// startTime is restamped on every send, so retries in the error state come 1800000 ms (30
		// minutes) after the last attempt.
		if (state == STATE_GOOD
				|| (state == STATE_ERROR_CONDITIONS && (System
						.currentTimeMillis() - startTime.getTime()) > 1800000L)) {

			startTime = new Date();
			String baseLog = AppContext.getContext().getString(R.string.Log_FoundVillage);
			FoundVillageCommand foundVillageCommand = new FoundVillageCommand(
					accountInfo,
					String.format(
							Locale.ENGLISH,
							"/position_details.php%sx=%d&y=%d",
							accountInfo.buildVillageQuery(villageData, false),
							this.valleyX, this.valleyY),
					villageData,
					String.format(baseLog, villageData.name, this.valleyX,
							this.valleyY));

			accountInfo.commandQueue.enqueue(foundVillageCommand);
		}
	}

	@Override
	public int getCommandType() {
		return 1;
	}

}
