/*
 * Creates a raid list with the given name in a village and then rereads the farm lists. Its steps
 * open the page, run the dialog-opening script, and run the "addRaidList" text followed by
 * addRaidList('name'). The last step runs the farm-list script and applies its response to the
 * account data. The dialog and add steps take their text from AppManager's texts, while the last
 * step uses the account's texts.
 */
package com.taldavik.trbuilder.task.read;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.step.ScriptStep;
import com.taldavik.trbuilder.task.step.TaskStep;
import com.taldavik.trbuilder.task.step.UrlStep;
import com.taldavik.common.AppContext;

import java.util.Locale;

public class RaidListTask extends VillageTask {
    /**
     * Used both in the addRaidList call and in getDescription.
     */
    String raidName;

    public RaidListTask(AccountController account, VillageData villageData, String name) {
        super(account, villageData);
        raidName = name;

        // open create raid list dialog, step 1
        String url = String.format(Locale.ENGLISH, "/build.php%stt=99&gid=16", account.buildVillageQuery(villageData, false));
        steps.add(new UrlStep(url, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // open create raid list dialog, step 2
        steps.add(new ScriptStep(AppManager.getInstance().texts.get("openCreateRaidListDialog"), "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // add new raid list
        String script = String.format(Locale.ENGLISH, "addRaidList('%s')", escapeJs(raidName));
        steps.add(new ScriptStep(AppManager.getInstance().texts.get("addRaidList")+script, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // read farm lists
        script = String.format(Locale.ENGLISH, "parseFarmList(%d);", 0);
        script = account.getTexts().get("farmlist_info") + script;
        steps.add(new ScriptStep(script, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                account.getAccountData().applyResponse(postData);
                return StepResult.STEP_SUCCESS;
            }
        }));
    }

    // escape text for use inside a single-quoted JavaScript string
    private static String escapeJs(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again; a\'b becomes a\\\'b. A null name stays null and String.format then
        // writes it as null.
        if (text == null) return null;
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getDescription() {
        // Formats the message with the village name and then the raid list name.
        return String.format(AppContext.getContext().getResources().getString(R.string.Log_AddNewRaidList), villageData.name, raidName);
    }
}
