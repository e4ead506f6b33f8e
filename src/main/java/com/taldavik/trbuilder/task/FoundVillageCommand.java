/*
 * Founds a new village. It runs the found_village_step script, follows the link that script
 * returns, and reads the founding duration from the resulting page. step counts loads. active
 * turns false on any failure, after which later loads go straight to the base class and onFinished
 * leaves the handler state alone. Results are reported through custFoundVillageCmdHandler's state,
 * reason and endTime, and the found-village view is flagged.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustFoundVillageCmdHandler;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FoundVillageCommand extends BaseTask {
    private int step = 0;
    private boolean active = true;
    private VillageData village = null;

    /**
     * Captures digit groups joined by colons just before a closing cell. For example,
     * "1:23:45</td>" captures "1:23:45".
     */
    private Pattern timePattern = Pattern.compile("(\\d+:\\d+:\\d+)</td>");

    public FoundVillageCommand(AccountController ctx, String url, VillageData village, String text) {
        super(ctx, url, null, null, text);

        setPageUrl(AppManager.getInstance().texts.get("click_button") + "clickButtonById('btn_ok');");
        this.village = village;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes and line breaks are escaped, so the added escape
        // characters are not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onPageLoaded(String url, String response) {
        step++;
        // step is incremented before this check, so it keeps counting while inactive.
        if (!active) {
            super.onPageLoaded(url, response);
            return;
        }

        if (step == 1) {
            insertUrl(AppManager.getInstance().texts.get("found_village_step"));
        } else if (step == 2) {
            if (response.startsWith("js:success")) {
                // The text after "js:success" is the link to follow. For example, "js:successX"
                // gives "X".
                String clickUrl = response.substring("js:success".length());
                // The click script is inserted into whichever task nextCommand returns as the
                // queue's head.
                BaseTask cmd = getQueue().nextCommand();
                cmd.insertUrl(AppManager.getInstance().texts.get("clickUrl") + String.format("clickUrl('%s');", escapeJs(clickUrl)));
            } else {
                if (response.startsWith("js:invalid_valley")) {
                    // An invalid valley sets only the state. Any other failure also stores the
                    // response after its first two characters as the reason.
                    village.custFoundVillageCmdHandler.state = CustFoundVillageCmdHandler.STATE_ERROR_INVALID_VALLEY;
                    active = false;
                } else {
                    active = false;
                    village.custFoundVillageCmdHandler.state = CustFoundVillageCmdHandler.STATE_ERROR_CONDITIONS;
                    village.custFoundVillageCmdHandler.reason = response.substring(2);
                }
                stepIndex++; // Ignore step 3. not active
                ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FOUND_VILLAGE, village.getVillageId());
            }
        } else if (step == 3) {
            try {
                Matcher m = timePattern.matcher(response);
                if (m.find()) {
                    String duration = m.group(1);
                    // The parsed duration is treated as seconds. For example, a result of 90 puts
                    // endTime 90,000 ms after now.
                    village.custFoundVillageCmdHandler.endTime.setTime(AppUtils.parseDuration(duration) * 1000L + System.currentTimeMillis());
                } else {
                    active = false;
                }
            } catch (Exception e) {
                active = false;
                e.printStackTrace();
            }
        }
        super.onPageLoaded(url, response);
    }

    @Override
    public void onFinished(String url, String response) {
        if (active) {
            // Only a run that stayed active reaches STATE_FOUNDED.
            village.custFoundVillageCmdHandler.state = CustFoundVillageCmdHandler.STATE_FOUNDED;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FOUND_VILLAGE, village.getVillageId());
        }

        super.onFinished(url, response);
    }
}
