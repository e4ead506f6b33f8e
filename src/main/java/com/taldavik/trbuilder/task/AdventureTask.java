package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustBuildCmd;
import com.taldavik.trbuilder.data.AdventureLocation;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Date;
import java.util.Locale;

/*
 * Sends the hero on an adventure. If the adventure page is already shown, the first
 * url is cleared and the page is handled right away; the first handled page injects
 * the step that enters the chosen adventure.
 */
public class AdventureTask extends BaseTask{
	boolean entered = false;
	CustBuildCmd buildCmd = null;
	private int stepCount = 0;
	private final AdventureLocation location;
	
	public AdventureTask(AccountController context, String firstUrl, final AdventureLocation location, String startMessage){
		super(context, firstUrl, null, null, startMessage);
		this.location = location;
		
		// location is already set, which the overridden onPageLoaded() needs. If the adventure
		// page is already shown, step 0 is blanked so it is skipped, and the page counts as the
		// first one handled.
		if (context.statusText.contains("hero_adventure.php")){
			setFirstUrl("");
			onPageLoaded(context.statusText, "");
		}
		addUrl(AppManager.getInstance().texts.get("adventrue_start"));
		
		setListener(new TaskHandler() {
			
			@Override
			public void handleResponse(String url, String response) {
				
				// Hero return time is twice the move time. For example, a 30-minute move gives a
				// return 60 minutes from now.
				context.getAccountData().heroBackDate = new Date(System.currentTimeMillis() + AppUtils.parseDuration(location.timeMove)*2000L);
				context.getAccountData().inAdventure = true;
				ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_ADVENTURE, 0);
			}
			
			@Override
			public void canExecute() {
				
			}
		} );
	}

	@Override
	public void onPageLoaded(String pageUrl, String response){
		stepCount++;
		// Only the first handled page inserts the step that enters the adventure.
		if (stepCount == 1){
			String js = AppManager.getInstance().texts.get("enterAdventureItem") + 
					String.format(Locale.ENGLISH, "enterAdventureItem(%d);", location.id);
			insertUrl(js);
		}
		super.onPageLoaded(pageUrl, response);
	}
}
