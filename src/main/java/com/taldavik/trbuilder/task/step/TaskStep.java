/*
 * A handler gets a step's result; STEP_SUCCESS moves VillageTask to the next step, and STEP_FAIL
 * keeps it on the same step.
 */
package com.taldavik.trbuilder.task.step;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;

public abstract class TaskStep {
    public abstract StepResult execute(AccountController account, VillageData villageData, String url, String postData);
    public enum StepResult {
        STEP_SUCCESS,
        STEP_FAIL,
    }
}
