/*
 * Holds one game account's state (its villages, profile values, hero inventory and automation
 * settings) and merges JSON server responses into it. attachAccount binds the account controller
 * and fills null fields with defaults. It also creates the scratch list used to rebuild villages,
 * so it must run before applyResponse handles a village list. Once a response carries an ajax
 * token, applyResponse applies each section whose flag is set, mostly into the active village, and
 * raises view-update flags through ViewUpdateDispatcher. Helper methods look up villages by id,
 * queue hero-equip and market commands, and spread farm-list raids over their villages.
 */
package com.taldavik.trbuilder.datahandler;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.command_ui.CustRewardHandler;
import com.taldavik.trbuilder.command_ui.CustUIEquipItemCmd;
import com.taldavik.trbuilder.data.AdventureLocation;
import com.taldavik.trbuilder.data.AttackInfo;
import com.taldavik.trbuilder.data.Category;
import com.taldavik.trbuilder.data.HeroItem;
import com.taldavik.trbuilder.data.IdMap;
import com.taldavik.trbuilder.data.JsonData;
import com.taldavik.trbuilder.data.JsonFarmList;
import com.taldavik.trbuilder.data.JsonIncomingAttack;
import com.taldavik.trbuilder.data.JsonInventory;
import com.taldavik.trbuilder.data.JsonTroopData;
import com.taldavik.trbuilder.data.JsonVillage;
import com.taldavik.trbuilder.data.NewVillageSetting;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.map.XWorldDao;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher.UpdateFlag;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountData {
	/**
	 * Village list in server order; applyResponse replaces its contents whenever account info
	 * arrives, keeping the existing VillageData objects for ids that are still listed.
	 */
	public final CopyOnWriteArrayList<VillageData> villages = new CopyOnWriteArrayList<VillageData>();

	public int speed = 1;// Server speed.
	// Profile
	public int aid = 0, uid;
	/**
	 * Set from the response's advens value together with the account info.
	 */
	public int adventureAccount = 0;
	public String alliance = "";
	public int gold, silver;
	/**
	 * Scratch list that collects villages in server order while the list is rebuilt; only
	 * attachAccount creates it, so it is null until then.
	 */
	private transient ArrayList<VillageData> bakVillages = null;
	/**
	 * Village the server reports as active; most per-village sections of applyResponse write into
	 * it without a null check.
	 */
	public transient VillageData activeVillageData = null;

	public int refreshTime = 0;// Refresh interval in ms.
	public boolean canRequestData = true;
	public boolean showActionPrompt = false;
	public boolean roundTransfer = true;
	/**
	 * Defaults to VIBRATE in the constructor, and in attachAccount when null.
	 */
	public String attack_alert_value = null;
	public boolean autoExtendBeginnerProtection = true;

	public boolean randomSlot = true;
	public boolean bAdventure = false;
	public boolean bEasyFirst = true;
	public boolean bAutoEquip = true;// Auto equip hero items.

	public NewVillageSetting newVillageSetting = new NewVillageSetting();
	public CustRewardHandler custRewardHandler = new CustRewardHandler();
	public ArrayList<Category> itemCategories = new ArrayList<Category>();

	public JsonInventory inventory = new JsonInventory();
	// Hero configuration
	public boolean bAutoAddPoints = true;
	/**
	 * Four hero point shares, defaulting to 4,0,0,0; attachAccount restores the same default when
	 * the array is null.
	 */
	public int pointsRatio[] = new int[] { 4, 0, 0, 0 };
	public int adventrueRange = 120;
	public int minimumHealth = 30;

	/**
	 * One flag for each index 0..44; the constructor sets all of them true except index 21, and
	 * each newly found village starts from a clone of this array.
	 */
	public boolean[] autoRefreshBuilding = new boolean[45];
	public String curReportId = "";
	public String nextReportId = "";
	/**
	 * Defaults to 1,200,000 ms, that is 20 minutes.
	 */
	public int reportReadInternal = 1200000;

	/**
	 * Village id where the hero is, set from adventure data or from a troop response that reports
	 * the hero.
	 */
	public int heroIn = 0;

	/**
	 * Troop data indexed by id minus one, so ids 1..70 map to slots 0..69.
	 */
	public transient JsonTroopData[] troopData = new JsonTroopData[70];
	public transient String ajaxToken = "";
	public int rank;
	public int population = 0;
	public transient ArrayList<AttackInfo> totalAttackInfos = new ArrayList<AttackInfo>();
	public transient ArrayList<AttackInfo> timedAttackInfos = new ArrayList<AttackInfo>();

	public int tribe = 1;
	/**
	 * Four culture values, copied only when a response supplies at least four and the fourth is
	 * above zero.
	 */
	public int[] culture = new int[4];
	public int inAttackNumber = 0;
	/**
	 * Refresh dates start at time 0 and are reset to 0 when the village count changes.
	 */
	public Date accountRefreshDate = new Date(0);
	public Date adventureRefreshDate = new Date(0);
	public Date inventoryRefreshDate = new Date(0);
	public Date reportReadTime = new Date(0);
	public boolean inAdventure = false;
	public Date heroBackDate = new Date();
	public String curTab = "";

	private transient AccountController accountInfo;

	/**
	 * Sets defaults: the field initializers leave attack_alert_value null and refreshTime 0, so
	 * both checks always apply here, giving VIBRATE and 5,400,000 ms (90 minutes).
	 */
	public AccountData(AccountController accountInfo) {
		super();
		this.accountInfo = accountInfo;
		// some default value.		
		if (this.attack_alert_value == null) {
			this.attack_alert_value = "VIBRATE";
		}
		if (this.refreshTime == 0) {
			this.refreshTime = 1000 * 60 * 90;
		}
		
		for(int i = 0;i< 45;++i){
			this.autoRefreshBuilding[i] = true;
		}
		this.autoRefreshBuilding[21] = false;
	}
	
	/**
	 * Binds the controller to this data, every village and the reward handler, and fills null
	 * fields with defaults. Call it before applyResponse: the account-info branch clears
	 * bakVillages, which exists only after this runs.
	 */
	public void attachAccount(AccountController accountInfo) {
		this.bakVillages = new ArrayList<VillageData>();
		this.accountInfo = accountInfo;
		ItemTables.initItemNames();
		for (int i = 0; i < this.villages.size(); i++) {
			this.villages.get(i).bindAccount(accountInfo);
		}
		if (this.attack_alert_value == null) {
			this.attack_alert_value = "VIBRATE";
		}
		if (this.refreshTime == 0) {
			// A zero refreshTime becomes 1,800,000 ms (30 minutes) here, not the 90 minutes the
			// constructor sets.
			this.refreshTime = 1000 * 60 * 30;
		}
		if (this.custRewardHandler == null) {
			this.custRewardHandler = new CustRewardHandler();
		}
		this.custRewardHandler.setAccountInfo(accountInfo);
		if (this.newVillageSetting == null) {
			this.newVillageSetting = new NewVillageSetting();
		}
		// Entries are created only when the array itself is null; an array from the field
		// initializer keeps its 70 null slots until troop responses fill them.
		if (this.troopData == null) {
			this.troopData = new JsonTroopData[70];
			for (int i = 0; i < 70; i++) {
				this.troopData[i] = new JsonTroopData();
			}
		}
		if (this.pointsRatio == null) {
			this.pointsRatio = new int[4];
			for (int i = 0; i < 4; i++) {
				this.pointsRatio[i] = 0;
			}
			this.pointsRatio[0] = 4;
		}
		if (this.reportReadTime == null) {
			this.reportReadTime = new Date(0);
		}
		if (this.timedAttackInfos == null) {
			this.timedAttackInfos = new ArrayList<AttackInfo>();
		}
		if (this.totalAttackInfos == null) {
			this.totalAttackInfos = new ArrayList<AttackInfo>();
		}
		if (this.itemCategories == null) {
			this.itemCategories = new ArrayList<Category>();
		}
		// Category names are paired by index with itemKeys, so the string array must have at
		// least as many entries.
		if (this.itemCategories.size() == 0) {
			String[] categories = AppContext.getContext().getResources().getStringArray(R.array.item_name);
			for (int i = 0; i < ItemTables.itemKeys.length; i++) {
				this.itemCategories.add(new Category(categories[i], ItemTables.itemKeys[i]));
			}
		}		
	}

	/**
	 * Returns false for non-JSON text, for responses ignored because the account is not running
	 * and the text has no ajax token, and for abnormal responses, which also log out. Returns true
	 * once a response with a token has been applied or a short-circuit case matches; otherwise it
	 * returns bInternal.
	 */
	public boolean applyResponse(String response) {
		AppUtils.logMessage(accountInfo, response);
		if (!response.startsWith("{")) {
			return false;
		}
		// Responses carrying a "response" value are not parsed.
		if(response.contains("response:") || response.contains("response\":")){
			return true;
		}
		
		JsonData jsonData = AppUtils.createGson().fromJson(response, JsonData.class);
		if(jsonData.notNeedParse){
			return true;
		}
				
		// Troop data is stored whatever the account state, and processing ends there; for example
		// id 3 goes to troopData[2], while id 0 or 71 is dropped.
		if(jsonData.bTroopData){
			int index = jsonData.troopData.id;
			if(index > 0 && index <= 70){
				this.troopData[index - 1] = jsonData.troopData;
			}
			return true;
		}
		
		// Other data is applied only while the controller is running, or when the raw text
		// contains an ajax token.
		if(!(this.accountInfo.running || response.contains("ajaxToken"))){
			return false;
		}
		
		if(jsonData.bAbnormal){
			this.accountInfo.logout(true);
			return false;
		}
		
		if(jsonData.bInternal){
			this.accountInfo.adventureEnabled = jsonData.canAdventure;
			this.curTab = jsonData.curTab;			
		}
		
		// All remaining sections need a token, and each is applied only when its own flag is set.
		// Their order matters because later sections read the activeVillageData and villages that
		// earlier ones set.
		if (jsonData.ajaxToken != null) {
			this.ajaxToken = jsonData.ajaxToken;			
			if (jsonData.bQuest) {
				this.accountInfo.ready = jsonData.bHasTutorial;
				this.accountInfo.waiting = jsonData.bHasQuest;
				this.custRewardHandler.updateQuests(jsonData.quests);
			}
			if (jsonData.bCategories) {
				this.itemCategories.clear();
				this.itemCategories.addAll(jsonData.categories);
			}
			if (jsonData.bTutorial) {
				this.accountInfo.ready = jsonData.bHasTutorial;
				this.accountInfo.waiting = jsonData.bHasQuest;
				this.custRewardHandler.updateTutorial(jsonData.t);
			}
			if (jsonData.bDailyQuest) {
				this.accountInfo.ready = jsonData.bHasTutorial;
				this.accountInfo.waiting = jsonData.bHasQuest;
				this.custRewardHandler.updateDailyQuest(jsonData.dailyQuest);
			}
			this.accountInfo.statusText = jsonData.curHref;
			// An https page address marks the account as https.
			if (this.accountInfo.statusText != null && this.accountInfo.statusText.startsWith("https")) {
				this.accountInfo.account.isHttps = true;
			}
			if (jsonData.hasWarning) {
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_ACCOUNT_STATE, 0);
			}
			if (jsonData.bAccountInfo) {
				// A count that changes against a non-empty list resets the three refresh dates to
				// time 0 and signals the view; the first load into an empty list does neither.
				if (this.villages.size() != 0 && this.villages.size() != jsonData.account.vi.length) {
					accountRefreshDate.setTime(0);
					adventureRefreshDate.setTime(0);
					inventoryRefreshDate.setTime(0);
					ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_VILLAGE_NUMBER, 0);
				}
				// Extract villages
				this.bakVillages.clear();
				for (int i = 0; i < jsonData.account.vi.length; i++) {
					JsonVillage jsonVillage = jsonData.account.vi[i];
					// Existing objects are reused by id so their commands survive; an unknown id
					// gets a new VillageData, which is appended to villages at once.
					VillageData villageData = getVillageById(jsonVillage.id);
					if (villageData == null) {
						villageData = new VillageData(this.accountInfo);
						if (this.accountInfo.getAccountData().autoRefreshBuilding != null) {
							villageData.autoRefreshBuilding = this.accountInfo.getAccountData().autoRefreshBuilding.clone();
						}
						this.villages.add(villageData);
					}
					villageData.name = jsonVillage.name;
					villageData.setVillageId(jsonVillage.id);
					villageData.bActive = jsonVillage.active;
					villageData.href = jsonVillage.href;
					villageData.x = jsonVillage.x;
					villageData.y = jsonVillage.y;
					if (villageData.bActive) {
						this.activeVillageData = villageData;
					}
					this.bakVillages.add(villageData);
				}
				// At this point villages still holds the old entries plus the new ones appended
				// above, so index 0 is the first of those.
				if (this.accountInfo.selectedVillageId == 0) {
					this.accountInfo.selectedVillageId = this.villages.get(0).getVillageId();
				}
				// Because villages holds every old village plus the new ones, it outnumbers
				// bakVillages only when an old village is missing from the server list: old A,B,C
				// and server A,C,D give 4 against 3.
				if (this.villages.size() > this.bakVillages.size()) {
					isLoseVillage = true;
				}
				if (this.villages.size() != this.bakVillages.size()) {
					ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_VILLAGE_COUNT_CHANGE, 0);
				}				
				this.villages.clear();
				this.villages.addAll(this.bakVillages);
				// This clear must stay after addAll has copied the elements of bakVillages into
				// villages.
				this.bakVillages.clear();				
			
				if (isLoseVillage) {
					isLoseVillage = false;
					// Market commands whose destination village is gone are dropped; j runs
					// backwards so that removeCommandAt does not shift entries not yet checked.
					for (int i = 0; i < this.villages.size(); i++) {
						VillageData village = this.villages.get(i);
						for (int j = village.custMarketCmdHandler.getCommandCount() - 1; j >= 0; j--) {
							CustMarketCmd marketCmd = village.custMarketCmdHandler.getCommand(j);
							VillageData destVillage = getVillageById(marketCmd.destVillageID);
							if (destVillage == null) {
								village.custMarketCmdHandler.removeCommandAt(j);
							}
						}
					}
				}

				this.tribe = jsonData.account.tribe;
				// The stored tribe is changed only when it differs, and the view is told of the
				// change.
				if (accountInfo.account.getTribe() != tribe) {
					ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRIBE, 0);
					accountInfo.account.setTribe(tribe);
				}
				this.gold = jsonData.account.gold;
				this.silver = jsonData.account.silver;
				this.alliance = jsonData.account.alliance;
				this.uid = jsonData.account.uid;
				this.speed = jsonData.account.speed;
				this.adventureAccount = jsonData.advens;
				
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_PROFILE, 0);
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_ADVENTURE, 0);
			}
			// After the village list, so that the first answer's resources find their village.
			if (jsonData.curV != 0) {

				this.activeVillageData = getVillageById(jsonData.curV);
				if (this.activeVillageData != null) {
					this.activeVillageData.resInfo = jsonData.curRes;
					this.activeVillageData.resInfo.backup();
					this.activeVillageData.custBuildCmdHandler.refreshCommandFlags(-1);
					this.activeVillageData.custBuildCmdHandler.resetContractLevels();
					ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_RESOURCE, this.activeVillageData.getVillageId());
				}
			}
			if (jsonData.bAdventure) {
				this.heroIn = jsonData.adventure.heroIn;
				// The bSpieler section needs idMap later to match villages to map ids.
				this.idMap = jsonData.adventure.idMap;
				this.location = jsonData.adventure.location;
				this.adventureRefreshDate = new Date();
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_ADVENTURE, 0);
			}
			if (jsonData.bInventory) {
				this.inventory = jsonData.inventory;
				// Runs after the new inventory is stored, since autoEquipHero reads it.
				autoEquipHero();
				this.inventoryRefreshDate = new Date();
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_INVENTORY, 0);
			}
			if (jsonData.bCef) {
				// Extract hero info.
				if (jsonData.heroState.length() > 0) {
					this.inventory.hero.experience = jsonData.experience;
					this.inventory.hero.health = jsonData.health;
					this.inventory.hero.heroState = jsonData.heroState;
					this.inventory.hero.heroStatus = jsonData.heroStatus;
				}
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_INVENTORY, 0);
				// Extract culture points.
				if (jsonData.culture.length >= 4 && jsonData.culture[3] > 0) {
					for (int i = 0; i < 4; i++) {
						this.culture[i] = jsonData.culture[i];
					}
				}
				// reportChecked keeps the previous levelup flag, so the inventory date is reset to
				// time 0 only when levelup turns on.
				if (!accountInfo.reportChecked && jsonData.levelup) {
					this.inventoryRefreshDate = new Date(0);
				}
				// marked keeps the previous canExtendBeginner flag, so the extend command is
				// queued once when the flag turns on, not on every response while it stays on.
				if (!accountInfo.marked && jsonData.canExtendBeginner && autoExtendBeginnerProtection) {
					accountInfo.commandQueue.enqueue(new RefreshTask(accountInfo, AppManager.getInstance().texts.get("extendBeginnerProtection"), "", "", AppContext.getContext().getString(R.string.extend_beginner)));
				}

				accountInfo.reportChecked = jsonData.levelup;
				accountInfo.marked = jsonData.canExtendBeginner;
			}

			if (jsonData.bSpieler) {
				// Extract rank & population
				this.rank = jsonData.spieler.rank;
				this.aid = jsonData.spieler.aid;
				this.population = jsonData.spieler.population;
				int mainVillage = jsonData.spieler.mainVillage;

				this.accountRefreshDate = new Date();
				// mapId comes from the idMap of the last adventure response. A village with no
				// matching entry keeps its previous mapId, and it is capital only when that mapId
				// equals mainVillage.
				for (int i = 0; i < this.villages.size(); i++) {
					VillageData villageData = this.villages.get(i);
					for (IdMap idMap : this.idMap) {
						if (idMap.villageId == villageData.getVillageId()) {
							villageData.mapId = idMap.mapId;
							break;
						}
					}
					villageData.isCapital = villageData.mapId == mainVillage;
				}
				// Coordinates and population are copied from the player's village list by map id;
				// a null list leaves them unchanged.
				for (int i = 0; i < this.villages.size(); i++) {
					VillageData villageData = this.villages.get(i);
					for (int j = 0; jsonData.spieler.villages != null && j < jsonData.spieler.villages.length; j++) {
						if (villageData.mapId == jsonData.spieler.villages[j].mapId) {
                            villageData.x = jsonData.spieler.villages[j].coordinateX;
                            villageData.y = jsonData.spieler.villages[j].coordinateY;
							villageData.population = jsonData.spieler.villages[j].population;
						}
					}
				}
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_PROFILE, 0);
			}
			// This and the later sections write into activeVillageData, so a village must already
			// have been made active by the account info or by curV.
			if (jsonData.bDorf1) {
				this.activeVillageData.mapType = jsonData.dorf1.mapType;
				// Extract village map.
				int maxLevel = 0;
				// Sites 0..17 are resource fields. Their gid comes from the layout row for
				// mapType, which is 1-based, so mapType 3 uses row 2.
				for (int i = 0; i < 18; i++) {
					this.activeVillageData.siteInfo[i].setEnable(true);
					this.activeVillageData.siteInfo[i].setGid(ItemTables.fieldLayouts[this.activeVillageData.mapType - 1][i]);
					this.activeVillageData.siteInfo[i].setLevel(jsonData.dorf1.village_map[i]);
					this.activeVillageData.siteInfo[i].setUpgradeLevel(jsonData.dorf1.village_map[i]);
					if (maxLevel < jsonData.dorf1.village_map[i]) {
						maxLevel = jsonData.dorf1.village_map[i];
					}
				}
				// A resource field above level 10 makes this village the capital; for example, a
				// field at level 12 clears the flag on the previous capital and sets it here.
				if (maxLevel > 10) {
					if (this.getCapitalVillage() != null) {
						this.getCapitalVillage().isCapital = false;
					}
					this.activeVillageData.isCapital = true;
				}
				// The new contract is stored first, then the command flags, build dates and site
				// state are refreshed.
				this.activeVillageData.custBuildCmdHandler.setBuildingContract(jsonData.dorf1.building_contract);
				this.activeVillageData.custBuildCmdHandler.dorf1RefreshDate = new Date();
				this.activeVillageData.custBuildCmdHandler.refreshCommandFlags(-1);
				this.activeVillageData.custBuildCmdHandler.updateBuildDates();
				this.activeVillageData.custBuildCmdHandler.rebuildSiteState(Integer.MAX_VALUE);
				this.activeVillageData.applyMovements(jsonData.dorf1.movements);

				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_DORF1, this.activeVillageData.getVillageId());
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_ATTACK_ALERT, this.activeVillageData.getVillageId());
				// Runs after the sites are filled, because the new-village test reads them.
				applyNewVillageSettings(this.activeVillageData);
			}
			if (jsonData.bDorf2) {
				// Sites 18..39 are first cleared to disabled with gid 104, so buildings missing
				// from this response do not keep old values.
				for (int i = 18; i < 40; i++) {
					this.activeVillageData.siteInfo[i].setEnable(false);
					this.activeVillageData.siteInfo[i].setGid(104);
					this.activeVillageData.siteInfo[i].setUpgradeGid(104);
				}

				// Each building's bid is 1-based: bid 19 fills siteInfo[18].
				for (int i = 0; i < jsonData.dorf2.village_map.length; i++) {
					this.activeVillageData.siteInfo[jsonData.dorf2.village_map[i].getBid() - 1].setEnable(true);
					this.activeVillageData.siteInfo[jsonData.dorf2.village_map[i].getBid() - 1].setGid(jsonData.dorf2.village_map[i].getGid());
					this.activeVillageData.siteInfo[jsonData.dorf2.village_map[i].getBid() - 1].setUpgradeGid(jsonData.dorf2.village_map[i].getGid());
					this.activeVillageData.siteInfo[jsonData.dorf2.village_map[i].getBid() - 1].setLevel(jsonData.dorf2.village_map[i].getLevel());
					this.activeVillageData.siteInfo[jsonData.dorf2.village_map[i].getBid() - 1].setUpgradeLevel(jsonData.dorf2.village_map[i].getLevel());
				}

				if (this.activeVillageData.siteInfo[38].getGid() == 0) {
					// rally point
					this.activeVillageData.siteInfo[38].setGid(16);
				}
				// An empty last site takes the sprite index of the account's tribe.
				if (this.activeVillageData.siteInfo[39].getGid() == 0) {
                    this.activeVillageData.siteInfo[39].setGid(TribeUtils.tribeSpriteIndex(this.tribe));
                }

				// Merchant counts are taken from the level of the gid 17 site only while the total
				// is still 0, so later merchant data is not overwritten.
				if (this.activeVillageData.getSiteByGid(17) != null && this.activeVillageData.custMarketCmdHandler.merchant.total == 0 && this.activeVillageData.getSiteByGid(17).getLevel() > 0) {
					// set market merchants
					this.activeVillageData.custMarketCmdHandler.merchant.total = this.activeVillageData.getSiteByGid(17).getLevel();
					this.activeVillageData.custMarketCmdHandler.merchant.free = this.activeVillageData.getSiteByGid(17).getLevel();
				}
				this.activeVillageData.custBuildCmdHandler.setBuildingContract(jsonData.dorf2.building_contract);
				this.activeVillageData.custBuildCmdHandler.dorf2RefreshDate = new Date();
				this.activeVillageData.custBuildCmdHandler.refreshCommandFlags(-1);
				this.activeVillageData.custBuildCmdHandler.updateBuildDates();
				this.activeVillageData.custBuildCmdHandler.rebuildSiteState(Integer.MAX_VALUE);

				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_DORF2, this.activeVillageData.getVillageId());
				applyNewVillageSettings(this.activeVillageData);
			}
			if (jsonData.bDemolish) {
				this.activeVillageData.demolish = jsonData.demolish;
				if (jsonData.demolish.endTime != null) {
					this.activeVillageData.custBuildCmdHandler.demolishEndDate = jsonData.demolish.endTime;
				}
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_BUILD_CMD_LIST, this.activeVillageData.getVillageId());
			}
			if (jsonData.bMerchant) {
				this.activeVillageData.custMarketCmdHandler.merchant = jsonData.merchants;
				this.activeVillageData.custMarketCmdHandler.marketRefreshDate = new Date();
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_MERCHANT_INFO, this.activeVillageData.getVillageId());
			}
			if (jsonData.bCarry) {
				this.activeVillageData.custMarketCmdHandler.carry = jsonData.carry;
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_MERCHANT_INFO, this.activeVillageData.getVillageId());
			}
			if (jsonData.bAcademy) {
				this.activeVillageData.custMilitaryCmdHandler.setAcademy(jsonData.academy);
				this.activeVillageData.custMilitaryCmdHandler.academyRefreshDate = new Date();
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRAIN_CMD_LIST, this.activeVillageData.getVillageId());
			}
			if (jsonData.bArmoury) {
				this.activeVillageData.custMilitaryCmdHandler.setArmoury(jsonData.armoury);
				this.activeVillageData.custMilitaryCmdHandler.armouryRefreshDate = new Date();
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRAIN_CMD_LIST, this.activeVillageData.getVillageId());
			}
			if (jsonData.bTrain) {
				this.activeVillageData.custMilitaryCmdHandler.setTrain(jsonData.train);
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TRAIN_CMD_LIST, this.activeVillageData.getVillageId());
			}
			if (jsonData.bCelebration) {
				this.activeVillageData.custCelebrationCmdHandler.setCelebration(jsonData.celebration);
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_CELEBRATION, this.activeVillageData.getVillageId());
			}
			if (jsonData.bFarmList) {
				this.updateFarmList(jsonData.farmlist);
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_FARMLIST, this.activeVillageData.getVillageId());
			}

			if (jsonData.bTroop) {
				this.activeVillageData.custAttackCmdHandler.updateTroops(jsonData.troops);
				this.activeVillageData.custMilitaryCmdHandler.setTroops(jsonData.troops);
				this.activeVillageData.custAttackCmdHandler.rallyRefreshDate = new Date();
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_TROOP, this.activeVillageData.getVillageId());
				// Only a true hasHero moves heroIn; a false one leaves the previous village id.
				if (jsonData.hasHero) {
					this.heroIn = this.activeVillageData.getVillageId();
				}

				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_INVENTORY, 0);
			}
			if (jsonData.bIncomingAttacck) {
				// The list is cleared only for a non-empty first page, so later pages append to it
				// and an empty first page keeps the old entries.
				if (jsonData.in_attack.attacks.length > 0 && jsonData.in_attack.curPage == 1) {
					this.activeVillageData.incomingAttacks.clear();
				}
				XWorldDao dao = new XWorldDao(this.accountInfo.account.server);
				for (int j = 0; j < jsonData.in_attack.attacks.length; j++) {
					// Skip empty entries.
					if (jsonData.in_attack.attacks[j] == null) {
						continue;
					}
					JsonIncomingAttack.JsonAttackInfo attackInfo = jsonData.in_attack.attacks[j];
					// Each attack gets the stored map entry for its source village before it is
					// added.
					attackInfo.applySearchItem(dao.getItemByVillageId(jsonData.in_attack.attacks[j].villageId));
					this.activeVillageData.incomingAttacks.add(attackInfo);
				}
				this.activeVillageData.custUIReadIncomingAttackCmd.curPage = jsonData.in_attack.curPage;
				this.activeVillageData.custUIReadIncomingAttackCmd.hasMore = jsonData.in_attack.hasMore;
				ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_INCOMING_ATTACK, this.activeVillageData.getVillageId());
			}
			return true;
		}
		// Without a token, nothing beyond troop data and the internal fields is applied, and the
		// result depends only on bInternal.
		AppUtils.logMessage(accountInfo, "ajaxToken is null, data is ingored.");
		return jsonData.bInternal;
	}

	/*
	 * Auto equip hero
	 */
	public void autoEquipHero() {
		// Equips only when heroStatus is 100 and auto-equip is on; the checks read the inventory
		// through the controller's account data.
		if (this.accountInfo.getAccountData().inventory.hero.heroStatus != 100) {
			return;
		}
		if (this.bAutoEquip == false) {
			return;
		}
			
		//Support one slot a time.
		HeroItem[] items = new HeroItem[6];
		boolean[] bEquipped = new boolean[] { false, false, false, false, false, false };
		// For each of the first six item keys, items keeps the last inventory item for that slot,
		// and a slot counts as equipped when any of its items has placeId 0.
		for (int i = 0; i < this.accountInfo.getAccountData().inventory.data.length; i++) {
			HeroItem item = this.accountInfo.getAccountData().inventory.data[i];
			for (int j = 0; j < 6; j++) {
				if (ItemTables.itemKeys[j].equals(item.slot)) {
					items[j] = item;
					if (item.placeId == 0) {
						bEquipped[j] = true;
					}
					break;
				}
			}
		}
		// Queues an equip command on the first village's UI handler for the first slot that has an
		// item but nothing equipped; for example, with slots 1 and 3 unequipped and filled, only
		// slot 1 is queued on this call.
		for (int i = 0; i < 6; i++) {
			if (!bEquipped[i]) {
				if (items[i] != null) {
					this.accountInfo.getAccountData().villages.get(0).custUICmdHandler.addCommand(new CustUIEquipItemCmd(accountInfo, items[i], 0), -1);
					break;
				}
			}
		}

	}

	/**
	 * Set when an account refresh finds a village missing, and cleared once the market commands
	 * have been pruned.
	 */
	private boolean isLoseVillage = false;
	/**
	 * Pairs of village id and map id from the latest adventure response; empty until then.
	 */
	private IdMap[] idMap = new IdMap[0];
	public AdventureLocation[] location = new AdventureLocation[0];

	/**
	 * Sets up a village that looks freshly founded, following newVillageSetting; skipped while the
	 * account has only one village.
	 */
	private void applyNewVillageSettings(VillageData villageData) {
		// Nothing to set up if there is only one village.
		if (this.villages.size() == 1) {
			return;
		}
		// Check if it is a new village.
		boolean bNewVillage = true;
		// A new village has every site at upgrade level 0, except gid 15 sites, which are at level
		// 1.
		for (SiteInfo siteInfo : villageData.siteInfo) {
			int level = siteInfo.getGid() == 15 ? 1 : 0;
			bNewVillage = bNewVillage && siteInfo.getUpgradeLevel() == level;
		}
		// A new village also needs a gid 15 site, a non-zero gid at site 0 and gid 16 at site 38;
		// otherwise it is not treated as new.
		if (villageData.getSiteByGid(15) == null || villageData.siteInfo[0].getGid() == 0 || villageData.siteInfo[38].getGid() != 16) {
			bNewVillage = false;
		}
		if (bNewVillage) {
			NewVillageSetting setting = this.newVillageSetting;
			// The build list is imported only into an empty command list.
			if (setting.bCmdList && villageData.custBuildCmdHandler.getCommandCount() == 0) {
				villageData.custBuildCmdHandler.importCommands(setting.buildCmdListName);
			}
			// Adds to the source village a command that sends resources to the new village,
			// balancing toward the 85,85,85,85 upper limit; nothing is added when the source is
			// this village or cannot be found.
			if (setting.bResIn && setting.resInVillageId != villageData.getVillageId()) {
				VillageData srcVillage = this.accountInfo.getAccountData().getVillageById(setting.resInVillageId);
				if(srcVillage != null){
					CustMarketCmd cmd = new CustMarketCmd();
					cmd.merchants = 1;
					cmd.curTimes = 0;
					cmd.limitTimes = 0;
					cmd.bNoCrop = false;
					cmd.bOnlyCrop = false;
					cmd.bFlexible = true;
					cmd.bInterval = false;
					cmd.destUpperLimit = new ResInt(85, 85, 85, 85);
					cmd.destVillageID = villageData.getVillageId();
					cmd.posX = villageData.x;
					cmd.posY = villageData.y;
					cmd.srcLowerLimit = new ResInt(0, 0, 0, 0);
					cmd.srcVillageID = srcVillage.getVillageId();
					cmd.state = 1;
					cmd.strategy = CustMarketCmd.STRATEGY_BALANCE_DEST_RES_UPPER_LIMIT;
					srcVillage.custMarketCmdHandler.addCommand(cmd);
					ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_MARKET_CMD_LIST, srcVillage.getVillageId());
				}
			}
			// Adds to the new village, only if it has no market commands yet, a command that sends
			// resources to the target village while keeping 85 of each at home.
			if (setting.bResOut && setting.resOutVillageId != villageData.getVillageId()) {
				if (this.getVillageById(setting.resOutVillageId) != null && villageData.custMarketCmdHandler.getCommandCount() == 0) {
					CustMarketCmd cmd = new CustMarketCmd();
					cmd.merchants = 1;
					cmd.curTimes = 0;
					cmd.limitTimes = 0;
					cmd.bNoCrop = false;
					cmd.bOnlyCrop = false;
					cmd.bFlexible = true;
					cmd.bInterval = false;
					cmd.destUpperLimit = new ResInt(85, 85, 85, 85);
					cmd.destVillageID = setting.resOutVillageId;
					cmd.posX = this.getVillageById(setting.resOutVillageId).x;
					cmd.posY = this.getVillageById(setting.resOutVillageId).y;
					cmd.srcLowerLimit = new ResInt(85, 85, 85, 85);
					cmd.srcVillageID = villageData.getVillageId();
					cmd.state = 1;
					cmd.strategy = CustMarketCmd.STRATEGY_BALANCE_SRC_RES_LOWER_LIMIT;
					villageData.custMarketCmdHandler.addCommand(cmd);
					ViewUpdateDispatcher.addFlag(UpdateFlag.UPDATE_MARKET_CMD_LIST, villageData.getVillageId());
				}
			}
		}
	}

	/**
	 * Linear search; id 0 and unknown ids return null.
	 */
	public VillageData getVillageById(long villageId) {
		if (villageId == 0) {
			return null;
		}
		for (int i = 0; i < this.villages.size(); i++) {
			VillageData villageData = this.villages.get(i);
			if (villageData.getVillageId() == villageId) {
				return villageData;
			}
		}
		return null;
	}

	/**
	 * Returns the first village flagged as capital, or null when there is none.
	 */
	public VillageData getCapitalVillage() {
		for (int i = 0; i < this.villages.size(); i++) {
			VillageData villageData = this.villages.get(i);
			if (villageData.isCapital) {
				return villageData;
			}
		}
		return null;
	}

	/**
	 * Groups consecutive raid entries by did and hands each group to its village's farm-list
	 * handler; for example, dids 5,5,7 give one call with two entries for village 5, then one call
	 * with one entry for village 7 after the loop.
	 */
	private void updateFarmList(JsonFarmList farmList) {
		ArrayList<JsonFarmList.JsonRaid> raids = new ArrayList<JsonFarmList.JsonRaid>();
		int did = 0;
		boolean bChanged = false;
		for (int i = 0; i < farmList.raidlist.length; i++) {
			if (farmList.raidlist[i].slots != null) {
				for (int j = 0; j < farmList.raidlist[i].slots.length; j++) {
					if (farmList.raidlist[i].slots[j].changed) {
						bChanged = true;
						break;
					}
				}
			}
			// bChanged is not reset, so once a changed slot is found, onIdle runs for that entry
			// and for each later one.
			if (bChanged) {
				accountInfo.onIdle();
			}
			// did starts at 0, so the first entry only sets did; a group whose village is not
			// found is dropped.
			if (did != farmList.raidlist[i].did) {
				if (raids.size() > 0) {
					VillageData village = this.getVillageById(did);
					if (village != null)
						village.custFarmListCmdHandler.updateRaids(raids);
					// raids is reused, so it is cleared after each hand-off.
					raids.clear();
				}
				did = farmList.raidlist[i].did;
			}
			raids.add(farmList.raidlist[i]);
		}
		if (raids.size() > 0) {
			VillageData village = this.getVillageById(did);
			if (village != null)
				village.custFarmListCmdHandler.updateRaids(raids);
		}
	}

}
