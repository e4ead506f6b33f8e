/*
 * Renames a village by queueing a refresh of its dorf1 page that runs the village rename script
 * with the new name, unless the name is unchanged.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

public class CustUIRenameCmd extends CustUICmd {

    private AccountController accountInfo = null;
    String statusText = null;
    private VillageData villageData = null;
    private String newName = null;

    public CustUIRenameCmd(VillageData villageData, String newName) {
        this.accountInfo = villageData.accountInfo;
        this.villageData = villageData;
        // Kept URL-encoded; the log, the equality check and the script all use the encoded form.
        this.newName = AppUtils.urlEncode(newName);
    }

    @Override
    public boolean run(TaskHandler onCommandResult) {

        String log = AppContext.getContext().getResources().getString(R.string.Log_Rename);
        accountInfo.addLog(String.format(log, villageData.name, this.newName));

        // An unchanged name finishes at once through the handler, after the log entry has already
        // been written.
        if (this.newName.equals(villageData.name)) {
            onCommandResult.handleResponse(null, null);
            return true;
        }

        // The page path carries the village query, the script is the account's villageRename text
        // followed by villageRename('name'), and the same log text is passed as the task's last
        // argument.
        RefreshTask task = new RefreshTask(accountInfo, String.format(Locale.ENGLISH,
                "/dorf1.php%s",
                accountInfo.buildVillageQuery(villageData, true)),
                AppManager.getInstance().texts.get("villageRename") + String
                        .format(Locale.ENGLISH, "villageRename('%s')", this.newName),
                "", String.format(log, villageData.name, this.newName));
        this.accountInfo.commandQueue.enqueue(task);
        task.setListener(onCommandResult);
        return true;
    }
}
