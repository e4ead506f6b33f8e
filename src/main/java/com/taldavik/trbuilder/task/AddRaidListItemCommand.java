/*
 * Adds one entry to a farm list. The constructor builds two scripts from the list id and a custom
 * attack command: a parseFarmList call set as the main URL, and an addRaidListItem call with ten
 * troop counts and the target coordinates set as the page URL. Each page result is checked for a
 * "js:" script message, which goes to the account log before the base class handles the page.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.datahandler.VillageData;

import java.util.Locale;

public class AddRaidListItemCommand extends BaseTask {
    private int step = 0;
    private CustAttackCmd attackCmd = null;
    private VillageData village = null;

    public AddRaidListItemCommand(AccountController ctx, String url, int listId, VillageData village, CustAttackCmd aCmd) {
        super(ctx, url, null, null, null);

        // The main URL is the farmlist_info script text followed by the parse call. For example,
        // listId 5 appends "parseFarmList(5);". Locale.ENGLISH keeps the digits ASCII whatever the
        // device locale.
        setMainUrl(AppManager.getInstance().texts.get("farmlist_info") + String.format(Locale.ENGLISH, "parseFarmList(%d);", listId));

        this.attackCmd = aCmd;
        this.village = village;

        // with "tt=99" in the status, the steps of type 1 are dropped
        if (ctx.statusText.contains("tt=99")) {
            removeStepsOfType(1);
        }

        // addRaidListItem(uid, "10,12,0,0,0,0,0,0,0,0,0","73,-35")
        String args = String.format(Locale.ENGLISH, "addRaidListItem(%d, '%d,%d,%d,%d,%d,%d,%d,%d,%d,%d','%d,%d')",
                listId, aCmd.troops_max[0], aCmd.troops_max[1], aCmd.troops_max[2], aCmd.troops_max[3], aCmd.troops_max[4], aCmd.troops_max[5],
                aCmd.troops_max[6], aCmd.troops_max[7], aCmd.troops_max[8], aCmd.troops_max[9],
                aCmd.target_x, aCmd.target_y);
        // troops_max must hold at least ten entries, because indices 0 to 9 are read and a shorter
        // array throws ArrayIndexOutOfBoundsException. For example, listId 7, troops 10 and 12
        // with the rest zero, and target 73,-35 give "addRaidListItem(7,
        // '10,12,0,0,0,0,0,0,0,0','73,-35')".
        setPageUrl(AppManager.getInstance().texts.get("addRaidListItem") + args);
    }

    @Override
    public void onPageLoaded(String url, String response) {
        // Responses starting with "js:" are script messages. no_troop logs a prompt, and anything
        // else is logged without the "js:" prefix.
        if (response.startsWith("js:")) {
            if ("js:no_troop".equals(response)) {
                context.addLog(AppContext.getContext().getString(R.string.RaidList_AddItem_Prompt));
            } else {
                context.addLog(response.substring(3));
            }
        }
        // The base handling runs for every response, including "js:" messages that were already
        // logged.
        super.onPageLoaded(url, response);
    }

    @Override
    public void onFinished(String url, String response) {
        super.onFinished(url, response);
    }
}
