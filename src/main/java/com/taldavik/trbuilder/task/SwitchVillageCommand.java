package com.taldavik.trbuilder.task;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;

import java.util.Locale;

public class SwitchVillageCommand extends BaseTask {

    public SwitchVillageCommand(AccountController ctx, int villageId, String text) {
        super(ctx, "", "", "", text);
        // The switch script and log line are added only when villageId differs from the active
        // village's id. Otherwise only the DailyQuest page runs.
        if (ctx.getAccountData().activeVillageData.getVillageId() != villageId) {
            setFirstUrl(AppManager.getInstance().texts.get("switchVillage") + String.format(Locale.ENGLISH, "switchVillage(%d);", villageId));
            ctx.addLog(String.format(AppContext.getContext().getResources().getString(R.string.Switch_Village), ctx.getAccountData().getVillageById(villageId).name));
        }
        setPageUrl(AppManager.getInstance().texts.get("DailyQuest"));
    }

    @Override
    public void onPageLoaded(String url, String response) {
        super.onPageLoaded(url, response);
    }

}
