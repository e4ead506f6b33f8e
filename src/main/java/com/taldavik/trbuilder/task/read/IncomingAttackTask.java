/*
 * Reads a village's incoming attacks page by page. Fixed steps open the attack page and run a
 * filter script. After that, the info step and the next-page step append each other: the info step
 * applies the response and adds nextPageStep when hasMore is set, and nextPageStep adds the info
 * step back. VillageTask walks steps by index, so these appends extend the running task, which
 * ends once hasMore is false.
 */
package com.taldavik.trbuilder.task.read;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.step.ScriptStep;
import com.taldavik.trbuilder.task.step.TaskStep;
import com.taldavik.trbuilder.task.step.UrlStep;
import com.taldavik.common.AppContext;

import java.util.Locale;

public class IncomingAttackTask extends VillageTask {
    /**
     * The two step fields point at each other through their appends and are both set in the
     * constructor before the task can run.
     */
    private final ScriptStep incomingAttackInfoStep;
    private final ScriptStep nextPageStep;

    public IncomingAttackTask(AccountController account, VillageData villageData) {
        super(account, villageData);

        // open attack
        String url = String.format(Locale.ENGLISH, "/build.php%sgid=16&tt=1", villageData.accountInfo.buildVillageQuery(villageData, false));
        steps.add(new UrlStep(url, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                return StepResult.STEP_SUCCESS;
            }
        }));

        // attack filter
        String script = account.getTexts().get("incoming_attack_filter");
        steps.add(new ScriptStep(script, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                account.getAccountData().applyResponse(postData);
                return StepResult.STEP_SUCCESS;
            }
        }));

        // incoming attack info
        script = account.getTexts().get("incoming_attack_info");
        incomingAttackInfoStep = new ScriptStep(script, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                // The current page number is appended to the log text before the village name is
                // formatted in.
                String text = AppContext.getContext().getResources().getString(R.string.Log_ReadIncomingAttack)+" "+villageData.custUIReadIncomingAttackCmd.curPage;
                villageData.accountInfo.addLog(String.format(text, villageData.name));
                account.getAccountData().applyResponse(postData);

                // hasMore is set by the applyResponse call just above, so that call must run first.
                // Appending here extends the step list while it is running.
                if (villageData.custUIReadIncomingAttackCmd.hasMore) {
                    // nextPageStep is assigned later in the constructor, but this handler only
                    // runs after construction, when the field is set.
                    IncomingAttackTask.this.steps.add(IncomingAttackTask.this.nextPageStep);
                }
                return StepResult.STEP_SUCCESS;
            }
        });

        script = account.getTexts().get("incoming_attack_next_page");
        nextPageStep = new ScriptStep(script, "", new TaskStep() {
            @Override
            public StepResult execute(AccountController account, VillageData villageData, String url, String postData) {
                // After the next-page script, the info step runs again to read the new page. With
                // two pages the order is open, filter, info (page 1, hasMore true), next, info
                // (page 2, hasMore false), end.
                IncomingAttackTask.this.steps.add(IncomingAttackTask.this.incomingAttackInfoStep);
                return StepResult.STEP_SUCCESS;
            }
        });

        steps.add(incomingAttackInfoStep);
    }

    @Override
    public String getDescription() {
        return String.format(AppContext.getContext().getResources().getString(R.string.Log_ReadIncomingAttack), villageData.name);
    }
}
