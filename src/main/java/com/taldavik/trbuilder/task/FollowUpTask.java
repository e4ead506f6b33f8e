package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;

public class FollowUpTask extends BaseTask {

    public FollowUpTask(AccountController context, String firstUrl, String pageUrl, String mainUrl, String startMessage) {
        super(context, firstUrl, pageUrl, mainUrl, startMessage);
    }

    @Override
    public void onPageLoaded(String url, String page) {
        // A page result that comes before this task has loaded anything (the rest of the
        // previous task's reply) is not its answer.
        if (startDate.getTime() == 0)
            return;
        // Finishing runs on the first loaded page. The base handler then receives empty strings
        // instead of the real response.
        onFinished(url, page);
        // 结束处理后以空响应继续
        super.onPageLoaded("", "");
    }

    @Override
    public void onFinished(String url, String page) {
        super.onFinished(url, page);
    }
}
