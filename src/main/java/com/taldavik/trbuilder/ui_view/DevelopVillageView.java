/*
 * Builds the per-village settings panel of the develop screen and keeps it in step with the one
 * VillageData handed to bindVillage. The constructor inflates the layout and wires listeners.
 * Those listeners write the user's choices straight into fields of the bound village: celebration,
 * storage detection, auto refresh and the special refresh interval. Other actions, such as
 * renaming and trade-route changes, are queued as commands on the village's handlers instead. Most
 * listeners show a prompt rather than act while no village is bound, and the adapters read
 * currentVillage, so they must not be notified before binding. onUpdate later redraws only the
 * sections whose update flags carry the bound village's id.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.spinner.NiceSpinner;
import com.taldavik.spinner.SpinnerAdapterBase;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.command_ui.CustCelebrationCmdHandler;
import com.taldavik.trbuilder.command_ui.CustResBalanceCmd;
import com.taldavik.trbuilder.command_ui.CustUIRenameCmd;
import com.taldavik.trbuilder.command_ui.CustUITradeRouteAddCmd;
import com.taldavik.trbuilder.command_ui.CustUITradeRouteEnableCmd;
import com.taldavik.trbuilder.command_ui.CustUITradeRouteRefreshCmd;
import com.taldavik.trbuilder.data.JsonTradeRoute;
import com.taldavik.trbuilder.data.JsonVillage;
import com.taldavik.trbuilder.data.SiteInfo;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.dialog.FoundVillageDialog;
import com.taldavik.trbuilder.dialog.ResBalanceDialog;
import com.taldavik.trbuilder.dialog.TradeRouteDialog;
import com.taldavik.trbuilder.extension.MaxListView;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Controls that are rewritten on every bind are kept as fields. currentVillage is the single
 * shared state that every listener, adapter and update path below reads.
 */
@SuppressLint("ViewConstructor")
public class DevelopVillageView extends BaseView {

    /**
     * Shows a private snapshot of the bound village's trade routes. The snapshot is replaced only
     * in notifyDataSetChanged, so the rows stay fixed between updates even if the village data
     * changes underneath.
     */
    public class TradeRouteAdapter extends BaseAdapter {
        final ArrayList<JsonTradeRoute.Route> routes = new ArrayList<>();

        TradeRouteAdapter() {}

        @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public Object getItem(int i) {
            return routes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A recycled row keeps its inflated layout and only has its texts and listener
            // rewritten below.
            if (view == null) {
                view = LayoutInflater.from(AppContext.getContext())
                        .inflate(R.layout.item_trade_route, viewGroup, false);
            }
            // The description format takes two arguments, the route target and the resource text,
            // in that order.
            String format = getResources().getString(R.string.trade_route_description);
            ((TextView) view.findViewById(R.id.textView_Description))
                    .setText(String.format(Locale.ENGLISH, format, routes.get(i).target, routes.get(i).res.toString()));
            ((TextView) view.findViewById(R.id.textView_Start))
                    .setText(String.format(Locale.ENGLISH, "%s", routes.get(i).startTime));
            ((TextView) view.findViewById(R.id.textView_Merchants))
                    .setText(String.format(Locale.ENGLISH, "%s", routes.get(i).merchants));
            CheckBox enabled = view.findViewById(R.id.checkBox_Enabled);
            enabled.setChecked(routes.get(i).enable);
            // A new listener is attached on every getView, so a recycled row always acts on the
            // position it currently shows.
            enabled.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = routes.get(i).id;
                    CustUITradeRouteEnableCmd cmd = new CustUITradeRouteEnableCmd(currentVillage);
                    cmd.tradeRouteId = id;
                    // The new state is the opposite of the snapshot value, not of the checkbox
                    // state. The route object is not changed here, so the next rebuild shows
                    // whatever enable value the village data holds by then.
                    cmd.enable = !routes.get(i).enable;
                    currentVillage.custUICmdHandler.addCommand(cmd,-1);
                }
            });
            return view;
        }

        /**
         * Copies the bound village's routes before notifying, so this must only run after
         * bindVillage has set currentVillage.
         */
        @Override
        public void notifyDataSetChanged() {
            routes.clear();
            routes.addAll(currentVillage.tradeRoute.routes);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Supplies the destination choices for a new trade route. Its order mirrors
     * tradeRoute.villages, which the add button relies on when it maps the spinner position back
     * to a village.
     */
    public class VillageSpinnerAdapter extends SpinnerAdapterBase {
        final ArrayList<JsonVillage> villages = new ArrayList<>();

        VillageSpinnerAdapter() {}

        @Override
        public int getCount() {
            return villages.size();
        }

        @Override
        public Object getItem(int i) {
            return villages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the village id rather than the row position.
            return villages.get(i).id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(AppContext.getContext())
                        .inflate(R.layout.item_spinner_villagelist, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.TextView01)).setText(String.format(Locale.ENGLISH, "%s", villages.get(i).name));
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            villages.clear();
            villages.addAll(currentVillage.tradeRoute.villages);
            super.notifyDataSetChanged();
        }

        /**
         * An index past the end yields an empty string instead of throwing, for example index 0
         * while the list is still empty.
         */
        @Override
        public String getItemText(int i) {
            if (i >= villages.size())
                return "";
            else
                return String.format(Locale.ENGLISH, "%s", villages.get(i).name);
        }
    }

    private CheckBox smallCelebrationBox;
    private CheckBox greatCelebrationBox;
    private CheckBox celebrationPriorityBox;
    private CheckBox specialRefreshBox;
    private EditText intervalMinInput;
    private EditText intervalMaxInput;
    private EditText villageNameInput;
    private ResBalanceAdapter resBalanceAdapter;
    private MaxListView resBalanceList;
    /**
     * Stays null until bindVillage runs. Every guard below checks it before touching village data.
     */
    private VillageData currentVillage=null;
    private CheckBox storageDetectBox;
    private DevelopActivity activity;

    private NiceSpinner destVillageSpinner;
    private VillageSpinnerAdapter villageSpinnerAdapter;
    private MaxListView tradeRouteList;
    private TradeRouteAdapter tradeRouteAdapter;

	/**
	 * Each entry matches, by position, one checkbox whose id is CheckBox_AutoRefresh plus that
	 * position. The value 101 is handled apart as the village centre; the others index
	 * autoRefreshBuilding at gid minus one.
	 */
	private final int autoRefreshGids[] = {22, 17, 24,101};
    public DevelopVillageView(DevelopActivity activity) {
 		super(activity);
   		this.activity=activity;
		// The layout must be attached before any findViewById call below, or every lookup would
		// return null.
		addView(inflate(activity, R.layout.view_general, null),
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		//渲染村庄部分
        villageNameInput = findViewById(R.id.EditText_Name);
        Button changeBtn = findViewById(R.id.Button_Change);
        changeBtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                // Rename is refused until data is loaded and a village is bound.
                if(activity.needsRefresh()||currentVillage==null){
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                // A rename is only queued while the account reports itself as running; an empty
                // name is rejected next.
                if(!account.running){
                    ToastUtil.show(R.string.Login_Prompt);
                }
                else{
                    String newName = villageNameInput.getText().toString();
                    if(newName.length()==0){
                        ToastUtil.show(R.string.Rename_Prompt);
                    }
                    else{
                        // The rename is only queued, so currentVillage.name still holds the old
                        // name when the log line below is built.
                        currentVillage.custUICmdHandler.addCommand(new CustUIRenameCmd(currentVillage, newName),-1);

                        String log = activity.getResources().getString(R.string.VillageRenameLog);
                        account.addLog(String.format(log, currentVillage.name, newName));
                    }
                }
            }

        });

        // The adapter is attached in bindVillage and onUpdate, not here, because its count reads
        // currentVillage.
        resBalanceAdapter = new ResBalanceAdapter();
        resBalanceList = findViewById(R.id.MaxListView_BalanceCmd);
        resBalanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The clicked position is used directly as the command index, the same index
                // ResBalanceAdapter uses for the row.
                ResBalanceDialog dialog = new ResBalanceDialog(activity, getResources().getString(R.string.Balance_Res), currentVillage.custResBalanceCmdHandler.getCommand(position), currentVillage);
                dialog.show();
            }
        });

        smallCelebrationBox = findViewById(R.id.CheckBox_SmallCelebration);
        greatCelebrationBox = findViewById(R.id.CheckBox_GreatCelebration);
        // Both celebration boxes start disabled; bindVillage enables them according to the level
        // of the gid 24 site.
        smallCelebrationBox.setEnabled(false);
        greatCelebrationBox.setEnabled(false);
        celebrationPriorityBox = findViewById(R.id.checkBox_Celebration_Priority);
        // One listener serves three boxes and tells them apart by view id. Small and great are
        // kept mutually exclusive: checking small while great is set clears bGreat and unchecks
        // the great box.
        CompoundButton.OnCheckedChangeListener celebrationCheckedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(activity.needsRefresh() || currentVillage==null)
                {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }

                if(buttonView.getId()==R.id.CheckBox_SmallCelebration)
                {
                    currentVillage.custCelebrationCmdHandler.bSmall = smallCelebrationBox.isChecked();
                    // The setChecked(false) call re-enters this listener for the other box, which
                    // then writes false again, so the handler flags stay consistent.
                    if(currentVillage.custCelebrationCmdHandler.bSmall) {
                        currentVillage.custCelebrationCmdHandler.bGreat = false;
                        greatCelebrationBox.setChecked(false);
                    }
                }

                if(buttonView.getId()==R.id.CheckBox_GreatCelebration)
                {
                    currentVillage.custCelebrationCmdHandler.bGreat = greatCelebrationBox.isChecked();
                    if(currentVillage.custCelebrationCmdHandler.bGreat) {
                        currentVillage.custCelebrationCmdHandler.bSmall = false;
                        smallCelebrationBox.setChecked(false);
                    }
                }

                if(buttonView.getId()==R.id.checkBox_Celebration_Priority)
                {
                    // Only the bound village's flag changes; no command is queued for the priority
                    // setting.
                    currentVillage.celebrationPriority=celebrationPriorityBox.isChecked();
                }

            }
        };
        smallCelebrationBox.setOnCheckedChangeListener(celebrationCheckedListener);
        greatCelebrationBox.setOnCheckedChangeListener(celebrationCheckedListener);
        celebrationPriorityBox.setOnCheckedChangeListener(celebrationCheckedListener);

        LinearLayout valleyLayout = findViewById(R.id.LinearLayout_SelectValley);
        valleyLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if(activity.needsRefresh() || currentVillage==null)
                {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }
                FoundVillageDialog dialog = new FoundVillageDialog(activity, currentVillage);
                dialog.show();
            }

        });

        // This relies on the auto-refresh checkbox ids being consecutive from
        // CheckBox_AutoRefresh, in the same order as autoRefreshGids.
        for(int i = 0; i < autoRefreshGids.length; i++) {
            CheckBox box = findViewById(R.id.CheckBox_AutoRefresh + i);
            if(autoRefreshGids[i] == 101)
                box.setText(R.string.village_center);
            else
                box.setText(AppManager.getInstance().cache.buildingName(autoRefreshGids[i]));
            // autoRefreshListener is a field initializer, so it already has its value when this
            // constructor body runs.
            box.setOnCheckedChangeListener(autoRefreshListener);
        }
        Button btn = findViewById(R.id.button_save_template);
        btn.setOnClickListener(view -> {
            if(activity.needsRefresh() || currentVillage==null) {
                ToastUtil.show(R.string.InitPrompt);
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.Template_and_to_other)
                    .setMessage(R.string.Template_prompt)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        // Each village, the current one included, gets its own clone, so a later
                        // toggle in one village does not change any other village's array.
                        for(VillageData v : account.getAccountData().villages)
                            v.autoRefreshBuilding = currentVillage.autoRefreshBuilding.clone();
                        // The account-level copy is a separate clone as well, kept apart from
                        // every village's array.
                        account.getAccountData().autoRefreshBuilding = currentVillage.autoRefreshBuilding.clone();
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .show();
        });

        storageDetectBox = findViewById(R.id.CheckBox_Storage_Detect);
        storageDetectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bBuildFullStore) {
				if(activity.needsRefresh() || currentVillage==null) {
					ToastUtil.show(R.string.InitPrompt);
					return;
				}
				
				// Stored directly on the village; nothing else updates the UI here.
				currentVillage.bBuildFullStore = bBuildFullStore;
			}
        });

        //贸易路线部分
        Button button_add = findViewById(R.id.button_add);
        button_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner only has entries after updateTradeRoute has filled its adapter from
                // a bound village, so an empty spinner means trade route data is not loaded yet.
                if(destVillageSpinner.getCount()==0){
                    ToastUtil.show(R.string.refresh_needed);
                    return;
                }
                CustUITradeRouteAddCmd cmd = new CustUITradeRouteAddCmd(currentVillage);
                // The selected spinner position indexes tradeRoute.villages directly. This holds
                // because the adapter copies that same list in the same order.
                cmd.targetVillageId = currentVillage.tradeRoute.villages.get(destVillageSpinner.getSelectedItemPosition()).id;
                // The command is only prepared here and handed to the dialog; nothing is queued at
                // this point.
                TradeRouteDialog dialog = new TradeRouteDialog(activity, currentVillage, cmd, R.string.trade_route);
                dialog.show();
            }
        });

        Button button_refresh = findViewById(R.id.button_refresh);
        button_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentVillage!=null) {
                    // Queues a reload of this village's trade route data; the list is redrawn when
                    // onUpdate later sees the trade route flag.
                    currentVillage.custUICmdHandler.addCommand(new CustUITradeRouteRefreshCmd(currentVillage),-1);
                }
            }
        });

        destVillageSpinner = findViewById(R.id.Spinner_DestVillage);
        villageSpinnerAdapter = new VillageSpinnerAdapter();
        // The spinner stays empty until updateTradeRoute first notifies the adapter.
        destVillageSpinner.setAdapter(villageSpinnerAdapter);

        tradeRouteList = findViewById(R.id.maxListView_Routes);
        tradeRouteAdapter = new TradeRouteAdapter();
        tradeRouteList.setAdapter(tradeRouteAdapter);

        //特殊刷新部分
        specialRefreshBox = findViewById(R.id.CheckBox_Special_Refresh);
        intervalMinInput = findViewById(R.id.EditText_Interval_Min);
        intervalMaxInput = findViewById(R.id.EditText_Interval_Max);
        // This also runs when bindVillage changes the box state, so the clamping below then
        // applies to the values just loaded into the inputs.
        specialRefreshBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(currentVillage==null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }
                // The interval inputs are locked while special refresh is on, so the clamped
                // values cannot be edited under it.
                intervalMinInput.setEnabled(!isChecked);
                intervalMaxInput.setEnabled(!isChecked);

                // Text that does not parse falls back to 0, which the limits below then raise to
                // 10.
                currentVillage.srfMin = AppUtils.parseIntOr(intervalMinInput.getText().toString(),0);
                currentVillage.srfMax = AppUtils.parseIntOr(intervalMaxInput.getText().toString(),0);

                //最大刷新间隔控制到30
                if(currentVillage.srfMax>=30||currentVillage.srfMax<=10){
                    // For example, a max of 40, 10 or 5 becomes 30, while 25 stays 25. Max is
                    // clamped first because the min check compares against it.
                    currentVillage.srfMax = 30;
                    intervalMaxInput.setText(String.format(Locale.ENGLISH, "%d", 30));
                }

                //最小刷新间隔控制到10
                if(currentVillage.srfMin>currentVillage.srfMax||currentVillage.srfMin<10){
                    // With max 25, a min of 15 stays, a min of 28 (above max) becomes 10, and a
                    // min of 0 becomes 10.
                    currentVillage.srfMin = 10;
                    intervalMinInput.setText(String.format(Locale.ENGLISH, "%d", 10));
                }

                // The flag is written after both limits, so the village never has the feature
                // enabled with unchecked bounds.
                currentVillage.bSpecialRefresh = isChecked;
            }
        });
    }


    /**
     * Makes v the shown village and copies all of its settings into the controls. Several
     * setChecked calls fire the listeners above when a box's state changes, and those listeners
     * write the same values back.
     */
    public void bindVillage(VillageData v) {
		currentVillage=v;
        // Re-attaching the adapter makes the list rebuild from the new village's command handler.
        resBalanceList.setAdapter(resBalanceAdapter);

        // The gid 24 site decides which celebrations are offered. With no such site or level 0,
        // both are disabled and cleared.
        SiteInfo site = currentVillage.getSiteByGid(24);
        if (site == null || site.getLevel() == 0) {
            smallCelebrationBox.setEnabled(false);
            greatCelebrationBox.setEnabled(false);
            currentVillage.custCelebrationCmdHandler.bSmall = false;
            currentVillage.custCelebrationCmdHandler.bGreat = false;
        }
        else {
            // For example, at level 7 only small is offered and bGreat is cleared; from level 10
            // both are offered.
            if (site.getLevel() < 10) {
                smallCelebrationBox.setEnabled(true);
                greatCelebrationBox.setEnabled(false);
                currentVillage.custCelebrationCmdHandler.bGreat = false;
            } else {
                smallCelebrationBox.setEnabled(true);
                greatCelebrationBox.setEnabled(true);
            }
        }
        // The flags were cleared above where unavailable, so a disabled box always ends up
        // unchecked.
        smallCelebrationBox.setChecked(currentVillage.custCelebrationCmdHandler.bSmall);
        greatCelebrationBox.setChecked(currentVillage.custCelebrationCmdHandler.bGreat);
        celebrationPriorityBox.setChecked(currentVillage.celebrationPriority);

        storageDetectBox.setChecked(currentVillage.bBuildFullStore);

        // The inputs are filled before specialRefreshBox is set, because its listener reads and
        // clamps these texts.
        intervalMinInput.setText(String.format(Locale.ENGLISH, "%d", currentVillage.srfMin));
        intervalMaxInput.setText(String.format(Locale.ENGLISH, "%d", currentVillage.srfMax));
        intervalMinInput.setEnabled(!currentVillage.bSpecialRefresh);
        intervalMaxInput.setEnabled(!currentVillage.bSpecialRefresh);
        specialRefreshBox.setChecked(currentVillage.bSpecialRefresh);

		final TextView smallResView=findViewById(R.id.TextView_SmallCelebrationRes);
		final TextView greatResView=findViewById(R.id.TextView_GreatCelebrationRes);
		final TextView celebrationTime=findViewById(R.id.TextView_CelebrationTime);
		CustCelebrationCmdHandler handler=currentVillage.custCelebrationCmdHandler;
		smallResView.setText("");
		greatResView.setText("");
		// Entry 0 is the small celebration cost. Entry 1 is only shown when exactly two entries
		// exist.
		if (handler.celebration!=null 
				&&handler.celebration.celebrations.length!=0) {
			if (handler.celebration.celebrations.length>=1)
				smallResView.setText(handler.celebration.celebrations[0].res.toString());
			if (handler.celebration.celebrations.length==2)
				greatResView.setText(handler.celebration.celebrations[1].res.toString());
		}
		celebrationTime.setVisibility(GONE);
		// The end time is shown only while it is still in the future; otherwise the view stays
		// hidden.
		if (handler.celebration!=null
			&&handler.celebration.endtime!=null &&
				handler.celebration.endtime.getTime()>System.currentTimeMillis()){
			celebrationTime.setText
					(String.format(getResources().getString(R.string.Celebration_Prompt1),
							AccountController.dateFormat.format(handler.celebration.endtime)));
			celebrationTime.setVisibility(VISIBLE);
		}
		updateFoundVillage();

        for(int i = 0; i < autoRefreshGids.length; i++) {
            // Same consecutive-id lookup as in the constructor. The listener fires only on a
            // change and then receives the stored value, so the village centre toast does not
            // appear here.
            CheckBox box = findViewById(R.id.CheckBox_AutoRefresh + i);
            if(autoRefreshGids[i] == 101)
                box.setChecked(currentVillage.autoRefreshDorf2);
            else
                box.setChecked(currentVillage.autoRefreshBuilding[autoRefreshGids[i] - 1]);
        }
        // Runs last and fills both trade route adapters from the newly bound village.
        updateTradeRoute();
	}

	/**
	 * The prompt text follows the handler state first (1 shows the reason text, 2 an invalid
	 * valley, 3 success with the end time). Only with none of these does it fall back to the
	 * storage check.
	 */
	@SuppressLint("SetTextI18n")
	private void updateFoundVillage(){
		TextView foundVillage=findViewById(R.id.TextView_FoundVillage);
		if(currentVillage.custFoundVillageCmdHandler.bSet)
            foundVillage.setText(String.format(getResources().getString(R.string.FoundVillageAt), currentVillage.custFoundVillageCmdHandler.valleyX, currentVillage.custFoundVillageCmdHandler.valleyY));
		else 
			foundVillage.setText(R.string.SelectValley);
		
		TextView promptView=findViewById(R.id.TextView_FoundVillage_Prompt);
		if (currentVillage.custFoundVillageCmdHandler.state==1){
			promptView.setVisibility(VISIBLE);
			promptView.setText(currentVillage.custFoundVillageCmdHandler.reason);
		}
		else if (currentVillage.custFoundVillageCmdHandler.state==2){
			promptView.setVisibility(VISIBLE);
			promptView.setText(R.string.Invalid_Valley);
		}
		else if (currentVillage.custFoundVillageCmdHandler.state==3){
			promptView.setVisibility(VISIBLE);
			promptView.setText(getResources().getString(R.string.FoundVillageSuccess) +
                    AccountController.dateFormat.format(currentVillage.custFoundVillageCmdHandler.endTime));
		}
        else if(currentVillage.resInfo.storage.l1<750||currentVillage.resInfo.storage.l2<750||
                currentVillage.resInfo.storage.l3<750||currentVillage.resInfo.storage.l4<750){
            // This fires when any one storage value is below 750, for example l3 of 600, and then
            // shows entry 5 of the market reason array.
            promptView.setVisibility(VISIBLE);
            promptView.setText(getResources().getStringArray(R.array.MarketCmd_Reason)[5]);
        }
		else promptView.setVisibility(GONE);
	}
	
	/**
	 * Each flag is checked against the bound village's id, so updates for other villages are
	 * ignored and only the matching sections are redrawn.
	 */
	@Override
	protected void onUpdate(ArrayList<ClientFlag> flagList) {
		if(currentVillage==null) 
			return;
		// Either flag simply re-attaches the adapter, which rebuilds the rows from the live
		// command handler.
		if(ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_DORF1, currentVillage.getVillageId())
			|| ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_RES_BALANCE_CMD_LIST, currentVillage.getVillageId())) 
			resBalanceList.setAdapter(resBalanceAdapter);
		
		if(ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_FOUND_VILLAGE, currentVillage.getVillageId()))
			updateFoundVillage();

        // Repeats bindVillage's celebration availability rules, since the level of the gid 24 site
        // can change with this update.
        if(ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_DORF2, currentVillage.getVillageId())) {
            SiteInfo site = currentVillage.getSiteByGid(24);
            if (site == null || site.getLevel() == 0) {
                smallCelebrationBox.setEnabled(false);
                greatCelebrationBox.setEnabled(false);
                currentVillage.custCelebrationCmdHandler.bSmall = false;
                currentVillage.custCelebrationCmdHandler.bGreat = false;
            }
            else {
                if (site.getLevel() < 10) {
                    smallCelebrationBox.setEnabled(true);
                    greatCelebrationBox.setEnabled(false);
                    currentVillage.custCelebrationCmdHandler.bGreat = false;
                } else {
                    smallCelebrationBox.setEnabled(true);
                    greatCelebrationBox.setEnabled(true);
                }
            }
            smallCelebrationBox.setChecked(currentVillage.custCelebrationCmdHandler.bSmall);
            greatCelebrationBox.setChecked(currentVillage.custCelebrationCmdHandler.bGreat);
        }

        // Same cost and end-time display as in bindVillage, refreshed from the handler's current
        // celebration data.
        if(ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_CELEBRATION, currentVillage.getVillageId())) {
            final TextView smallResView = findViewById(R.id.TextView_SmallCelebrationRes);
            final TextView greatResView = findViewById(R.id.TextView_GreatCelebrationRes);
            final TextView celebrationTime = findViewById(R.id.TextView_CelebrationTime);
            CustCelebrationCmdHandler handler = currentVillage.custCelebrationCmdHandler;
            smallResView.setText("");
            greatResView.setText("");
            if (handler.celebration != null
                    && handler.celebration.celebrations.length != 0) {
                if (handler.celebration.celebrations.length >= 1)
                    smallResView.setText(handler.celebration.celebrations[0].res.toString());
                if (handler.celebration.celebrations.length == 2)
                    greatResView.setText(handler.celebration.celebrations[1].res.toString());
            }
            celebrationTime.setVisibility(GONE);
            if (handler.celebration != null && handler.celebration.endtime != null && handler.celebration.endtime.getTime() > System.currentTimeMillis()) {
                celebrationTime.setText(String.format(getResources().getString(R.string.Celebration_Prompt1), AccountController.dateFormat.format(handler.celebration.endtime)));
                celebrationTime.setVisibility(VISIBLE);
            }
        }

		if(ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_TRADE_ROUTE, currentVillage.getVillageId())){
            updateTradeRoute();
        }
    }

    /**
     * Refreshes the description and status texts, hiding each one when it is null, and then
     * reloads both adapter snapshots.
     */
    private void updateTradeRoute(){
        TextView descView = findViewById(R.id.textView_desc);
        TextView statusView = findViewById(R.id.textView_status);
        if(currentVillage.tradeRoute.desc!=null) {
            descView.setText(currentVillage.tradeRoute.desc);
            descView.setVisibility(VISIBLE);
        }
        else
            descView.setVisibility(GONE);

        if(currentVillage.tradeRoute.status!=null){
            statusView.setText(currentVillage.tradeRoute.status);
            statusView.setVisibility(VISIBLE);
        }
        else
            statusView.setVisibility(GONE);

        // These overridden notify calls copy the bound village's lists, so currentVillage must be
        // set here.
        villageSpinnerAdapter.notifyDataSetChanged();
        tradeRouteAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike the trade route adapter, this reads the command handler live on every call and keeps
     * no snapshot.
     */
    private class ResBalanceAdapter extends BaseAdapter{
        public int getCount() {
            return currentVillage.custResBalanceCmdHandler.getCommandCount();
        }

        public Object getItem(int position) {
            return currentVillage.custResBalanceCmdHandler.getCommand(position);
        }

        public long getItemId(int position) {
            return position;
        }
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null)
                v = LayoutInflater.from(activity).inflate(R.layout.item_res_balance, null);

            CustResBalanceCmd cmd = currentVillage.custResBalanceCmdHandler.getCommand(position);

            ImageView resImgView = v.findViewById(R.id.ImageView_ResType);
            // This relies on r1 to r4 being consecutive drawable ids, so a gid of 3 selects r1
            // plus 2.
            resImgView.setImageResource(R.drawable.r1 + cmd.gid - 1);
            TextView infoView = v.findViewById(R.id.TextView_BalanceInfo);
            String format;
            if(cmd.bMore)
                format = getResources().getString(R.string.Balance_Res_Info1);
            else
                format = getResources().getString(R.string.Balance_Res_Info2);
            // Values up to 100 are shown as a percentage. For example 80 becomes "80%", while 5000
            // stays "5000".
            String threshold = cmd.threshold + "";
            if(cmd.threshold <= 100)
                threshold += "%";
            infoView.setText(String.format(format, threshold,
                    cmd.proportion.l1, cmd.proportion.l2, cmd.proportion.l3, cmd.proportion.l4,
                    cmd.average.l1, cmd.average.l2, cmd.average.l3, cmd.average.l4));

            ImageView stateImgView = v.findViewById(R.id.ImageView_State);
            stateImgView.setImageResource(cmd.bStart ? R.drawable.start : R.drawable.stop);

            TextView errorView = v.findViewById(R.id.TextView_Error);
            // The error code indexes the Balance_Error string array and is only shown for a
            // started command.
            if(cmd.bStart)
                errorView.setText(getResources().getStringArray(R.array.Balance_Error)[cmd.error]);
            else
                errorView.setText("");

            TextView timeView = v.findViewById(R.id.TextView_Time);
            // A time of 0 is treated as never run, and the time text is left empty.
            if(cmd.lastTime.getTime()!=0){
                timeView.setText(String.format(getResources().getString(R.string.LastTime), AccountController.dateFormat.format(cmd.lastTime)));
            }
            else timeView.setText("");

            return v;
        }
    }

    /**
     * Shared by every auto-refresh checkbox. It is a field initializer, so it is set before the
     * constructor body that attaches it.
     */
    private CompoundButton.OnCheckedChangeListener autoRefreshListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(activity.needsRefresh() || currentVillage==null)
            {
                ToastUtil.show(R.string.InitPrompt);
                return;
            }
            // The id offset gives the position in autoRefreshGids. For example, offset 0 is gid 22
            // and writes autoRefreshBuilding[21].
            int index = compoundButton.getId() - R.id.CheckBox_AutoRefresh;
            if(autoRefreshGids[index] == 101){
                // The prompt only appears when the value really changes, so a setChecked call that
                // matches the stored value stays silent.
                if(currentVillage.autoRefreshDorf2!=isChecked)
                    ToastUtil.show(R.string.autorefresh_dorf2_prompt);
                currentVillage.autoRefreshDorf2 = isChecked;
            }
            else
                currentVillage.autoRefreshBuilding[autoRefreshGids[index] - 1] = isChecked;
        }
    };
	
}
