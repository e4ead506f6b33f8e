/*
 * Base for village tasks made of an ordered list of steps run one at a time. The listener is given
 * the current step's URL. onResult passes each result to that step's handler and, on success,
 * moves to the next step and reports its URL. Subclasses fill steps in their constructors and may
 * append more while the task runs.
 */
package com.taldavik.trbuilder.task.read;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.step.BaseStep;
import com.taldavik.trbuilder.task.step.TaskStep;

import java.util.ArrayList;

public abstract class VillageTask{
    protected AccountController account;
    protected VillageData villageData;
    private TaskProgressListener listener;
    ArrayList<BaseStep> steps = new ArrayList<>();
    /**
     * Index into steps; once it passes the end, currentStep returns null and further results are
     * ignored.
     */
    private int stepIndex = 0;

    VillageTask(AccountController account, VillageData villageData) {
        this.account = account;
        this.villageData = villageData;
    }

    public AccountController getAccount() {
        return account;
    }

    private BaseStep currentStep() {
        if (stepIndex >= steps.size()) return null;
        return steps.get(stepIndex);
    }

    public void setListener(TaskProgressListener listener) {
        this.listener = listener;
        if (currentStep() != null) listener.insertUrl(currentStep().getUrl());
    }

    public void onResult(String url, String html) {
        if (currentStep() == null) return;
        TaskStep handler = currentStep().getHandler();
        // On STEP_FAIL the index stays put, so the same step handles the next result. Reporting
        // the next URL relies on setListener having been called.
        if (TaskStep.StepResult.STEP_SUCCESS == handler.execute(account, villageData, url, html)) {
            ++stepIndex;
            if (currentStep() != null) listener.insertUrl(currentStep().getUrl());
        }
    }

    public abstract String getDescription();
}
