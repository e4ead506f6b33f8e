/*
 * Lets a VillageTask run through the BaseTask machinery. Registering as the task's listener makes
 * the task call insertUrl with its first step's URL. Each loaded page goes to the task first, then
 * to BaseTask.
 */
package com.taldavik.trbuilder.progress;

import com.taldavik.trbuilder.task.read.VillageTask;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.trbuilder.task.BaseTask;

public class TaskProgressListener extends BaseTask {
    private VillageTask task;

    public TaskProgressListener(VillageTask task) {
        super(task.getAccount(), "", "", "", task.getDescription());
        this.task = task;
        this.task.setListener(this);
        setJsCheck(false);
    }

    @Override
    public void onPageLoaded(String url, String html) {
        task.onResult(url, html);
        // The task has already received the raw result; a JSON-looking one starting with "{" is
        // logged and replaced with an empty string before BaseTask sees it.
        if (html.startsWith("{")) {
            AppUtils.logMessage(null, html);
            html = "";
        }
        super.onPageLoaded(url, html);
    }
}
