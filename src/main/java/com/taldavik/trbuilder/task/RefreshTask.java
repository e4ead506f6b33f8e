/*
 * Passes its URLs and start message to the base task and adds no behaviour of its own. TrainTask
 * queues one with "/dorf2.php" to refresh building data.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;

public class RefreshTask extends BaseTask {

    public RefreshTask(AccountController context, String firstUrl, String pageUrl, String mainUrl, String startMessage) {
        super(context, firstUrl, pageUrl, mainUrl, startMessage);

    }

    @Override
    public void onPageLoaded(String url, String page) {
        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        super.onFinished(url, page);
    }
}
