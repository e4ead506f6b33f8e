/*
 * Two-step village task. It loads the village's farm-list page, then runs the "farmlist_info" text
 * followed by parseFarmList(0). The script's response is applied to the account data.
 */
package com.taldavik.trbuilder.task.read;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.step.ScriptStep;
import com.taldavik.trbuilder.task.step.TaskStep;
import com.taldavik.trbuilder.task.step.UrlStep;

import java.util.Locale;

public class FarmListTask extends VillageTask {

    public FarmListTask(AccountController account, VillageData villageData) {
        super(account, villageData);

        // open farm list page
        String url = String.format(Locale.ENGLISH, "/build.php%sid=39&tt=99&gid=16", account.buildVillageQuery(villageData, false));
        // This handler always succeeds, so any loaded page moves the task on to the script step.
        steps.add(new UrlStep(url, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // script
        String script = String.format(Locale.ENGLISH, "parseFarmList(%d);", 0);
        // The parseFarmList call is appended after the "farmlist_info" text, so that text runs
        // first in the same script.
        script = account.getTexts().get("farmlist_info") + script;
        steps.add(new ScriptStep(script, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                // postData here is the result VillageTask.onResult received for this step.
                account.getAccountData().applyResponse(postData);
                return StepResult.STEP_SUCCESS;
            }
        }));
    }

    @Override
    public String getDescription() {
        // Uses logs[24] as a format string with the village name.
        return String.format(account.getStrings().logs[24], villageData.name);

    }
}
