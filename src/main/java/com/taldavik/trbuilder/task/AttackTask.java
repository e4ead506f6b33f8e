/*
 * Sends an attack through a chain of stages, where each completed step's reply raises stage by one
 * and inserts the next step right after the current one. It checks the target, opens build.php
 * with tt=2 and id=39, reads troop info, sends the troops if there are enough, runs the attack
 * step and then parses the reply for arrival and return times before clicking OK. Any failed check
 * clears active, so the remaining steps pass straight through the base task. onFinished only
 * records the success and subtracts the troops when active is still true.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.command_ui.CustAttackCmdHandler;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

public class AttackTask extends BaseTask {

	/**
	 * Counts replies that complete a step. When firstUrl starts with /build.php it starts at 2, so
	 * the first reply is handled as stage 3.
	 */
	private int stage = 0;
	private boolean active = true; // Set to false when the attack is aborted.
	private CustAttackCmd attackCmd = null;
	private VillageData village = null;
	private String sendAttackJs = null;
	private String checkAttackJs = null;

	public AttackTask(AccountController context, String firstUrl,
			VillageData village, CustAttackCmd attackCmd, String startMessage) {
		super(context, firstUrl, null, null, startMessage);
		this.attackCmd = attackCmd;
		this.village = village;

		CustAttackCmdHandler atkCmdHandler = village.custAttackCmdHandler;
		// Passes the handler's three flags as booleans, for example checkAttack(true, false,
		// false).
		String checkAttackArgs = String.format(Locale.ENGLISH,
				"checkAttack(%b, %b, %b)", atkCmdHandler.bAttackAnimal,
				atkCmdHandler.bAttackSomeLoss, atkCmdHandler.bAttackAllLose);
		checkAttackJs = AppManager.getInstance().texts.get("checkAttack") +
				checkAttackArgs;
		// send_attack receives type - 1, so any type below 1 is replaced with the raid type to
		// keep that argument valid.
		if (attackCmd.type < 1)
			attackCmd.type = CustAttackCmd.ATTACK_RAID;
		// Already on build.php: skip the first two stages.
		if (firstUrl.startsWith("/build.php"))
			stage = 2;

		// Reads troops[0..9], so the array needs at least ten entries; the eleventh field is 1
		// when the hero goes along.
		String sendAttackArgs = String.format(Locale.ENGLISH,
				"send_attack('%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d','%d,%d',%d)",
				attackCmd.troops[0], attackCmd.troops[1], attackCmd.troops[2],
				attackCmd.troops[3], attackCmd.troops[4], attackCmd.troops[5],
				attackCmd.troops[6], attackCmd.troops[7], attackCmd.troops[8],
				attackCmd.troops[9], (attackCmd.bWithHero ? 1 : 0),
				attackCmd.target_x, attackCmd.target_y, attackCmd.type - 1);
		sendAttackJs = AppManager.getInstance().texts.get("send_attack") +
				sendAttackArgs;
	}

	@Override
	public void onPageLoaded(String pageUrl, String response) {
		// A result that completes no step (the second delivery of a page) is not a stage.
		if (readyToAdvance) {
			super.onPageLoaded(pageUrl, response);
			return;
		}
		stage++;

		if (!active) {
			super.onPageLoaded(pageUrl, response);
			return;
		}
		// Check the target first
		if (stage == 1) {
			// advance waits about one second before it loads the inserted check script.
			setDelay(1); 
			insertUrl(checkAttackJs);
		}
		// See what's on the targeted tile
		if (stage == 2) {
			// Any reply containing "false" stops the attack. The state comes from the first of
			// oasis, report2 or report3 found, and stays unchanged if none of them matches.
			if (response.contains("false")) {
				active = false;
				if (response.contains("oasis")) {
						attackCmd.state = CustAttackCmd.STATE_HAS_ANIMAL;
						context.addLog(AppContext.getContext().getResources()
								.getString(R.string.Log_Attack_Animal));
				}
				else if (response.contains("report2")) {
						attackCmd.state = CustAttackCmd.STATE_LOSE_SOME;
						context.addLog(AppContext.getContext().getResources()
								.getString(R.string.Log_Attack_SomeLose));
					}
				else if (response.contains("report3")) {
					attackCmd.state = CustAttackCmd.STATE_LOSE_ALL;
					context.addLog(AppContext.getContext().getResources()
							.getString(R.string.Log_Attack_AllLose));
					}
				// A timed value of -1 leaves startTime untouched.
				if (attackCmd.timed != -1)
					attackCmd.startTime.setTime(System.currentTimeMillis());
				ViewUpdateDispatcher.addFlag(
						ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
						village.getVillageId());
			} else {
				// Starts with "/", so insertUrl puts the account base url in front of it.
				insertUrl(String.format(Locale.ENGLISH,
						"/build.php%stt=2&id=39",
						context.buildVillageQuery(village, false)));
			}
		}
		if (stage == 3) {
			// Wraps the request in the markers; its reply at stage 4 goes to applyResponse so that
			// canSend sees current troop counts.
			insertUrl(beginLabel + AppManager.getInstance().texts.get("troop_info") + endLabel);
		}
		
		if (stage == 4) {
			context.getAccountData().applyResponse(response);
			if (village.custAttackCmdHandler.canSend(attackCmd))
				insertUrl(sendAttackJs);
			else {
				active = false;
				attackCmd.state = CustAttackCmd.STATE_TROOP_NOT_ENOUGH;
				context.addLog(AppContext
						.getContext()
						.getResources()
						.getString(
								R.string.Add_Attack_Prompt_NotEnoughTroop));
				ViewUpdateDispatcher.addFlag(
						ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
						village.getVillageId());
			}
		}
		if (stage == 5) {
			insertUrl(AppManager.getInstance().texts.get("attack_step"));
		}

		// After the three-character prefix, the reply is either "error@message" or
		// "time@duration;target@name".
		if (stage == 6 && response != null) {
			AppUtils.logMessage(context, response);
			// Skip the three-character prefix of the reply.
			response = response.substring(3);
			if (response.contains("error")) {
				active = false;
				attackCmd.error = response.substring("error@".length());
				attackCmd.bPause = true;
				context.addLog(attackCmd.error);
				ViewUpdateDispatcher.addFlag(
						ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
						village.getVillageId());
			} 
			else {
				attackCmd.error = "";
				if (response.contains("target") && response.contains("time")) {
					String[] args = response.split(";");
					// args[1] must exist, so the time part has to come before the target part.
					attackCmd.target = args[1].substring("target@".length());

					attackCmd.startTime.setTime(System.currentTimeMillis());
					long durationMillis;
					// The parsed duration is taken as seconds: 1800 gives an arrival 30 minutes
					// from now, and the doubled value gives a return in 60 minutes.
					durationMillis = AppUtils.parseDuration(args[0].substring("time@".length())) * 1000L;
					attackCmd.arriveDate.setTime(System.currentTimeMillis() + durationMillis);
					durationMillis = AppUtils.parseDuration(args[0].substring("time@".length())) * 2000L;
					attackCmd.backDate.setTime(System.currentTimeMillis() + durationMillis);
				}
				String js = AppManager.getInstance().texts.get("click_button");
				js += "clickButtonById('btn_ok')";
				// Replaces the page step, which is null after construction, with the OK click, so
				// it runs after the inserted steps.
				setPageUrl(js);
			}

		}
		super.onPageLoaded(pageUrl, response);
	}

	@Override
	void onFinished(String pageUrl, String response) {
		if (active) {
			// we succeeded
			attackCmd.state = CustAttackCmd.STATE_OUTGOING;
			if (attackCmd.bContinuous)
				attackCmd.state = CustAttackCmd.STATE_WAITING_INTERVAL;
			attackCmd.attackTimes++;
			ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_ATTACK_CMD_LIST,
					village.getVillageId());
			// Subtracts the sent counts from the handler's ten troop tallies; a stage failure
			// skips this.
			for (int i = 0; i < 10; i++) {
				village.custAttackCmdHandler.troops[i].n -= attackCmd.troops[i];
			}
		}
		super.onFinished(pageUrl, response);
	}
}
