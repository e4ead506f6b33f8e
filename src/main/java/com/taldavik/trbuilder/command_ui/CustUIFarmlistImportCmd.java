/*
 * Imports a set of attack targets into raid lists of a village, creating new lists as needed. The
 * constructor keeps each target coordinate once and drops the village's own tile. run creates the
 * first list, or resumes adding when importTargetIndex is already past zero. A creation answers in
 * onAddNewResult, which picks the highest lid among the village's farm list commands and starts
 * adding targets one at a time, each as its own AddRaidListItemCommand; onAddTargetResult advances
 * importTargetIndex and adds the next. A list holding 100 slots triggers another list with a
 * numbered suffix, and setManualExist ends the chain at the next callback.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.progress.TaskProgressListener;
import com.taldavik.trbuilder.task.read.RaidListTask;
import com.taldavik.trbuilder.task.AddRaidListItemCommand;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Farm list import class.
 *
 */
public class CustUIFarmlistImportCmd extends CustUICmd {

    private VillageData villageData = null;
    private AccountController accountInfo = null;
    private String listName = null;

    /**
     * Must be set before run; each created list is named from it.
     */
    public String baseListName = null;
    private TaskHandler onCommandFinish = null;
    /**
     * Set by setManualExist; the callbacks check it and finish through onCommandFinish instead of
     * queueing more work.
     */
    private boolean bManualExist = false;
    /**
     * lid of the list targets are being added to; chosen again after each list creation.
     */
    private int listId = 0;
    /**
     * Index into attackCmds of the next target to add; advanced only in handleResponse of
     * onAddTargetResult.
     */
    private int importTargetIndex = 0;
    /**
     * Count of extra lists created after a list filled up; used as the name suffix.
     */
    private int listIndex = 0;

    private final ArrayList<CustAttackCmd> attackCmds = new ArrayList<>();

    /**
     * Farm list add task handler.
     *
     */
    private final TaskHandler onAddNewResult = new TaskHandler() {

        @Override
        public void handleResponse(String redirectUrl, String html) {
            if (bManualExist) {
                onCommandFinish.handleResponse("", "");
                return;
            }

            // No farm list exists after the creation request, so the import is abandoned: all
            // queued account commands are cancelled, the village's UI commands are cleared, and
            // onCommandFinish is not called.
            if (villageData.custFarmListCmdHandler.getCommandCount() == 0) {
                ToastUtil.show(R.string.farmlist_prompt1);
                accountInfo.getCommandQueue().cancelAll();

                villageData.custUICmdHandler.clearCommands();
                return;
            }

            // need to get latest farm list id
            listId = 0;
            // The largest lid is taken as the list just created; e.g. lists 4, 9 and 7 give listId
            // 9.
            for (CustFarmListCmd cmd : villageData.custFarmListCmdHandler.getCommands()) {
                if (cmd.raid.lid > listId) {
                    listId = cmd.raid.lid;
                }
            }
            addNextTarget();
        }

        @Override
        public void canExecute() {
        }
    };

    /**
     * Add target task handler.
     *
     */
    private final TaskHandler onAddTargetResult = new TaskHandler() {

        @Override
        public void handleResponse(String redirectUrl, String html) {
            if (bManualExist) {
                onCommandFinish.handleResponse("", "");
                return;
            }
            importTargetIndex++;
            addNextTarget();
        }

        // Retries the same target without advancing importTargetIndex, unless the import was
        // stopped.
        @Override
        public void canExecute() {
            if (bManualExist) {
                onCommandFinish.handleResponse("", "");
            } else {
                addNextTarget();
            }
        }

    };

    public CustUIFarmlistImportCmd(VillageData villageData,
                                   ArrayList<CustAttackCmd> attackCmds) {
        this.villageData = villageData;
        this.accountInfo = villageData.accountInfo;

        // Duplicates are found by comparing coordinates with targets already kept, so the first
        // command for each tile wins.
        for (CustAttackCmd cmd : attackCmds) {

            // Exclude itself
            if (cmd.target_x == villageData.x && cmd.target_y == villageData.y) {
                continue;
            }

            // Check if target already in attack list or not
            boolean found = false;
            for (CustAttackCmd acmd : this.attackCmds) {
                if (cmd.target_x == acmd.target_x && cmd.target_y
                        == acmd.target_y) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.attackCmds.add(cmd);
            }
        }
    }

    @Override
    public boolean run(TaskHandler onCommandFinish) {
        this.onCommandFinish = onCommandFinish;

        // Finish last import task
        if (importTargetIndex > 0) {
            // A resumed run continues with the target at importTargetIndex in the current list
            // instead of creating a new one.
            addNextTarget();
        } else {
            createFarmList();
        }

        // If new list is too long to fit into one farmlist, it will
        // be split into two or more farmlists
        return true;
    }

    /**
     * Create farm list task execution.
     *
     */
    private void createFarmList() {

        // For listIndex 0 the name is baseListName itself; listIndex 3 gives baseListName followed
        // by _03.
        listName = baseListName;
        if (listIndex > 0) {
            listName += String.format(Locale.ENGLISH, "_%02d", listIndex);
        }

        TaskProgressListener task = new TaskProgressListener(new RaidListTask(
                accountInfo, villageData,
                AppUtils.urlEncode(listName)));
        task.setListener(onAddNewResult);
        accountInfo.commandQueue.enqueue(task);
    }

    /**
     * Add target to farmlist task execution.
     *
     */
    private void addNextTarget() {

        CustFarmListCmd farmListCmd = villageData.custFarmListCmdHandler.findByRaidId(listId);

        // No list with that lid ends the import here: the caller is told and the village's import
        // flag cleared, whatever targets remain.
        if (farmListCmd == null) {
            onCommandFinish.handleResponse(null, null);
            villageData.importAttackList = false;

            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FARMLIST, villageData.getVillageId());
            return;

        } else if (farmListCmd.raid.slots != null && farmListCmd.raid.slots.length == 100) {

            // This farm list reaches max length already,
            // try create a new list; with every target added the import finishes below
            if (importTargetIndex < this.attackCmds.size()) {
                // A full list with targets still left starts a new list; its creation response
                // resumes adding at the same importTargetIndex.
                listIndex++;
                createFarmList();
                return;
            }
        }

        // All targets added: report completion, clear the import flag and refresh the farm list
        // view.
        if (importTargetIndex >= attackCmds.size()) {
            onCommandFinish.handleResponse(null, null);
            villageData.importAttackList = false;
            // refresh farmlist panel
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_FARMLIST, villageData.getVillageId());
        } else {
            CustAttackCmd attackCmd = this.attackCmds.get(importTargetIndex);
            String log = AppContext.getContext().getResources().getString(R.string.Log_AddItemToRaidList);
            // The log shows the list's current slot count, 0 when its slots array is null.
            accountInfo.addLog(String.format(log,
                    villageData.name,
                    attackCmd.target_x, attackCmd.target_y, listName, farmListCmd.raid.slots == null ? 0 : farmListCmd.raid.slots.length));

            // The add goes to list listId through the village's raid list building page; the
            // response continues in onAddTargetResult.
            AddRaidListItemCommand task = new AddRaidListItemCommand(accountInfo,
                    String.format(Locale.ENGLISH, "/build.php%stt=99&gid=16",
                            accountInfo.buildVillageQuery(villageData, false)), listId, villageData, attackCmd);

            task.setListener(onAddTargetResult);
            accountInfo.commandQueue.enqueue(task);
        }
    }

    public void setManualExist() {
        bManualExist = true;
    }
}
