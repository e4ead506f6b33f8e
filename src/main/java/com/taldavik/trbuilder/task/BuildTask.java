/*
 * Sends a build command. Once the build page loads during the first two steps, it inserts a
 * marker-wrapped canbuild query and parses that JSON reply. If the listed buildings include no
 * enabled entry for the command's gid, it logs an error and postpones the command for 30 minutes.
 * It then either queues a level-1 create command for the site or enqueues a separate dorf2 refresh
 * task. The page step set in the constructor runs Build(gid) once the inserted steps are done.
 */
package com.taldavik.trbuilder.task;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.JsonData;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

/**
 * A task for sending a build command. On the build page it first asks
 * whether the building can be built, then performs the build command.
 */
public class BuildTask extends BaseTask {

	/**
	 * Pairs the inserted canbuild query with its reply, so only the next early-step reply gets
	 * parsed as JSON.
	 */
	private boolean awaitingJson = false; // set to true while waiting for the
	// canbuild reply.
	private CustBuildCmd buildCmd = null;

	public BuildTask(AccountController context, String commandUrl,
			CustBuildCmd buildCmd, String startMessage) {
		super(context, commandUrl, null, null, startMessage);

		this.buildCmd = buildCmd;
		// Our second url to build it.
		setPageUrl(AppManager.getInstance().texts.get("build") +
				String.format(Locale.ENGLISH, "Build(%d);", this.buildCmd.gid));
	}

	@Override
	public boolean advance() {
		return super.advance();
	}

	@Override
	public void onPageLoaded(String pageUrl, String response) {
		// The stepIndex < 2 check stops later build.php loads, such as the one after Build, from
		// inserting the query again.
		if (pageUrl.contains("build.php") && stepIndex < 2) {
			insertUrl(beginLabel + AppManager.getInstance().texts.get("canbuild") + endLabel);
			awaitingJson = true;
		} else if (awaitingJson && (stepIndex < 2)) {
			awaitingJson = false;
			Gson gson = AppUtils.createGson();
			JsonData json = null;
			try {
				json = gson.fromJson(response, JsonData.class);
			} catch (IllegalStateException | JsonSyntaxException e) {
				// An unparsable reply is handled as an empty JsonData instead of stopping the
				// task.
				json = new JsonData();
			}
			if (json == null) {
				json = new JsonData();
			}
			// canBuild turns true only when an entry has the command's gid and is enabled.
			if (json.bBuild) {
				buildCmd.canBuild = false;
				for (int i = 0; i < json.build.length; i++) {
					if (json.build[i].gid == buildCmd.gid
							&& json.build[i].enable) {
						buildCmd.canBuild = true;
					}
				}
				
				if (buildCmd.canBuild == false)
				{
					context.addLog(AppContext.getContext().getString(R.string.build_error));
					// 间隔 30 分钟再进行下一次处理
					buildCmd.getMustBuildTime().setTime(System.currentTimeMillis() + 1800000L);

					VillageData village = context.getAccountData().activeVillageData;
					if (buildCmd.level > 1)
					{
						// bid is 1-based, so it indexes siteInfo[bid - 1]. The create command is
						// inserted at position 0 only while the site has no recorded upgrade gid.
						if (village.siteInfo[buildCmd.bid-1].getUpgradeGid() == 0)
						{
							village.siteInfo[buildCmd.bid-1].setUpgradeLevel(1);
							village.siteInfo[buildCmd.bid-1].setUpgradeGid(buildCmd.gid);
							village.custBuildCmdHandler.insertCmd(
									new CustBuildCmd(CustBuildCmd.TYPE_CREATE, 1, buildCmd.gid, buildCmd.bid), 0);
						}
					}
					else
					{// queue a separate dorf2 refresh task
						context.commandQueue.enqueue(new RefreshTask(context, 
								String.format(Locale.ENGLISH,
										"/dorf2.php%s", context.buildVillageQuery(village, true)), null, null, 
										String.format(context.getStrings().logs[4],
												village.name)));
					}
				}
			}
			// Applied whatever bBuild holds, so the account data always sees the canbuild reply.
			context.getAccountData().applyResponse(response);
		}
		super.onPageLoaded(pageUrl, response);
	}
}
