/*
 * Claims one quest reward. When the active village is not the quest's village, the first URL
 * switches to it and the switch is logged with the village name. The page URL then calls getReward
 * with the quest id.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.Quest;

import java.util.Locale;

public class QuestRewardTask extends BaseTask {

    public QuestRewardTask(AccountController context, int questVillageId, Quest quest, String startMessage) {
        // The URLs start empty and are replaced below.
        super(context, "", "", "", startMessage);
        if (context.getAccountData().activeVillageData.getVillageId() != questVillageId) {
            setFirstUrl(AppManager.getInstance().texts.get("switchVillage") + String.format(Locale.ENGLISH, "switchVillage(%d);", questVillageId));
            // getVillageById(questVillageId) must return a village here, or reading its name
            // throws.
            context.addLog(String.format(AppContext.getContext().getResources().getString(R.string.Switch_Village), context.getAccountData().getVillageById(questVillageId).name));
        }

        setPageUrl(AppManager.getInstance().texts.get("getReward") + String.format(Locale.ENGLISH, "getReward('%s');", quest.id));
    }

    @Override
    public void onPageLoaded(String url, String page) {
        super.onPageLoaded(url, page);
    }
}
