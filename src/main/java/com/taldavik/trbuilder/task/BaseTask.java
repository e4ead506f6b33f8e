package com.taldavik.trbuilder.task;

import android.os.Build;
import android.text.TextUtils;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A task is a list of steps loaded one at a time. advance() loads the current step, and
 * onPageLoaded() completes it and moves stepIndex on.
 */
public class BaseTask {
	
	static private Pattern newDidPattern = Pattern.compile("newdid=(\\d+)");
	static private Pattern dorfPattern = Pattern.compile("dorf(\\d).php");
	static private Pattern gidPattern = Pattern.compile("gid=(\\d+)");
	static private Pattern tabPattern = Pattern.compile("[yts]=\\d+");
	/**
	 * The leading [^gdk] keeps gid=, did= and kid= from matching, but the match then includes that
	 * one extra character before "id".
	 */
	static private Pattern idPattern = Pattern.compile("[^gdk]id=(\\d+)");
	
	boolean readyToAdvance = true; // True if ready to advance to a new step.
	int stepIndex = 0; // step counter
	CommandQueue queue = null; // web engine controller for this task
	private List<Step> steps = null; //Our queue of pages to load. 
	private String startMessage = null; //Log message to display on start.
	private boolean started = false; //Log message has been displayed.
	AccountController context = null; //context of operation
	private TaskHandler listener = null;
	private boolean labelsLoaded = false;
	String beginLabel = null;
	String endLabel = null;
	
	/**
	 * Starts at 3 so the first advance() wraps it to 0 and works straight away.
	 */
	private int phase = 3;
	public Date startDate = new Date(0);
	private long delayMillis = 0;
	private Date delayStart = new Date(0);
	private boolean redirected = false;
	private boolean pageChecked = false;
	/**
	 * 是否检查Json的JavaScript返回值
	 */
	private boolean jsCheck = true;
	
	private boolean hasText = false;

	
	/**
	 * Steps are always added in the order first url (type 1), page url (type 2), main url (type
	 * 3), even when null, so step 0 always exists. advance() skips null and empty steps.
	 */
	public BaseTask(AccountController context, String firstUrl, String pageUrl, String mainUrl, String startMessage){
		this.context = context;
		//Set our member variables.
		this.startMessage = startMessage;
		
		//Initialize the queue
		this.steps = new ArrayList<Step>();
		
		// The markers must be loaded before fullMain is built, or the wrap would use null labels.
		loadMarkers();
		String fullMain = null;
		
		//If we have a mainUrl, wrap it in markers.
		if (mainUrl != null && mainUrl.length() != 0){
			fullMain = beginLabel + mainUrl + endLabel;
			this.wrapped = fullMain;
		}
		addUrl(firstUrl);
		addStep(pageUrl,2);
		addStep(fullMain, 3);
		
		this.queue = context.getCommandQueue();
	}
	
	//Loads the begin/end markers once.
	private void loadMarkers(){
		if (!labelsLoaded){
			labelsLoaded=true;
			beginLabel = context.getTexts().get("Begin");
			endLabel = context.getTexts().get("End");
		}
	}

	
	//Check if we need to switch village, page or tab before loading the current step. Returns true
	//if we redirected for any reason.
	private boolean redirectIfNeeded(){
		//Don't redirect if not running.
		if (!context.running)
			return false;
	
		// On API level 18 and below no redirect is ever attempted.
		if (Build.VERSION.SDK_INT <= 18)
			return false;
		
		// advance() only calls this when the current step's url is non-null and non-empty.
		String url = steps.get(stepIndex).url;
		if (!url.contains("build.php") && !url.contains("dorf1.php") && !url.contains("dorf2.php"))
			return false;
		
		//Get the new did from the task's url and compare it with the current did
		Matcher m = newDidPattern.matcher(url);
		// A village switch comes before any page or building check. An id not found in the account
		// data is not switched to.
		if (m.find()){
			int did = AppUtils.parseIntStrict( m.group(1));
			if (context.getAccountData().activeVillageData == null || context.getAccountData().activeVillageData.getVillageId() != did){
				AccountData accountData = context.getAccountData();
				if ((accountData.getVillageById(did) != null)){
					String js = AppManager.getInstance().texts.get("switchVillage") + String.format(Locale.ENGLISH, "switchVillage(%d);", did);
					queue.loadUrl(js);
					context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Village), 
							context.getAccountData().getVillageById(did).name) );
					return true;
				}
			}
		}
		
		//Check for dorf1.php, dorf2.php
		m = dorfPattern.matcher(url);
		if (m.find()){
			int dorf = AppUtils.parseIntStrict(m.group(1));
			if (context.getAccountData().activeVillageData != null){
				if (dorf == 1){
					if (!context.getAccountData().activeVillageData.href.contains("dorf1.php")){
						queue.loadUrl(AppManager.getInstance().texts.get("enterDorf1"));
						context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Resource), 
								context.getAccountData().activeVillageData.name) );
						return true;
					}
				}
				else{
					if (!context.getAccountData().activeVillageData.href.contains("dorf2.php")){
						queue.loadUrl(AppManager.getInstance().texts.get("enterDorf2"));
						context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Building), 
								context.getAccountData().activeVillageData.name) );
						return true;
					}
				}
			}
		}
		
		//gid=16为编号39的建筑
		m = gidPattern.matcher(url);
		if (m.find()){
			int gid = AppUtils.parseIntStrict(m.group(1));
			if (!context.getAccountData().activeVillageData.href.contains(m.group(0)) &&
			    (gid != 16 || !context.getAccountData().activeVillageData.href.contains("id=39"))){
				// Buildings with gid 4 or below are entered from dorf1, all others from dorf2.
				if (gid <= 4){
					if (!context.getAccountData().activeVillageData.href.contains("dorf1.php")){
						queue.loadUrl(AppManager.getInstance().texts.get("enterDorf1"));
						context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Resource), 
								context.getAccountData().activeVillageData.name) );
						return true;
					}
				}
				else{
					if (!context.getAccountData().activeVillageData.href.contains("dorf2.php")){
						queue.loadUrl(AppManager.getInstance().texts.get("enterDorf2"));
						context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Building), 
								context.getAccountData().activeVillageData.name) );
						return true;
					}
				}
				// With no site of this gid the url is loaded directly, because pageChecked stays
				// false.
				if (context.getAccountData().activeVillageData.getSiteByGid(gid) == null){
					return false;
				}
				String js = AppManager.getInstance().texts.get("enterBuilding") + String.format(Locale.ENGLISH, "enterBuilding(%d);", 
						context.getAccountData().activeVillageData.getSiteByGid(gid).getBid());
				queue.loadUrl(js);
				context.addLog(String.format(AppContext.getContext().getString(R.string.Enter_Building), 
						context.getStrings().buildingName(gid), 
						context.getAccountData().activeVillageData.getSiteByGid(gid).getBid()) );
				return true;
			}
			else{
				//Checking if we're on the right tab if we're already in the right building.
				m = tabPattern.matcher(url);
				if (m.find() && context.getAccountData().curTab != null){
					if (!context.getAccountData().curTab.contains( m.group(0))){
						String js = AppManager.getInstance().texts.get("switchToTab") + String.format(Locale.ENGLISH, "switchToTab('%s');", m.group(0));
						queue.loadUrl(js);
						context.addLog(AppContext.getContext().getString(R.string.Switch_Tab));
						return true;
					}
					else
						pageChecked = true;
				}
			}
		}
		else{
			m = idPattern.matcher(url);
			if (m.find()){
				int id = AppUtils.parseIntStrict(m.group(1));
				
				// Drop the extra leading character and require ? or & before the id. For example
				// "&id=25" becomes the pattern [\?&]id=25.
				Pattern pattern = Pattern.compile("[\\?&]" + m.group(0).substring(1));
				boolean gidCheck = pattern.matcher(
						context.getAccountData().activeVillageData.href).find();
				//id=39 counts as reached when the current page is gid=16.
				if (id == 39 && context.getAccountData().activeVillageData.href.contains("gid=16") ? false : !gidCheck){
					// Sites 1 to 18 are entered from dorf1, higher ids from dorf2.
					if (id <= 18){
						if (!context.getAccountData().activeVillageData.href.contains("dorf1.php")){
							queue.loadUrl(AppManager.getInstance().texts.get("enterDorf1"));
							context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Resource), 
									context.getAccountData().activeVillageData.name) );
							return true;
						}
					}
					else{
						if (!context.getAccountData().activeVillageData.href.contains("dorf2.php")){
							queue.loadUrl(AppManager.getInstance().texts.get("enterDorf2"));
							context.addLog(String.format(AppContext.getContext().getString(R.string.Switch_Building), 
									context.getAccountData().activeVillageData.name) );
							return true;
						}	
					}
					
					String js = AppManager.getInstance().texts.get("enterBuilding") + String.format(Locale.ENGLISH, "enterBuilding(%d);", 
							id);
					queue.loadUrl(js);
					// siteInfo is indexed from 0, so id 25 reads siteInfo[24]. The log line is
					// only written for gid 1 to 45.
					int gid = context.getAccountData().activeVillageData.siteInfo[id - 1].getGid();
					if (gid > 0 && gid <= 45){
						context.addLog(String.format(AppContext.getContext().getString(R.string.Enter_Building), 
								context.getStrings().buildingName(gid), id));
					}
					return true;
				}
				//Checking if we're on the right tab if we're already in the right building.
				m = tabPattern.matcher(url);
				if (m.find() && context.getAccountData().curTab != null){
					if (!context.getAccountData().curTab.contains( m.group(0))){
						String js = AppManager.getInstance().texts.get("switchToTab") + String.format(Locale.ENGLISH, "switchToTab('%s');", m.group(0));
						queue.loadUrl(js);
						context.addLog(AppContext.getContext().getString(R.string.Switch_Tab));
						return true;
					}
					else
						pageChecked = true;
				}
			}
		}
		// pageChecked tells advance() the current page already matches, so the step completes
		// without a load.
		pageChecked = true;
		return false;
	}
	
	void setDelay(int seconds){
		// Seconds become milliseconds, for example 1 becomes 1000.
		this.delayMillis = seconds * 1000;
		this.delayStart = new Date();
	}
	
	
	//Load the next page in the queue. Returns false when we're done.
	public synchronized boolean advance(){
		
		// Only the first call records the start time.
		if (startDate.getTime() == 0)
			startDate = new Date();
		
		//Do we have a delay we should wait out first?
		if (delayMillis > 0){
			
			// For example, with a 1000 ms delay and 400 ms elapsed, the call waits and returns
			// true.
			if (delayMillis >= System.currentTimeMillis() - delayStart.getTime()){
				//Not yet time to continue. Return true so we're called again.
				return true;	
			}
			else{
				//Delay is over.
				delayMillis = 0;
			}
		}
			
		
		// False means a page load is still pending.
		if (!readyToAdvance){
			return false;
		}
	
		//The phase cycles through 0..2; only phase 0 works on the current step.
		while (true){
			
			// Only every third call does work on a step. The other calls return true without
			// touching it.
			phase++;
			if (phase >= 3){
				phase = 0;		
			}
			
			logStart();
			
			if (phase != 0)
				return true;
			
			if (stepIndex < steps.size() && steps.get(stepIndex).url != null &&
					steps.get(stepIndex).url.length() > 0 && !steps.get(stepIndex).url.contains("document")){
				
				//Redirect if the next url needs another village, page or tab first.
				if (redirectIfNeeded()){
					redirected = true;
					readyToAdvance = false;
					pageChecked = false;
					// After the redirect page arrives, resume() sets readyToAdvance, and the check
					// runs again two idle calls later.
					phase = 0;
					return true;
				}
				else
					redirected = false;
				//If we're already at the next url then don't request it again.
				if (pageChecked){
					// This must be cleared first, because onPageLoaded() ignores calls while
					// readyToAdvance is true.
					readyToAdvance = false;
					// This completes the step in place. The same call then goes on to load the
					// following step.
					onPageLoaded(steps.get(stepIndex).url, "");
				}
			}
			
			if (stepIndex >= steps.size()){  //The queue is empty, we're done.
				// If no reply text has arrived yet, data is fetched once more instead of
				// finishing.
				if (!hasText)
					queue.loadUrl("fatch_data");
				else
					onFinished("", "");
				
				return true;
			}
			String next = steps.get(stepIndex).url;
			// Null and empty steps are skipped by recursing. advance() is synchronized, and the
			// lock is reentrant.
			if (next == null){
				stepIndex++;
				return advance();
			}
			
			if (next.length() == 0){
				stepIndex++;
				return advance();
			}
			
			AppUtils.logMessage(context, "Step "+ stepIndex + ": loadurl " + next);
			queue.loadUrl(next);
			readyToAdvance = false;

			return true;
		}
	}
	
	private void logStart(){
		if (stepIndex == 0 && !started){
			started = true;
			if (startMessage != null && startMessage.length() != 0)
				context.addLog(startMessage);
		}
	}
	
	public void resume(String pageUrl, String response){
		// A page reached by a redirect does not complete the step. The next advance() checks the
		// same step again.
		if (redirected){
			readyToAdvance = true;
			return;
		}
		
		onPageLoaded(pageUrl, response);
	}
	
	protected void setJsCheck(boolean jsCheck) {
		this.jsCheck = jsCheck;
	}
	
	private boolean isJsCheck() {
		return jsCheck;
	}

	public void onPageLoaded(String pageUrl, String response){
		
		// hasText is recorded even when the call is then ignored.
		if (!TextUtils.isEmpty(response))
			hasText = true;
		
		// Only a pending load can complete a step.
		if (readyToAdvance)
			return;
		
		String prefix = "javascript";
		//JSON replies of javascript calls update the account data.
		if (isJsCheck() && response.startsWith("{") && (pageUrl.startsWith("js") || pageUrl.startsWith(prefix))){
			if (! context.getAccountData().applyResponse(response))
				return;
		}
		else
			context.idleTicks = 1;
		
		stepIndex++;
		pageChecked = false;
		readyToAdvance = true;
		
		if (stepIndex >= steps.size()){  //The queue is empty, we're done.
			onFinished(pageUrl, response);
			return;
		}
	}
	
	CommandQueue getQueue() {
		return queue;
	}

	//Cleanup and tell our listener.
	void onFinished(String pageUrl, String response){
		// The task is taken off the queue before the listener runs.
		queue.cancel(this);
		//Tell our listener we're done.
		if (listener != null)
			listener.handleResponse(pageUrl, response);
	}
	
	
	public void setListener(TaskHandler listener){
		this.listener = listener;
	}

	public void insertUrl(String url){
		// Relative urls get the server url put in front.
		if (url != null && url.startsWith("/"))
			url = context.account.getBaseUrl() + url;
		// With no current step left, the account is logged out instead of the url being inserted.
		if (stepIndex >= steps.size()){
			context.logout(true);
		}
		else{
			// The url goes right after the current step, so from step 0 it becomes index 1.
			steps.add(stepIndex+1, new Step(url, 1));
			AppUtils.logMessage(context, getClass().toString() + " add url " + url + " type 1 to current step " + (stepIndex+1) );
		}
	}
	
	void addUrl(String step){
		addStep(step, 1);
	}
	
	private void addStep(String step, int type){
		// Only regular steps get the server url put in front. Page and main urls are kept as
		// given.
		if (step != null && step.startsWith("/") && type == 1)
			step = context.account.getBaseUrl() + step;
		steps.add(new Step(step, type));
		AppUtils.logMessage(context, getClass().toString() + " add url " + step + " type " + type + " to tail, size is " + steps.size());
	}
	
	void setFirstUrl(String url){
		steps.get(0).url = url;
	}
	
	/**
	 * Only the first step of that type is removed.
	 */
	void removeStepsOfType(int targetType){
		for(int i = 0; i < steps.size();i++){
			if (steps.get(i).type == targetType){
				steps.remove(i);
				break;
			}
		}
	} 
	
	/**
	 * The first type 2 step is replaced, or a new one is appended if there is none.
	 */
	void setPageUrl(String url){
		boolean replaced = false;
		for(Step s: steps){
			if (s.type == 2){
				s.url = url;
				replaced = true;
				break;
			}
		}
		if (!replaced){
			addStep(url, 2);
		}
	}
	
	String getMainUrl(){
		for(Step s: steps){
			if (s.type == 3)
				return s.url;
		}
		return null;
	}
	
	void setMainUrl(String url){
		boolean replaced = false;
		for(Step s: steps){
			if (s.type == 3){
				s.url = url;
				replaced = true;
				break;
			}
		}
		if (!replaced){
			addStep(url, 3);
		}
	}
	
	/**
	 * One url to load. url may be null or empty, in which case advance() skips it.
	 */
	class Step {
		String url = null;
		final int type; //1 - regular, 2 - page url, 3 - main url
		
		Step (String url, int type){
			this.url = url; this.type=type;
		}
	}
	
	//Main url wrapped in the begin/end markers.
	private String wrapped = null;
}
