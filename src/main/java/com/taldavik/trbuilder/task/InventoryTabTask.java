/*
 * Before handing each loaded page to the base class, inserts the "checkInventoryTab" URL when the
 * account's current tab is null or does not end in "t=1". Otherwise it adds nothing.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;

public class InventoryTabTask extends BaseTask {

    public InventoryTabTask(AccountController context, String firstUrl, String pageUrl, String mainUrl, String startMessage) {
        super(context, firstUrl, pageUrl, mainUrl, startMessage);
    }

    @Override
    public void onPageLoaded(String url, String page) {
        // 当前选项卡未知或不以t=1结尾时，插入切换选项卡的URL
        if (context.getAccountData().curTab == null || !context.getAccountData().curTab.endsWith("t=1")) {
            insertUrl(AppManager.getInstance().texts.get("checkInventoryTab"));
        }

        super.onPageLoaded(url, page);
    }

    @Override
    public void onFinished(String url, String page) {
        super.onFinished(url, page);
    }
}
