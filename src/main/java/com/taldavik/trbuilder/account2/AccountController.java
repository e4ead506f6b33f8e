/*
 * Runs one game account on a timer: RefreshTimer posts a message every 200 ms, the handler calls
 * onTick, and onTick either advances the head of the CommandQueue, logs in again after a rest, or
 * asks planNextAction to enqueue at most one new task. planNextAction works through a fixed
 * priority order (adventure list, player page, inventory, hero points, adventure start), then
 * scans six command types across all villages, resuming where the last scan stopped. Account state
 * lives in accountData, which is loaded from and saved to a JSON file named after the server and
 * account name. Ticks only arrive after login has built the command queue and started the timer;
 * logout either pauses the account into a rest or stops it.
 */
package com.taldavik.trbuilder.account2;

import android.content.Intent;
import android.os.Build;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.taldavik.common.AppContext;
import com.taldavik.common.log.DebugLog;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.building.StringResources;
import com.taldavik.trbuilder.command_ui.CustUISearchCmd;
import com.taldavik.trbuilder.data.AdventureLocation;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.datahandler.AccountData;
import com.taldavik.trbuilder.datahandler.AccountMgr;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.AdventureTask;
import com.taldavik.trbuilder.task.BaseTask;
import com.taldavik.trbuilder.task.CommandQueue;
import com.taldavik.trbuilder.task.InventoryTabTask;
import com.taldavik.trbuilder.task.LoginCommand;
import com.taldavik.trbuilder.util.AnalyticsTracker;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wxlib.FileLogger;
import com.taldavik.wxlib.SafeHandler;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AccountController{
    /**
     * Receives each message posted by RefreshTimer and calls onTick; the message contents are not
     * read.
     */
    private final SafeHandler<AccountController> handler;

    private Gson gson;
    public Account account;
    private AccountData accountData;
    public AccountMgr.Agent agent;

    public CustUISearchCmd searchCmd;
    public ArrayList<JsonSearchConvertItem> searchList = new ArrayList<>();
    public JsonSearchConvertItem[] searchItems;
     public String statusText;
    public boolean running;
    public boolean ready;
    private boolean busy;
    public boolean adventureEnabled = true;
    public boolean reportChecked=false;
    public boolean marked;

    public CommandQueue commandQueue;
    private BaseTask lastCommand;


    /**
     * One slot per command type scanned in planNextAction: 1 moves the next scan past the village
     * at the cursor, 0 makes it revisit that village.
     */
    private final int[] stepSizes = new int[6];
    /**
     * Index of the village where the last scan of each command type found work; -1 means the next
     * scan starts at village 0.
     */
    private final int[] villageCursors = new int[6];
    private ArrayList<String> logLines;
    private final SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd HH:mm:ss--", Locale.getDefault());
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
    public final ArrayList<JsonSearchConvertItem> searchHistory= new ArrayList<>();
    public int searchState = 0;
    public int selectedVillageId = 0;
    /**
     * Ticks counted since the head command last changed; onTick does nothing until this reaches 2.
     */
    public int idleTicks;
    public boolean waiting;

    /**
     * First command type planNextAction scans on its next pass; it wraps to 0 after all six are
     * done.
     */
    private int scanIndex=0;
    public Map<String, String> getTexts(){
        return AppManager.getInstance().texts;
    }
    public StringResources getStrings(){
        return AppManager.getInstance().cache;
    }
    public CommandQueue getCommandQueue(){
        return commandQueue;
    }
    public String getServer(){
        return account.server;
    }

    /**
     * Newest entry goes to index 0; once the list grows past 500, the oldest entry at the end is
     * dropped, so it never holds more than 500 lines.
     */
    public void addLog(String msg){
       Date date = new Date();
        logLines.add(0, logDateFormat.format(date) + msg);
        if(logLines.size() > 500){
            logLines.remove(logLines.size()-1);
        }
       AppUtils.logMessage(this, "##" + logLines.get(0));
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_LOG, 0);
        if(accountData.showActionPrompt){
            ToastUtil.show(msg);
        }
    }


    private boolean isRequestAllowed(){
        return accountData.canRequestData;
    }
    public void setRequestAllowed(boolean allowed){
        accountData.canRequestData = allowed;
        if(allowed){
            addLog(getStrings().logs[1]);
        }else{
            addLog(getStrings().logs[2]);
        }
    }

    /**
     * Returns true after enqueueing an adventure page reload when the last adventure refresh is
     * more than 120000 ms old; the caller then stops planning for this tick.
     */
    private boolean enqueueAdventureRefresh(){
        if(System.currentTimeMillis() - accountData.adventureRefreshDate.getTime()> 2 * 60 * 1000) {
            commandQueue.enqueue(new BaseTask(this, getTexts().get("enterAdventure"), null, getTexts().get("adventure"), getStrings().logs[5]));
            return true;
        }
        return false;
    }

    /**
     * Enqueues at most one task per call, and each branch returns as soon as it has queued
     * something, so lower priorities wait until the higher ones are satisfied.
     */
    private void planNextAction()
    {
        if(!running){
            return;
        }

         // An already queued command blocks all new planning.
         if(getCommandQueue().nextCommand() != null){
            return;
        }
          final AppManager appManager =AppManager.getInstance();
        if(AppManager.expired){
            ToastUtil.show(R.string.Expired_Prompt);
            return;
        }
        Date now =new Date();
        // When adventureAccount differs from the number of known locations, the adventure list is
        // reloaded before anything else.
        if (adventureEnabled && accountData.adventureAccount != accountData.location.length )
        {
            commandQueue.enqueue(new BaseTask(this, getTexts().get("enterAdventure"), null, getTexts().get("adventure"), getStrings().logs[5]));
            return;
        }
        // Both the player and inventory pages are reloaded once their last refresh is older than
        // refreshTime milliseconds.
        if(now.getTime() - accountData.accountRefreshDate.getTime() > accountData.refreshTime)
        {
            commandQueue.enqueue(new BaseTask(this, getTexts().get("enterSpieler"), null, getTexts().get("spieler"), getStrings().logs[6]));
            return;
        }
        if(now.getTime() - accountData.inventoryRefreshDate.getTime() > accountData.refreshTime) {
            commandQueue.enqueue(new InventoryTabTask(this, getTexts().get("enterInventory"), null, getTexts().get("inventory"), getStrings().logs[7]));
            return;
        }
        if(accountData.bAutoAddPoints &&  accountData.inventory.hero.availablePoints > 0) {
            // Points are added only if every stat with a nonzero ratio is below 100; for example,
            // ratio {1,0,0,0} with power_point at 100 fails the test, so auto-adding is turned off
            // and a "full" log is written instead.
            if ((accountData.pointsRatio[0] == 0 || accountData.inventory.hero.power_point != 100)
                    && (accountData.pointsRatio[1] == 0 || accountData.inventory.hero.offBonus_point != 100)
                    && (accountData.pointsRatio[2] == 0 || accountData.inventory.hero.defBonus_point != 100)
                    && (accountData.pointsRatio[3] == 0 || accountData.inventory.hero.resBonus_point != 100) ) {
                commandQueue.enqueue(new InventoryTabTask(this, appManager.texts.get("enterInventory"), appManager.texts.get("set_hero_points") + String.format(Locale.ENGLISH, "setHeroPoints(%d,%d,%d,%d)", accountData.pointsRatio[0], accountData.pointsRatio[1], accountData.pointsRatio[2], accountData.pointsRatio[3]),
                        appManager.texts.get("inventory"), AppContext.getContext().getResources().getString(R.string.set_hero_points)));
                return;
            }
            addLog(AppContext.getContext().getString(R.string.point_full));
            accountData.bAutoAddPoints = false;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_INVENTORY, 0);
        }
           // Once the hero's return time has passed, the adventure flag is cleared and the hero is
           // re-equipped.
           if (accountData.inAdventure && accountData.heroBackDate.before(now) )//being homed
        {
            accountData.inAdventure = false;
            accountData.autoEquipHero();
        }

        // A hero is sent only when it is home or due back, adventures are enabled, at least one
        // location exists, its home village has building type 16, and its health is at least
        // minimumHealth.
        if( (accountData.inventory.hero.heroStatus ==100 || accountData.heroBackDate.before(now)) && accountData.bAdventure && adventureEnabled && accountData.location.length > 0 && accountData.getVillageById(accountData.heroIn) !=null &&accountData.getVillageById(accountData.heroIn).custBuildCmdHandler.hasBuilding(16)&& accountData.inventory.hero.health>= accountData.minimumHealth)//being homed
        {
            ArrayList<AdventureLocation> selectableLocation = new ArrayList<>();
            for(int i = 0; i < accountData.location.length; ++i)
            {
                // Only locations within adventrueRange * 60 qualify; a range of 30 allows a
                // parseDuration value below 1800.
                if( AppUtils.parseDuration(accountData.location[i].timeMove)<accountData.adventrueRange*60) {
                    selectableLocation.add(accountData.location[i]);
                }

            }
            if (selectableLocation.size()>0)
            {
                if(enqueueAdventureRefresh() ) {
                    return;
                }
                // The first qualifying location is used unless bEasyFirst is set, in which case it
                // is the first one whose difficulty is not 0, falling back to index 0 if none is.
                int chosen = 0;

                if(accountData.bEasyFirst){
                    for (int i=0; i< selectableLocation.size(); i++){
                        if (selectableLocation.get(i).difficulty != 0){
                            chosen = i;
                            break;
                        }
                    }
                }

                int x = selectableLocation.get(chosen).coordinateX;
                int y = (selectableLocation.get(chosen).coordinateY);
                commandQueue.enqueue(new AdventureTask(this, getTexts().get("enterAdventure"), selectableLocation.get(chosen), String.format(getStrings().logs[14], x, y)));
                return ;
            }

        }
        // walk every command type over the villages, resuming where the previous scan stopped
        if(scanIndex >= 6){
            // Wrapping here restarts a full pass once every command type has been scanned.
            scanIndex = 0;
        }
        for(int i = scanIndex; i < 6; ++i){
            // The start is the cursor plus the step: initially -1 + 1 = 0, after a step of 0 the
            // same village is checked again, and after a step of 1 the scan moves to the next
            // village.
            int j = villageCursors[i] + stepSizes[i];
            for(; j < accountData.villages.size(); j+=1){
                this.accountData.villages.get(j).updateMovements(i);
                // updateMovements may enqueue a task, so the queue is checked after each village
                // to stop at the first one that produced work.
                BaseTask cmd = commandQueue.nextCommand();
                if(cmd != null){
                    // When the queued task's class name contains either substring, the same
                    // village is revisited next time; any other task moves the cursor past it.
                    if(cmd.getClass().toString().contains("BaseCommand") || cmd.getClass().toString().contains("RefreshCommand")){
                        stepSizes[i] = 0;
                    }else{
                        stepSizes[i] = 1;
                    }
                    villageCursors[i] = j;
                    return;
                }
            }
            // Only a scan that reached the end of the village list moves on to the next command
            // type and resets that type's cursor and step.
            if(j == accountData.villages.size()){
            scanIndex += 1;
            villageCursors[i] = -1;
            stepSizes[i] = 1;
            }
        }

        accountData.custRewardHandler.processCommands();
        // onIdle runs only when the queue is still empty, a report id is pending, or the report
        // interval has elapsed.
        if(commandQueue.nextCommand()==null && running && ( (accountData.curReportId!=null && accountData.curReportId.length()!=0)|| (System.currentTimeMillis() - accountData.reportReadTime.getTime() > accountData.reportReadInternal))) {
            onIdle();
        }
    }

    public void onIdle(){

    }
    public AccountData getAccountData(){
        return accountData;
    }

    /**
     * Writes accountData as UTF-8 JSON to server_name.txt in the logger directory; closing the
     * writer also closes the stream, and I/O errors are only printed.
     */
    public void saveAccount() {
        FileLogger logger = new FileLogger(AppContext.getContext());
        String fileName = account.server + "_" + account.name + ".txt" ;

        try{
            DebugLog.log("##--------------save begin");
            FileOutputStream os = new FileOutputStream(logger.getDirPath()+"/"+fileName);
            try (JsonWriter writer = new JsonWriter(
                    new OutputStreamWriter(os, "UTF-8"))) {
                gson.toJson(accountData, AccountData.class, writer);
                writer.flush();
            }
            DebugLog.log("##--------------save end");
        }catch(JsonIOException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }

    }

    /**
     * A failed read leaves accountData with its previous value; it is replaced by a new
     * AccountData when it ends up null or has no villages list.
     */
    private void loadAccount(){
        String fileName = account.server + "_" + account.name + ".txt";
        FileLogger logger = new FileLogger(AppContext.getContext());
        try {
            FileInputStream os = new FileInputStream(logger.getDirPath()+"/"+fileName);
            try (JsonReader reader = new JsonReader(
                    new InputStreamReader(os))) {
                accountData = gson.fromJson(reader, AccountData.class);
            }

        }catch(EOFException e) {
            e.printStackTrace();

        }catch(IOException e){
            e.printStackTrace();

        }catch(JsonSyntaxException e) {
            e.printStackTrace();
        }
        if(accountData!=null && accountData.villages!=null) {
            accountData.attachAccount(this);
        } else{
            accountData= new AccountData(this);
            accountData.attachAccount(this);
        }
    }
    public ArrayList<String> getLogLines(){
        return logLines;
    }

    /**
     * Cursors start at -1 and steps at 1, so the first scan of every command type begins at
     * village 0.
     */
    public AccountController() {
        running=false;

        handler = new SafeHandler<>(this, new SafeHandler.HandlerCallback<AccountController>() {
            @Override
            public void handleMessage(AccountController owner, Message msg) {
                owner.onTick();
            }
        });
        gson = AppUtils.createGson();
        searchCmd = new CustUISearchCmd(this, 0,0,0,0);
        accountData = new AccountData(this);
        logLines = new ArrayList<>();
        for(int i = 0; i < 6; ++i){
            villageCursors[i] = -1;
            stepSizes[i] = 1;
        }
    }
    /**
     * Agent id 0 gives the built-in agent label; otherwise the number comes from
     * account.accountInfo.agent in two digits, so id 7 shows as " 07".
     */
    public String getAgentName(){
        if(agent.id == 0){
            return AppContext.getContext().getResources().getString(R.string.InnerAgent);
        }
        return AppContext.getContext().getResources().getString(R.string.Agent) + String.format(Locale.ENGLISH," %02d", account.accountInfo.agent.id);
    }

    /**
     * Each tick passes through the gates in order: stale command, not working or busy, queue
     * loading, idle ticks, data requests off, connectivity; the first one that applies ends the
     * tick.
     */
    private void onTick() {
        final AppManager appManager = AppManager.getInstance();
        BaseTask task = getCommandQueue().nextCommand();
        // A command that has been running too long causes a rest logout, and this tick is skipped.
        if (task!=null && !isCommandValid(task)) {
            return;
        }
        // The do/while(false) lets each gate leave the block with break or return.
        do {
            if (!account.bWork || busy) {
                return;
            }
            if(commandQueue.loading){
                return;
            }
            // The two-tick wait is 400 ms at the timer's 200 ms period.
            if(idleTicks < 2){
                idleTicks +=1;
                return;
            }

            if (!isRequestAllowed() && running){
                return;
            }
            if (appManager.settings.isConnected()  ) {
                // When the queue has just emptied after a command, the account is saved.
                if(task == null && lastCommand != null){
                  saveAccount();
                }
                // When the head command has changed since the last tick, it is recorded and
                // idleTicks is reset, so each new command also waits two ticks before advance is
                // called.
                if(task != lastCommand && lastCommand != null){
                    lastCommand = task;
                    idleTicks = 0;
                    return;
                }
                lastCommand = task;
                if (task != null) {
                    task.advance();
                    break;
                } else if (resting) {
                    if (System.currentTimeMillis() - restStartDate.getTime() > 2 * 60 * 1000) {
                        login(agent);
                    }
                    break;
                }
                if (running) {
                    try{
                        // Any exception while planning puts the account into a rest rather than
                        // letting the tick fail.
                        planNextAction();
                    }catch (Exception e){
                        e.printStackTrace();
                        logout(true);
                    }
                } else {
                    // While not running, a login command is queued only if the queue is empty, so
                    // repeated ticks do not stack logins.
                    if (commandQueue.nextCommand() == null) {
                        commandQueue.enqueue(new LoginCommand(this, account.name, account.password));
                    }
                }
                break;
            } else {
                break;
            }
        } while (false);
    }

    /**
     * Returns false only for a started command older than 120000 ms while data requests are
     * allowed; it then logs out into a rest, clears the loading flag, and resets startDate so the
     * age count starts over.
     */
    private boolean isCommandValid(BaseTask cmd){
        if (cmd.startDate.getTime() == 0) {
            return true;
        }
        if(!accountData.canRequestData){
            return true;
        }
        if (System.currentTimeMillis() - cmd.startDate.getTime()> 2 * 60 * 1000 ) {
          logout(true);
            getCommandQueue().loading = false;

            cmd.startDate = new Date();

            return false;
        }
        return true;
    }


    public RefreshTimer refreshTimer;

    private Date restStartDate = new Date();
    public boolean resting;

    /**
     * The saved account is reloaded only when neither resting nor working, or when no villages are
     * known; the old timer is cancelled so only one RefreshTimer ticks, and a fresh CommandQueue
     * replaces any previous one.
     */
    public void login(AccountMgr.Agent agent){
        AppUtils.logMessage(this, "login " + agent.id);
        this.agent = agent;
        if(resting){
            running = false;
            AppUtils.logMessage(null,"Test1");
        }
       if (!resting && !account.bWork || accountData.villages.size()==0){
            loadAccount();
       }
        account.bWork = true;
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        AppUtils.logMessage(null,"Test2");
        refreshTimer = new RefreshTimer(account.id);
        refreshTimer.start();
        resting = false;
        // Passing the current value back in only writes the matching allowed or blocked log line.
        setRequestAllowed(this.accountData.canRequestData);
        commandQueue = new CommandQueue(this);
        // start the agent's activity when the agent lives in another package

        if(!agent.packageName.equals(AppContext.getContext().getPackageName())) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(agent.packageName, "com.taldavik.agents.TransparentActivity");
            intent.putExtra("id", account.id);
            intent.putExtra("server", account.server);
            intent.putExtra("name", account.name);
            intent.putExtra("packageName", AppContext.getContext().getPackageName());
            AppContext.getContext().startActivity(intent);

        }
        // The agent service receives the account id, server, name and this package's name, and is
        // started as a foreground service on API 26 and above.
        try {
            Intent intent = new Intent();
            intent.setClassName(agent.packageName, agent.getServiceClassName());
            intent.putExtra("id", account.id);
            intent.putExtra("server", account.server);
            intent.putExtra("name", account.name);
            intent.putExtra("packageName", AppContext.getContext().getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppContext.getContext().startForegroundService(intent);
            } else {
                AppContext.getContext().startService(intent);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With rest true, the account stays working, the queue is cancelled, the rest time is recorded
     * and the service gets a "rest" extra; with rest false, work stops, the timer is cancelled and
     * the service gets a "stop" extra.
     */
    public void logout( boolean rest){
        AppUtils.logMessage(this,"logout rest " + rest);
        if(running || rest){
            AnalyticsTracker.reportAccountStop(AppContext.getContext(),this, rest);
        }
        if(account == null){
            return;
        }
        // Without a timer the account was never logged in, so only the work flag is cleared.
        if(refreshTimer == null){
            account.bWork = false;
            return;
        }
        if (account.bWork){
            if(rest){
                DebugLog.log("%sAccount is rest", account.name);
                DebugLog.logStack(new Throwable().getStackTrace());
                addLog(AppContext.getContext().getResources().getString(R.string.Log_Rest));
                getCommandQueue().cancelAll();
                restStartDate = new Date();
                Intent intent = new Intent();
                intent.setClassName(agent.packageName, agent.getServiceClassName());
                intent.putExtra("rest", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppContext.getContext().startForegroundService(intent);
                } else {
                    AppContext.getContext().startService(intent);
                }
            }
            else{
                account.bWork=false;
                running=false;
                busy = false;
                refreshTimer.cancel();

                Intent intent = new Intent();
                intent.setClassName(agent.packageName, agent.getServiceClassName());
                intent.putExtra("stop", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppContext.getContext().startForegroundService(intent);
                } else {
                    AppContext.getContext().startService(intent);
                }
            }
            resting=rest;
            saveAccount();
        }
    }

    /**
     * Timer whose background thread posts an empty message, with the account id as its what value,
     * to the controller's handler.
     */
    public class RefreshTimer extends Timer {
        TimerTask refreshTask;
        int accountId;
        RefreshTimer(int accountId){
            this.accountId = accountId;
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(RefreshTimer.this.accountId);
                }
            };
        }


        @Override
        public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
            super.scheduleAtFixedRate(task, firstTime, period);

        }

        public void start(){
            // The first tick comes after 5000 ms, then one every 200 ms.
            scheduleAtFixedRate(refreshTask, 5000, 200);
        }
    }




    /**
     * For a village with id 123, this gives "?newdid=123" when first is true and "?newdid=123&"
     * when it is false.
     */
    public String buildVillageQuery(VillageData village, boolean first){
        String buffer = String.format(Locale.ENGLISH, "?newdid=%d", village.getVillageId());
        if(!first) buffer += "&";
        return buffer;
    }

    /**
     * inAttackNumber becomes the sum of attacktimes over all villages, which is 0 when there are
     * none.
     */
    public void updateAttackCount(){
        int count = 0;
        for (VillageData data : accountData.villages) {
            count += data.attackInfo.attacktimes;
        }
        accountData.inAttackNumber = count;
    }


   }
