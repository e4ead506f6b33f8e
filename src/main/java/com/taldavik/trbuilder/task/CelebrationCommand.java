/*
 * Starts a celebration in a village by pressing one of two celebration buttons. The first page
 * load inserts the celebration_info script wrapped in beginLabel and endLabel. The second load
 * applies the response to the account data. If no celebration is running and the chosen slot has a
 * button id, it then sets a clickButtonById script as the page URL. shouldRefresh is cleared
 * whenever nothing gets clicked, and it decides whether onFinished flags the celebration view.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.Locale;

public class CelebrationCommand extends BaseTask {
    private int stepCount = 0;
    /**
     * true selects celebrations[0] and false selects celebrations[1].
     */
    private boolean useFirstCelebration = true;
    private boolean shouldRefresh = true;
    private VillageData villageData = null;

    public CelebrationCommand(AccountController ctx, String url, VillageData data, boolean useFirst, String description) {
        super(ctx, url, null, null, description);
        setMainUrl(beginLabel + AppManager.getInstance().texts.get("celebration_info") + endLabel);
        useFirstCelebration = useFirst;
        villageData = data;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onPageLoaded(String url, String response) {
        // stepCount counts every load. Loads after the second reach only the base class.
        stepCount++;
        if (stepCount == 1) {
            insertUrl(beginLabel + AppManager.getInstance().texts.get("celebration_info") + endLabel);
        } else if (stepCount == 2) {
            context.getAccountData().applyResponse(response);
            // While a celebration is active nothing is clicked and the view is not flagged.
            if (villageData.custCelebrationCmdHandler.isCelebrationActive()) {
                shouldRefresh = false;
            } else {
                if (useFirstCelebration) {
                    if (villageData.custCelebrationCmdHandler.celebration.celebrations[0].btn_id == null)
                        shouldRefresh = false;
                    else {
                        // For example, btn_id "c1" appends "clickButtonById('c1');" to the
                        // click_button script text.
                        setPageUrl(AppManager.getInstance().texts.get("click_button") + String.format(Locale.ENGLISH, "clickButtonById('%s');", escapeJs(villageData.custCelebrationCmdHandler.celebration.celebrations[0].btn_id)));
                    }
                } else {
                    if (villageData.custCelebrationCmdHandler.celebration.celebrations[1].btn_id == null)
                        shouldRefresh = false;
                    else
                        setPageUrl(AppManager.getInstance().texts.get("click_button") + String.format(Locale.ENGLISH, "clickButtonById('%s');", escapeJs(villageData.custCelebrationCmdHandler.celebration.celebrations[1].btn_id)));
                }
            }
        }
        super.onPageLoaded(url, response);
    }

    @Override
    public void onFinished(String url, String response) {
        // onFinished still delegates to the base class when no flag is set.
        if (shouldRefresh)
        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_CELEBRATION, villageData.getVillageId());
        super.onFinished(url, response);
    }
}
