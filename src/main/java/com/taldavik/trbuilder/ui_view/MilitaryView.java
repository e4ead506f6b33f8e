/*
 * Shows one row per military command of the chosen village, plus that village's military resource
 * limits. Each row has research, armoury upgrade and training-slot controls, resource and combat
 * figures, and a helmet picker. setVillage stores the village, has its command handler rebuild the
 * commands and reloads the row adapter; onUpdate does the same when dispatcher flags for this
 * village arrive. Row clicks either open a dialog or clear a queued flag on the command, then post
 * UPDATE_TRAIN_CMD_LIST so a later onUpdate re-reads the list. The view and its row adapter share
 * villageData, so rows appear only after setVillage.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.common.AppContext;
import com.taldavik.spinner.NiceSpinner;
import com.taldavik.spinner.SpinnerAdapterBase;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.MilitaryActivity;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.command_ui.CustMilitaryCmd;
import com.taldavik.trbuilder.command_ui.TrainInfo;
import com.taldavik.trbuilder.data.HeroItem;
import com.taldavik.trbuilder.data.JsonTroopData;
import com.taldavik.trbuilder.data.JsonUnderResearch;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.dialog.MilitaryResourceLimitDialog;
import com.taldavik.trbuilder.dialog.TroopTrainDialog;
import com.taldavik.trbuilder.dialog.UpgradeLevelDialog;
import com.taldavik.trbuilder.extension.MaxListView;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.TribeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class MilitaryView extends BaseView {
    /**
     * Kept so the row click handlers can open dialogs with the activity as their context.
     */
    private MilitaryActivity activity;
    /**
     * Created once in the constructor and fed again from villageData on each notifyDataSetChanged.
     */
    private final TroopListAdapter troopAdapter;
    /**
     * Stays null until setVillage; the click handlers, forceRefresh and onUpdate check for null,
     * so they do nothing useful before a village is set.
     */
    private VillageData villageData = null;

    public MilitaryView(MilitaryActivity activity) {
        super(activity);
        this.activity = activity;

        // The inflated layout fills this view, and the findViewById calls below search inside it.
        addView(inflate(activity, R.layout.view_military, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        MaxListView commands = findViewById(R.id.MaxListView_Command);
        // villageData is still null at this point, so the adapter starts with an empty list.
        troopAdapter = new TroopListAdapter();
        commands.setAdapter(troopAdapter);
        findViewById(R.id.RelativeLayout_MilitaryResLimit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit dialog opens only once a village is set and the activity reports no
                // pending refresh; otherwise a toast shows the init prompt.
                if (!activity.needsRefresh() && villageData != null)
                    new MilitaryResourceLimitDialog(activity, villageData, R.string.Military_res_limit).show();
                else
                    ToastUtil.show(R.string.InitPrompt);
            }
        });
        findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only resets refresh dates; it does not reload the rows itself.
                forceRefresh();
            }
        });
    }

    /**
     * Sets each training building's refresh time, plus the academy, armoury and rally dates, to
     * 100 ms after the epoch, which is far in the past. This marks them as due without running any
     * refresh here. It does nothing before a village is set.
     */
    public void forceRefresh() {
        if (villageData != null) {
            // Each training building is looked up by its gid in the handler's building manager,
            // and the same reset is applied to it.
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(19).refreshTime.setTime(100);
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(20).refreshTime.setTime(100);
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(29).refreshTime.setTime(100);
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(30).refreshTime.setTime(100);
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(21).refreshTime.setTime(100);
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(25).refreshTime.setTime(100);
            villageData.custMilitaryCmdHandler.trainBuildingMgr.findBuilding(26).refreshTime.setTime(100);
            // The handler-level dates for the academy and armoury, and the attack handler's rally
            // date, get the same reset.
            villageData.custMilitaryCmdHandler.academyRefreshDate.setTime(100);
            villageData.custMilitaryCmdHandler.armouryRefreshDate.setTime(100);
            villageData.custAttackCmdHandler.rallyRefreshDate.setTime(100);
        }
    }

    /**
     * Precondition: v must be non-null, since it is dereferenced at once.
     */
    public void setVillage(VillageData v) {
        villageData = v;
        // The handler rebuilds its commands before the adapter copies them, so the rows reflect
        // the new village straight away.
        villageData.custMilitaryCmdHandler.refreshCommands();
        troopAdapter.notifyDataSetChanged();
        showResLimits();
    }

    /**
     * Writes the four parts of the village's military resource limit (l1 to l4) into the wood,
     * clay, iron and crop fields, in that order.
     */
    private void showResLimits() {
        setLimitText(R.id.TextView_MilitaryLimit_Wood, villageData.resLimit.militaryLimit.l1);
        setLimitText(R.id.TextView_MilitaryLimit_Clay, villageData.resLimit.militaryLimit.l2);
        setLimitText(R.id.TextView_MilitaryLimit_Iron, villageData.resLimit.militaryLimit.l3);
        setLimitText(R.id.TextView_MilitaryLimit_Crop, villageData.resLimit.militaryLimit.l4);
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
     */
    private void setLimitText(int id, int value) {
        ((TextView) findViewById(id)).setText(String.format(Locale.ENGLISH, "%d", value));
    }

    /**
     * Reacts only to flags tagged with the current village's id; flags for other villages are
     * ignored.
     */
    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        // Before setVillage there is nothing to refresh.
        if (villageData == null) return;

        // A change to the second village page, to the train command list or to resources each
        // rebuilds the commands and redraws every row. Resource changes can alter the shortfall
        // texts shown in the rows.
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_DORF2, villageData.getVillageId())
                || ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId())
                || ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_RESOURCE, villageData.getVillageId())) {
            villageData.custMilitaryCmdHandler.refreshCommands();
            troopAdapter.notifyDataSetChanged();
        }

        // Limit changes only rewrite the four limit fields, without rebuilding any rows.
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_MILITARY_RES_LIMIT, villageData.getVillageId())) {
            showResLimits();
        }
    }

    /**
     * Binds each CustMilitaryCmd to an item_troop row, and wires the row's research, upgrade and
     * training sections so that clicks change the command or open a dialog.
     */
    @SuppressWarnings("EmptyMethod")
    public class TroopListAdapter extends BaseAdapter {

        /**
         * Holds a snapshot of the handler's commands, so positions stay stable between reloads
         * done in notifyDataSetChanged.
         */
        final ArrayList<CustMilitaryCmd> commands = new ArrayList<>();

        /**
         * Only copies the commands when a village is already set; in MilitaryView's constructor it
         * is not, so the list begins empty.
         */
        TroopListAdapter() {
            // construct list from commands
            if (villageData != null) {
                commands.clear();
                commands.addAll(villageData.custMilitaryCmdHandler.getCommands());
            }
        }

        @Override
        public int getCount() {
            return commands.size();
        }

        @Override
        public Object getItem(int position) {
            return commands.get(position);
        }

        /**
         * Recycled rows are re-bound fully, so every visibility and text is set again on each pass
         * rather than assumed from before.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.item_troop, parent, false);
            }
            // The title shows the tribe's troop name followed by the count, for example a troop
            // with curNumber 12 reads "<name> (12)".
            final CustMilitaryCmd cmd = commands.get(position);
            ((TextView) convertView.findViewById(R.id.TextView_Title)).setText(String.format(Locale.ENGLISH, "%s (%d)", TribeUtils.tribeTroopNameFromGlobal(account.getAccountData().tribe, cmd.troopId), cmd.curNumber));

            // bind research
            bindResearch(convertView, cmd);

            // bind upgrade
            bindUpgrade(convertView, cmd);

            // bind buildings
            bindBuildings(convertView, cmd);

            // bind resources
            LinearLayout resourceLayout = convertView.findViewById(R.id.LinearLayout_Resource);
            LinearLayout troopinfoLayout = convertView.findViewById(R.id.LinearLayout_troopinfo);
            // Both sections are hidden when slot 0 has no training cost and the account has no
            // troop data at all.
            if (cmd.trainInfo[0].trainRes == null && account.getAccountData().troopData.length == 0) {
                resourceLayout.setVisibility(View.GONE);
                troopinfoLayout.setVisibility(View.GONE);
            } else {
                // Slot 0's training cost takes priority; otherwise the cost comes from the troop
                // data entry at troopId - 1, because troopId counts from 1.
                ResInt resources = null;
                if (cmd.trainInfo[0].trainRes != null) {
                    resources = cmd.trainInfo[0].trainRes;
                } else if (account.getAccountData().troopData[cmd.troopId - 1] != null) {
                    resources = account.getAccountData().troopData[cmd.troopId - 1].res;
                }
                if (resources != null) {
                    resourceLayout.setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.TextView_Wood)).setText(String.format(Locale.ENGLISH, "%d", resources.l1));
                    ((TextView) convertView.findViewById(R.id.TextView_Clay)).setText(String.format(Locale.ENGLISH, "%d", resources.l2));
                    ((TextView) convertView.findViewById(R.id.TextView_Iron)).setText(String.format(Locale.ENGLISH, "%d", resources.l3));
                    ((TextView) convertView.findViewById(R.id.TextView_Crop)).setText(String.format(Locale.ENGLISH, "%d", resources.l4));
                    // Combat figures need troop data, so an empty troop data array hides them even
                    // when costs are shown.
                    if (account.getAccountData().troopData.length == 0) {
                        troopinfoLayout.setVisibility(View.GONE);
                    } else {
                        JsonTroopData troopData = account.getAccountData().troopData[cmd.troopId - 1];
                        if (troopData != null) {
                            troopinfoLayout.setVisibility(View.VISIBLE);
                            ((TextView) convertView.findViewById(R.id.TextView_attack)).setText(String.format(Locale.ENGLISH, "%d", troopData.att_all));
                            ((TextView) convertView.findViewById(R.id.TextView_def_i)).setText(String.format(Locale.ENGLISH, "%d", troopData.def_infantry));
                            ((TextView) convertView.findViewById(R.id.TextView_def_c)).setText(String.format(Locale.ENGLISH, "%d", troopData.def_cavalry));
                            ((TextView) convertView.findViewById(R.id.TextView_upkeep)).setText(String.format(Locale.ENGLISH, "%d", troopData.upkeep));
                        }
                    }
                } else {
                    resourceLayout.setVisibility(View.GONE);
                    troopinfoLayout.setVisibility(View.GONE);
                }
            }
            // bind helmets
            NiceSpinner helmets = convertView.findViewById(R.id.spinner_helmets);
            // A new helmet adapter is built for every row bind, so the choices reflect the account
            // inventory at that moment.
            final HelmetAdapter helmetsAdapter = new HelmetAdapter();
            helmets.setAdapter(helmetsAdapter);
            // The selection is set before the listener is attached, so restoring the stored helmet
            // does not pass through this row's handler. An unknown id falls back to position 0,
            // the "no helmet" entry.
            helmets.setSelection(helmetsAdapter.positionOfId(cmd.getHelmetId()));
            helmets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The id here is HelmetAdapter.getItemId, which is the helmet's own id, so
                    // choosing "no helmet" stores 0.
                    cmd.setHelmetId((int) id);
                }
            });
            return convertView;
        }

        /**
         * Formats the training slots
         * @param convertView The item view
         * @param cmd The military command
         */
        private void bindBuildings(View convertView, final CustMilitaryCmd cmd) {
            // Every row has two slot views; the second is used only when the troop has a second
            // training building.
            TextView building01 = convertView.findViewById(R.id.TextView_Building01);
            TextView building02 = convertView.findViewById(R.id.TextView_Building02);
            TextView building01State = convertView.findViewById(R.id.TextView_Building01State);
            TextView building02State = convertView.findViewById(R.id.TextView_Building02State);
            TextView building01Train = convertView.findViewById(R.id.TextView_Build01_Train);
            TextView building02Train = convertView.findViewById(R.id.TextView_Build02_Train);
            LinearLayout building01Layout = convertView.findViewById(R.id.LinearLayout_Building01);
            LinearLayout building02Layout = convertView.findViewById(R.id.LinearLayout_Building02);
            LinearLayout build2Layout = convertView.findViewById(R.id.LinearLayout_Build02);
            ImageView triangle1 = convertView.findViewById(R.id.ImageView_Train_Triangle1);
            ImageView triangle2 = convertView.findViewById(R.id.ImageView_Train_Triangle2);

            // building 0
            bindTrainSlot(cmd, 0, building01, building01State, building01Train, building01Layout, triangle1);

            // building 1 if exists
            if (ItemTables.buildingPairs[cmd.troopId - 1][1] != 0) {
                // A non-zero gid in the second column of buildingPairs for this troop means a
                // second training building exists.
                bindTrainSlot(cmd, 1, building02, building02State, building02Train, building02Layout, triangle2);
                build2Layout.setVisibility(View.VISIBLE);
            } else {
                build2Layout.setVisibility(View.GONE);
                building02Train.setVisibility(View.GONE);
            }
        }

        /**
         * Binds a training slot
         *
         * @param cmd            The military command
         * @param slot           The slot
         * @param building       The name of the building
         * @param buildingstate  The state of the building
         * @param buildingtrain  The training details
         * @param layout         The layout
         * @param triangleImage  The triangle image
         */
        private void bindTrainSlot(final CustMilitaryCmd cmd, final int slot,
                                   final TextView building, final TextView buildingstate,
                                   final TextView buildingtrain, final LinearLayout layout,
                                   final ImageView triangleImage) {
            // state indexes the strings in troopTrainStates. States 0 and 1 are trainable, 2 is
            // blocked, and any other value leaves the slot's colours and texts as they were.
            final int state = cmd.trainInfo[slot].trainState;
            boolean willTrain = cmd.trainInfo[slot].willTrain;
            // Same pair table as bindBuildings: the row is troopId - 1 and the column is the slot.
            final int gid = ItemTables.buildingPairs[cmd.troopId - 1][slot];
            String buildingName = account.getStrings().buildingName(gid);
            // A queued slot always uses the fourth state label (index 3), whatever its trainState
            // is.
            if (willTrain)
                building.setText(String.format(account.getStrings().troopTrainStates[3], buildingName));
            else
                building.setText(String.format(account.getStrings().troopTrainStates[state], buildingName));
            // Trainable slot: its label is black and it shows a triangle; the detail line appears
            // only when training is queued.
            if (state == 1 || state == 0) {
                buildingstate.setText("");
                if (willTrain) {
                    TrainInfo info = cmd.trainInfo[slot];
                    buildingtrain.setText(String.format(account.getStrings().troopTrain[0], info.total, info.onceNumber, info.interval, AccountController.dateFormat.format(info.finishTime), info.trained).replace("/0 ", "/* "));
                    // The amount available is the storage minus the military limit. For example,
                    // 1000 wood stored with a limit of 300 leaves 700 that training may spend.
                    ResInt neededResources = cmd.trainInfo[slot].totalCost(villageData.resInfo.storage.subtract(villageData.getMilitaryResourceLimit()));
                    // The normal summary is replaced in one of two cases. If any cost part exceeds
                    // what is available, the needed amounts are shown. Otherwise, if the building
                    // is missing or below needLevel, the level message (index 4) is shown.
                    if (neededResources.anyGreater(villageData.resInfo.storage.subtract(villageData.getMilitaryResourceLimit()))) {
                        buildingtrain.setText(String.format(account.getStrings().troopTrain[1], info.total, info.onceNumber, info.interval, neededResources.toString(), info.trained).replace("/0 ", "/* "));
                    } else if (villageData.getSiteByGid(gid) == null || cmd.trainInfo[slot].needLevel > villageData.getSiteByGid(gid).getLevel()) {
                        buildingtrain.setText(String.format(account.getStrings().troopTrain[4], info.total, info.onceNumber, info.interval, info.trained).replace("/0 ", "/* "));
                    }
                    // The detail line is shown even when one of the messages above replaced the
                    // summary.
                    buildingtrain.setVisibility(View.VISIBLE);
                } else {
                    buildingtrain.setVisibility(View.GONE);
                }
                triangleImage.setVisibility(View.VISIBLE);
                building.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                layout.setBackgroundResource(R.drawable.button_common);
            } else if (state == 2) {
                buildingtrain.setVisibility(View.GONE);
                // Blocked slot: the research hint shows until research is done, and a missing
                // building or one at level 0 overrides that with its own hint.
                SiteInfo site = villageData.getSiteByGid(gid);
                if (cmd.getResearchState() != CustMilitaryCmd.RESEARCH_DONE)
                    buildingstate.setText(account.getStrings().troopTrain[2]);
                else
                    buildingstate.setText("");
                if (site == null || site.getLevel() == 0)
                    buildingstate.setText(account.getStrings().troopTrain[3]);
                triangleImage.setVisibility(View.GONE);
                building.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                layout.setBackgroundResource(R.drawable.border_common);
            }
            // state is captured when the row is bound, so the click follows what the row showed,
            // not any later change to trainState.
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocked slots ignore clicks. A trainable slot that is not queued opens the
                    // training dialog for this slot.
                    if (state == 1 || state == 0) {
                        if (!cmd.trainInfo[slot].willTrain) {
                            new TroopTrainDialog(activity, villageData, cmd, slot).show();
                        } else {
                            // Clicking a queued slot cancels it. willTrain becomes false, the
                            // state returns to 1, the finish time is set to now and the working
                            // flag is cleared.
                            cmd.trainInfo[slot].willTrain = !cmd.trainInfo[slot].willTrain;
                            cmd.trainInfo[slot].trainState = 1;
                            cmd.trainInfo[slot].finishTime = new Date();
                            cmd.trainInfo[slot].bWorking = false;
                            // Posting this flag for the village makes onUpdate rebuild the
                            // commands and redraw the rows, showing the cancelled state.
                            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());
                        }
                    }
                }
            });
        }

        /**
         * Bind the upgrades to the view
         * @param convertView The item view
         * @param cmd The military command
         */
        private void bindUpgrade(View convertView, final CustMilitaryCmd cmd) {
            // While an upgrade is queued, the step label is troopUpgradeStates[4]; otherwise the
            // upgrade state value picks the label.
            TextView upgradeStep = convertView.findViewById(R.id.TextView_UpgradeStep);
            if (cmd.willUpgrade)
                upgradeStep.setText(account.getStrings().troopUpgradeStates[4]);
            else
                upgradeStep.setText(account.getStrings().troopUpgradeStates[cmd.getUpgradeState()]);
            TextView upgradeState = convertView.findViewById(R.id.TextView_UpgradeState);
            ImageView triangle = convertView.findViewById(R.id.ImageView_Upgrade_Triangle);
            LinearLayout upgradeLayout = convertView.findViewById(R.id.LinearLayout_Upgrade);
            // Each of the four upgrade states sets the detail text, the triangle, the label colour
            // and the background. A black label with a triangle marks a state that reacts to
            // clicks.
            if (cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_UNDERPROGRESS) {
                // The time text is only written when a running upgrade with a known time exists;
                // otherwise the text is cleared.
                if (villageData.custMilitaryCmdHandler.underUpgrade != null && villageData.custMilitaryCmdHandler.underUpgrade.time != null) {
                    if (cmd.willUpgrade)
                        upgradeState.setText(String.format(account.getStrings().troopUpgrade[2], cmd.armouryLevel, cmd.armouryTargetLevel, AccountController.dateFormat.format(villageData.custMilitaryCmdHandler.underUpgrade.time)));
                    else
                        upgradeState.setText(String.format(account.getStrings().troopUpgrade[7], cmd.armouryLevel, AccountController.dateFormat.format(villageData.custMilitaryCmdHandler.underUpgrade.time)));
                } else
                    upgradeState.setText("");
                triangle.setVisibility(View.VISIBLE);
                upgradeStep.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                upgradeLayout.setBackgroundResource(R.drawable.button_common);
            } else if (cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_DONE) {
                upgradeState.setText("");
                triangle.setVisibility(View.GONE);
                upgradeStep.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                upgradeLayout.setBackgroundResource(R.drawable.border_common);
            } else if (cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_VALID) {
                // A queued upgrade with a known cost shows one of three texts. A pending upgrade
                // comes first, then a resource shortfall against storage minus the military limit,
                // then a ready message.
                if (cmd.willUpgrade && cmd.upgradeRes != null) {
                    // The pending text shows this row's troop name with the current and target
                    // armoury levels.
                    if (villageData.custMilitaryCmdHandler.isUpgradePending()) {
                        upgradeState.setText(String.format(account.getStrings().troopUpgrade[3], cmd.armouryLevel, cmd.armouryTargetLevel,
                                TribeUtils.tribeTroopNameFromGlobal(account.getAccountData().tribe, cmd.troopId)));
                    } else if (cmd.upgradeRes.anyGreater(villageData.resInfo.storage.subtract(villageData.getMilitaryResourceLimit()))) {
                        upgradeState.setText(String.format(account.getStrings().troopUpgrade[1], cmd.armouryLevel, cmd.armouryTargetLevel, cmd.upgradeRes.toString()));
                    } else {
                        upgradeState.setText(String.format(account.getStrings().troopUpgrade[6], cmd.armouryLevel, cmd.armouryTargetLevel));
                    }
                } else
                    upgradeState.setText(String.format(account.getStrings().troopUpgrade[0], cmd.armouryLevel));
                triangle.setVisibility(View.VISIBLE);
                upgradeStep.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                upgradeLayout.setBackgroundResource(R.drawable.button_common);
            } else if (cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_INVALID) {
                // Until research is done the upgrade shows the research hint; after that it shows
                // the blocked message with the current armoury level.
                if (cmd.getResearchState() != CustMilitaryCmd.RESEARCH_DONE)
                    upgradeState.setText(account.getStrings().troopUpgrade[4]);
                else
                    upgradeState.setText(String.format(account.getStrings().troopUpgrade[5], cmd.armouryLevel));
                triangle.setVisibility(View.GONE);
                upgradeStep.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                upgradeLayout.setBackgroundResource(R.drawable.border_common);
            }
            // The upgrade state is read again when the click happens, unlike the training slot,
            // which uses a state captured at bind time.
            upgradeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only valid or in-progress upgrades react. If not queued, the level dialog
                    // opens; if queued, the click cancels the queue.
                    if (cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_VALID || cmd.getUpgradeState() == CustMilitaryCmd.UPGRADE_UNDERPROGRESS) {
                        if (!cmd.willUpgrade)
                            new UpgradeLevelDialog(activity, villageData, cmd).show();
                        else {
                            // Since willUpgrade is true here, the toggle always sets it to false;
                            // the posted flag then redraws the rows.
                            cmd.willUpgrade = !cmd.willUpgrade;
                            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());
                        }
                    }
                }
            });
        }

        /**
         * Binds the research to the view
         *
         * @param convertView The item view
         * @param cmd the Military command
         */
        private void bindResearch(View convertView, final CustMilitaryCmd cmd) {
            // Uses the same label rule as the upgrade: index 4 while research is queued, otherwise
            // the research state value.
            TextView researchStep = convertView.findViewById(R.id.TextView_ResearchStep);
            if (cmd.willResearch)
                researchStep.setText(account.getStrings().troopResearchStates[4]);
            else
                researchStep.setText(account.getStrings().troopResearchStates[cmd.getResearchState()]);
            TextView researchState = convertView.findViewById(R.id.TextView_ResearchState);
            ImageView triangle = convertView.findViewById(R.id.ImageView_Research_Triangle);
            LinearLayout researchLayout = convertView.findViewById(R.id.LinearLayout_Research);
            // In progress with a known running research: shows its finish time.
            if (cmd.getResearchState() == CustMilitaryCmd.RESEARCH_UNDERPROGRESS) {
                if (villageData.custMilitaryCmdHandler.underResearch != null)
                    researchState.setText(String.format(account.getStrings().troopResearch[2], AccountController.dateFormat.format(villageData.custMilitaryCmdHandler.underResearch.time)));
                else {
                    // With no running research known, the command is marked as researched here
                    // during binding, so later sections and clicks in this same bind already see
                    // RESEARCH_DONE.
                    cmd.setResearchState(CustMilitaryCmd.RESEARCH_DONE);
                    researchState.setText("");
                }
                triangle.setVisibility(View.VISIBLE);
                researchStep.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                researchLayout.setBackgroundResource(R.drawable.button_common);
            } else if (cmd.getResearchState() == CustMilitaryCmd.RESEARCH_DONE) {
                researchState.setText("");
                triangle.setVisibility(View.GONE);
                researchStep.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                researchLayout.setBackgroundResource(R.drawable.border_common);
            } else if (cmd.getResearchState() == CustMilitaryCmd.RESEARCH_VALID) {
                // Without a queued research the valid state shows no detail, though it still looks
                // clickable.
                if (cmd.willResearch) {
                    // For a queued research, this shows the pending research by its troop name, if
                    // there is one. Otherwise it shows the needed amounts when storage after the
                    // limit is short, and nothing when it suffices.
                    if (villageData.custMilitaryCmdHandler.isResearchPending()) {
                        // The pending text names the troop of the research that is already
                        // running, which may be a different troop from this row's.
                        JsonUnderResearch research = villageData.custMilitaryCmdHandler.underResearch;
                        researchState.setText(String.format(account.getStrings().troopResearch[3], TribeUtils.tribeTroopNameFromGlobal(account.getAccountData().tribe, research.id)));
                    } else if (cmd.researchRes.anyGreater(villageData.resInfo.storage.subtract(villageData.getMilitaryResourceLimit()))) {
                        researchState.setText(String.format(account.getStrings().troopResearch[1], cmd.researchRes.toString()));
                    } else
                        researchState.setText("");
                } else
                    researchState.setText("");
                triangle.setVisibility(View.VISIBLE);
                researchStep.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                researchLayout.setBackgroundResource(R.drawable.button_common);
            } else if (cmd.getResearchState() == CustMilitaryCmd.RESEARCH_INVALID) {
                // Blocked research lists each dependency as "building name(lvl:N) " and passes the
                // list to the message format.
                if (cmd.researchDepends != null) {
                    StringBuilder dependBuilder = new StringBuilder();
                    // Each entry ends in a space, so the list also ends in one.
                    for (int i = 0; i < cmd.researchDepends.length; i++) {
                        dependBuilder.append(String.format(Locale.ENGLISH, "%s(lvl:%d) ", account.getStrings().buildingName(cmd.researchDepends[i].gid), cmd.researchDepends[i].level));
                    }
                    researchState.setText(String.format(account.getStrings().troopResearch[0], dependBuilder.toString()));
                } else {
                    // With no dependency data, a built site for gid 22 (level not 0) shows the
                    // refresh-needed text; otherwise the "not built" message (index 4) is used.
                    SiteInfo site = villageData.getSiteByGid(22);
                    if (site != null && site.getLevel() != 0)
                        researchState.setText(R.string.refresh_needed);
                    else
                        researchState.setText(account.getStrings().troopResearch[4]);
                }
                triangle.setVisibility(View.GONE);
                researchStep.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                researchLayout.setBackgroundResource(R.drawable.border_common);
            }
            // Only the valid state reacts; each click flips willResearch on or off and posts the
            // list flag so the rows redraw.
            researchLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cmd.getResearchState() == CustMilitaryCmd.RESEARCH_VALID) {
                        cmd.willResearch = !cmd.willResearch;
                        ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_TRAIN_CMD_LIST, villageData.getVillageId());
                    }
                }
            });
        }

        /**
         * Row ids are positions, because commands carry no stable id of their own here.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reloads the snapshot from the handler before telling the list to redraw. Any call made
         * before a village is set would dereference a null villageData.
         */
        @Override
        public void notifyDataSetChanged() {
            // Clearing first avoids duplicate rows when the handler returns the same commands
            // again.
            commands.clear();
            commands.addAll(villageData.custMilitaryCmdHandler.getCommands());
            super.notifyDataSetChanged();
        }
    }

    /**
     * MilitaryView helmet adapter
     */
    class HelmetAdapter extends SpinnerAdapterBase {
        /**
         * Position 0 is always the "no helmet" entry; inventory helmets follow in inventory order.
         */
        ArrayList<HeroItem> helmets = new ArrayList<>();

        /**
         * Builds the list from the account inventory at construction time; later inventory changes
         * appear only in adapters built afterwards.
         */
        HelmetAdapter() {
            HeroItem noneItem = new HeroItem();
            noneItem.name = getResources().getString(R.string.no_helmet);
            noneItem.id = 0;
            // A single empty attribute lets the "%s %s" label format read attributes[0] for this
            // entry too, giving its name followed by a space.
            noneItem.attributes = new String[]{""};
            helmets.add(noneItem);
            // Only inventory items whose slot equals the first entry of itemKeys are offered.
            for (int i = 0; i < account.getAccountData().inventory.data.length; i++) {
                HeroItem item = account.getAccountData().inventory.data[i];
                // Only inventory items whose slot equals the first entry of itemKeys are offered.
                if (item.slot.equals(ItemTables.itemKeys[0]))
                    helmets.add(item);
            }
        }

        @Override
        public int getCount() {
            return helmets.size();
        }

        @Override
        public Object getItem(int position) {
            return helmets.get(position);
        }

        /**
         * Returns the helmet's own id rather than its position, so the row listener can store it
         * straight on the command.
         */
        @Override
        public long getItemId(int position) {
            return helmets.get(position).id;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused; the text is rewritten on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.item_text, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.TextView_Text)).setText(String.format("%s %s", helmets.get(position).name, helmets.get(position).attributes[0]));
            return convertView;
        }

        /**
         * Linear search by helmet id. If several entries share an id, the first one wins.
         */
        public int positionOfId(int id) {
            for (int i = 0; i < helmets.size(); i++) {
                if (helmets.get(i).id == id)
                    return i;
            }
            // An id not found, such as a helmet no longer in the inventory, maps to position 0,
            // which shows "no helmet".
            return 0;
        }

        @Override
        public String getItemText(int position) {
            // Positions past the end give an empty string instead of throwing.
            if (position >= helmets.size()) return "";
            return String.format("%s %s", helmets.get(position).name, helmets.get(position).attributes[0]);
        }
    }
}
