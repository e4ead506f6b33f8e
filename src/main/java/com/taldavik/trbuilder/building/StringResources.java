/*
 * Loads localized labels and label arrays from the given Context's Android resources in a single
 * constructor pass and keeps them in fields that other code reads directly. The non-final fields
 * are declared null and are assigned only in the constructor. The four final fields must be
 * assigned there exactly once. Three helpers then turn account data and building ids into display
 * text from these loaded strings: a yes or no label for the hero hidden flag, a culture fraction
 * string, and a building name lookup. The strings reflect the Context configuration at
 * construction time, so a later locale change needs a new instance.
 */
package com.taldavik.trbuilder.building;

import android.content.Context;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.AccountData;

import java.util.Locale;

public class StringResources {

    public String clearLabel = null;

    public String[] logs = null;

    public String[] tribes = null;

    private String[] heroStates = null;
    public String[] loginPrompts = null;

    private String[] buildingNames = null;
    public String[] marketCmdReasons = null;

    public String[] troops = null;
    public String[] troopResearch = null;
    public String[] troopResearchStates = null;
    public String[] troopUpgrade = null;
    public String[] troopUpgradeStates = null;
    public String[] troopTrain = null;
    public String[] troopTrainStates = null;

    public String[] attackAlertValues = null;
    private String yesLabel = null;
    private String noLabel = null;

    public String equipped = null;
    public String site = null;
    public String level = null;
    public String upgrade = null;
    public String build = null;
    public String demolish = null;

    public String basedLevel = null;
    public String basedProduct = null;
    public String basedResLowLevel = null;
    public String basedResHighLevel = null;
    public String allRes = null;
    public String excludeCrop = null;
    public String onlyCrop = null;
    public String autobuildDorf1 = null;
    private String autobuildDorf2 = null;

    public String cancel = null;
    public String confirm = null;
    public String buildNew = null;
    /**
     * Final with no initializer, so the constructor must assign it exactly once; the same holds
     * for delete, moveUp and moveDown below.
     */
    public final String targetLevel;

    public final String delete;
    public final String moveUp;
    public final String moveDown;
    public String customTransferPrompt2 = null;
    public String transferTo = null;
    public String marketTime = null;
    public String pause = null;
    public String start = null;
    public String continueLabel = null;
    public String destUpperLimit = null;
    public String srcLowerLimit = null;

    public String raidlistConfig = null;
    public String attackSomeLosses = null;
    public String attackAllLosses = null;
    public String edit = null;

    public String tribe = null;
    public String alliance = null;
    public String village = null;
    public String player = null;
    public String population = null;
    public String none = null;
    public String bonus = null;
    public String next = null;

    /**
     * Each field gets one getString or getStringArray call on the Context's Resources; a missing
     * resource id makes that call throw NotFoundException, so construction fails rather than
     * leaving a field null.
     */
    public StringResources(Context ctx) {
        // Arrays keep resource order, so any code that indexes them by position depends on the
        // order in the resource XML.
        this.logs = ctx.getResources().getStringArray(R.array.logs);
        this.tribes = ctx.getResources().getStringArray(R.array.tribes);
        this.heroStates = ctx.getResources().getStringArray(R.array.hero_state);
        this.loginPrompts = ctx.getResources().getStringArray(R.array.login_prompt);
        this.buildingNames = ctx.getResources().getStringArray(R.array.buildings);
        
        this.marketCmdReasons = ctx.getResources().getStringArray(R.array.MarketCmd_Reason);

        this.troops = ctx.getResources().getStringArray(R.array.troops);
        this.troopResearch = ctx.getResources().getStringArray(R.array.troop_research);
        this.troopResearchStates = ctx.getResources().getStringArray(R.array.troop_research_state);
        this.troopUpgrade = ctx.getResources().getStringArray(R.array.troop_upgrade);
        this.troopUpgradeStates = ctx.getResources().getStringArray(R.array.troop_upgrade_state);
        this.troopTrain = ctx.getResources().getStringArray(R.array.troop_train);
        this.troopTrainStates = ctx.getResources().getStringArray(R.array.troop_train_state);
        // yesLabel and noLabel are private, and inside the class only heroHiddenLabel reads them.
        this.yesLabel = ctx.getResources().getString(R.string.yes);
        this.noLabel = ctx.getResources().getString(R.string.no);
        this.equipped = ctx.getResources().getString(R.string.equipped);
        this.site = ctx.getResources().getString(R.string.site);
        this.level = ctx.getResources().getString(R.string.level);
        this.upgrade = ctx.getResources().getString(R.string.upgrade);
        this.build = ctx.getResources().getString(R.string.build);
        this.demolish = ctx.getResources().getString(R.string.demolish);
        this.basedLevel = ctx.getResources().getString(R.string.based_level);
        this.basedProduct = ctx.getResources().getString(R.string.based_product);
        this.basedResLowLevel = ctx.getResources().getString(R.string.based_res_lowlevel);
        this.basedResHighLevel = ctx.getResources().getString(R.string.based_res_highlevel);
        this.allRes = ctx.getResources().getString(R.string.allres);
        this.excludeCrop = ctx.getResources().getString(R.string.exclude_crop);
        this.onlyCrop = ctx.getResources().getString(R.string.only_crop);
        this.clearLabel = ctx.getResources().getString(R.string.clear);
        this.cancel = ctx.getResources().getString(R.string.cancel);
        this.confirm = ctx.getResources().getString(R.string.confirm);
        this.buildNew = ctx.getResources().getString(R.string.build_new);
        this.targetLevel = ctx.getResources().getString(R.string.target_level);
        this.autobuildDorf1 = ctx.getResources().getString(R.string.autobuild_dorf1);
        this.autobuildDorf2 = ctx.getResources().getString(R.string.autobuild_dorf2);
        this.delete = ctx.getResources().getString(R.string.delete);
        this.moveUp = ctx.getResources().getString(R.string.move_up);
        this.moveDown = ctx.getResources().getString(R.string.move_down);
        this.customTransferPrompt2 = ctx.getResources().getString(R.string.CustomTransferPrompt2);
        this.transferTo = ctx.getResources().getString(R.string.TransferTo);
        this.marketTime = ctx.getResources().getString(R.string.MarketTime);
        this.pause = ctx.getResources().getString(R.string.Pause);
        this.start = ctx.getResources().getString(R.string.start);
        this.continueLabel = ctx.getResources().getString(R.string.Continue);
        this.srcLowerLimit = ctx.getResources().getString(R.string.SrcLowerLimit);
        this.destUpperLimit = ctx.getResources().getString(R.string.DestUpperLimit);
        this.raidlistConfig = ctx.getResources().getString(R.string.raidlist_config);
        this.attackAllLosses = ctx.getResources().getString(R.string.attack_all_losses);
        this.attackSomeLosses = ctx.getResources().getString(R.string.attack_some_losses);
        this.edit = ctx.getResources().getString(R.string.Edit);

        this.tribe = ctx.getResources().getString(R.string.tribe);
        this.alliance = ctx.getResources().getString(R.string.alliance);
        this.village = ctx.getResources().getString(R.string.village);
        this.player = ctx.getResources().getString(R.string.player);
        this.population = ctx.getResources().getString(R.string.population);
        this.none = ctx.getResources().getString(R.string.none);
        this.bonus = ctx.getResources().getString(R.string.Bonus);

        this.next = ctx.getResources().getString(R.string.Next);

        this.attackAlertValues = ctx.getResources().getStringArray(R.array.Attack_Alert_Value);
    }
    
    /**
     * Reads the account data on each call, so the label follows the current hero state: a set
     * isHide flag gives yesLabel, otherwise noLabel.
     */
    public String heroHiddenLabel(AccountController account) {
    	AccountData data = account.getAccountData();
    	if (data.inventory.hero.isHide) {
    		return yesLabel;
    	}
    	return noLabel;
    }
    
    /**
     * Formats culture values as fractions with Locale.ENGLISH, so the digits stay ASCII whatever
     * the device locale.
     */
    public String cultureText(AccountController account) {
    	AccountData data = account.getAccountData();
    	// With no culture data the result is an empty string, not the text "null".
    	if (data.culture == null)
    		return "";
    	// Four or more values give two fractions separated by two spaces, e.g. {120, 500, 30, 60}
    	// becomes "120/500  30/60"; values past index 3 are ignored.
    	if (data.culture.length >= 4) {
    		return String.format(Locale.ENGLISH, "%d/%d  %d/%d",
    				data.culture[0], data.culture[1],
    				data.culture[2], data.culture[3]);
    	} 
    	else if (data.culture.length >= 2) {
    		// Two or three values give one fraction from the first pair, e.g. {120, 500, 7}
    		// becomes "120/500".
    		return String.format(Locale.ENGLISH, "%d/%d",
    				data.culture[0], data.culture[1]);
    	}
    	// An array of length 0 or 1 also yields an empty string.
    	return "";
    }
    
    /**
     * Maps a 1-based building id to its name in the buildings resource array.
     */
    public String buildingName(int id) {
    	// Ids of 0 or below return the none label, so an empty slot can be shown without indexing
    	// the array.
    	if (id < 1)
    		return none;
    	// Id 1 reads buildingNames[0] and id 5 reads buildingNames[4]; callers must keep id at
    	// most buildingNames.length.
    	return buildingNames[id - 1];
    }
    
}
