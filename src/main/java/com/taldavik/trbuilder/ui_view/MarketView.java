/*
 * Shows the market commands of one source village in a list, with that village's free and total
 * merchants and its resource limits above it. setSourceVillage picks the village and refreshes all
 * three; until it is called the list stays empty and each button only shows a prompt. Tapping a
 * row opens a quick-action bar that pauses, resumes or deletes that command. The two transfer
 * buttons build a command through newMarketCmd and hand it to a dialog. onUpdate redraws only the
 * parts whose flags name the source village, and every redraw of the list copies the commands
 * again from the village's handler.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.quickaction.ActionItem;
import com.taldavik.quickaction.QuickActionBar;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.DevelopActivity;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.data.ResInt;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.dialog.CustomResourceDialog;
import com.taldavik.trbuilder.dialog.ResLimitDialog;
import com.taldavik.trbuilder.dialog.SmartTransferDialog;
import com.taldavik.trbuilder.extension.MerchantProgressView;
import com.taldavik.trbuilder.extension.VillageSpinner;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Market page of DevelopActivity: the source village's market commands with their merchants under
 * way, and the dialogs that add a transfer to the chosen village or set the village's limits.
 */
@SuppressLint("ViewConstructor")
public class MarketView extends BaseView {
    /**
     * Kept for the dialogs and for the needsRefresh check that each button makes before using any
     * village data.
     */
    private final DevelopActivity activity;
    private final MarketCmdAdapter marketCmdAdapter;
    private final VillageSpinner destVillageSpinner;
    /**
     * Null until setSourceVillage. While it is null the adapter copies nothing, so rows exist only
     * once it is set, and the row menu uses it without a check.
     */
    private VillageData sourceVillage = null;
    /**
     * Held in a field so the action listeners can dismiss it; each row tap builds a new bar in its
     * place.
     */
    private QuickActionBar popupMenu = null;

    public MarketView(DevelopActivity activity) {
        super(activity);
        this.activity = activity;
        addView(inflate(activity, R.layout.view_market, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        destVillageSpinner = findViewById(R.id.Spinner_DestVillage);
        marketCmdAdapter = new MarketCmdAdapter();
        ListView cmdList = findViewById(R.id.ListView_MarketCmd);
        cmdList.setAdapter(marketCmdAdapter);
        cmdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Final so both action listeners capture the tapped command; after either change
                // notifyDataSetChanged copies the list again from the handler.
                final CustMarketCmd cmd = (CustMarketCmd) marketCmdAdapter.getItem(position);
                popupMenu = new QuickActionBar(view);
                // The first action's label follows the current state: a paused command offers
                // start, a running one offers pause.
                popupMenu.addAction(new ActionItem(cmd.bPause ? account.getStrings().start : account.getStrings().pause, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        cmd.bPause = !cmd.bPause;
                        marketCmdAdapter.notifyDataSetChanged();
                    }
                }));
                popupMenu.addAction(new ActionItem(account.getStrings().delete, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        sourceVillage.custMarketCmdHandler.removeCommand(cmd);
                        marketCmdAdapter.notifyDataSetChanged();
                    }
                }));
                popupMenu.setAnimStyle(4);
                popupMenu.show();
            }
        });

        findViewById(R.id.Button_CustomTransfer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // newMarketCmd has already shown the prompt when it returns null, so no dialog
                // opens until the data is ready.
                CustMarketCmd cmd = newMarketCmd();
                if (cmd != null)
                    new CustomResourceDialog(activity, sourceVillage, cmd, R.string.CustomTransfer).show();
            }
        });
        findViewById(R.id.Button_SmartTransfer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CustMarketCmd cmd = newMarketCmd();
                if (cmd != null)
                    new SmartTransferDialog(activity, sourceVillage, cmd, R.string.SmartTransfer).show();
            }
        });
        findViewById(R.id.Button_ResLimit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same readiness check as newMarketCmd, without the spinner test, because the
                // limits dialog needs only the source village.
                if (activity.needsRefresh() || sourceVillage == null) {
                    ToastUtil.show(R.string.InitPrompt);
                    return;
                }
                new ResLimitDialog(activity, sourceVillage, R.string.Village_res_limit).show();
            }
        });
    }

    /**
     * v must not be null, since showMerchants and showResLimits read its fields directly.
     */
    public void setSourceVillage(VillageData v) {
        sourceVillage = v;
        destVillageSpinner.selectVillage(account, 0);
        showMerchants();
        showResLimits();
        marketCmdAdapter.notifyDataSetChanged();
    }

    /**
     * A command from the source village to the village chosen in the spinner, with the source's
     * lower and the destination's upper limits. The dialogs fill in the rest and queue it.
     */
    private CustMarketCmd newMarketCmd() {
        // An empty spinner has no selection, so the cast and getVillageId on the next lines would
        // fail without this test.
        if (activity.needsRefresh() || sourceVillage == null || destVillageSpinner.getCount() == 0) {
            ToastUtil.show(R.string.InitPrompt);
            return null;
        }
        VillageData dest = (VillageData) destVillageSpinner.getSelectedItem();
        CustMarketCmd cmd = new CustMarketCmd();
        cmd.srcVillageID = sourceVillage.getVillageId();
        cmd.destVillageID = dest.getVillageId();
        cmd.posX = dest.x;
        cmd.posY = dest.y;
        // Each limit goes into a new ResInt, so the command holds its own objects rather than the
        // villages' own limit fields.
        cmd.srcLowerLimit = new ResInt(sourceVillage.resLimit.lowerLimit);
        cmd.destUpperLimit = new ResInt(dest.resLimit.upperLimit);
        return cmd;
    }

    /**
     * Shows free over total, for example "2/5"; Locale.ENGLISH keeps the digits Western whatever
     * the device language.
     */
    private void showMerchants() {
        ((TextView) findViewById(R.id.TextView_Merchants)).setText(String.format(Locale.ENGLISH, "%d/%d",
                sourceVillage.custMarketCmdHandler.merchant.free, sourceVillage.custMarketCmdHandler.merchant.total));
    }

    private void showResLimits() {
        ((TextView) findViewById(R.id.TextView_ResLimit)).setText(String.format("%s %s  %s %s",
                account.getStrings().srcLowerLimit, sourceVillage.resLimit.lowerLimit.toString(),
                account.getStrings().destUpperLimit, sourceVillage.resLimit.upperLimit.toString()));
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        // Nothing is shown before the first setSourceVillage, so there is nothing to redraw yet.
        if (sourceVillage == null)
            return;
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_MERCHANT_INFO, sourceVillage.getVillageId()))
            showMerchants();
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_VILLAGE_RES_LIMIT, sourceVillage.getVillageId()))
            showResLimits();
        // A merchant update also redraws the list, because the rows show merchant trips as well as
        // commands.
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_MARKET_CMD_LIST, sourceVillage.getVillageId())
                || ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_MERCHANT_INFO, sourceVillage.getVillageId()))
            marketCmdAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the source village's market commands when notified. A row whose merchants are still
     * under way shows their trip; MerchantProgressView notifies this adapter when they are home.
     */
    public class MarketCmdAdapter extends BaseAdapter {
        /**
         * Refilled by each notifyDataSetChanged; getCount, getItem and getView all read this copy.
         */
        final ArrayList<CustMarketCmd> commands = new ArrayList<>();

        @Override
        public int getCount() {
            return commands.size();
        }

        @Override
        public Object getItem(int position) {
            return commands.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its views; every field below is set again, so no value from an
            // earlier command stays.
            if (convertView == null)
                convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.item_market_cmd, parent, false);
            CustMarketCmd cmd = commands.get(position);

            // The destination may not be among the account's villages; the row then shows an empty
            // name and still shows the command's own coordinates.
            VillageData dest = account.getAccountData().getVillageById(cmd.destVillageID);
            ((TextView) convertView.findViewById(R.id.TextView_Target)).setText(String.format(Locale.ENGLISH, "%s %s(%d,%d)",
                    account.getStrings().transferTo, dest == null ? "" : dest.name, cmd.posX, cmd.posY));
            ((TextView) convertView.findViewById(R.id.TextView_Res)).setText(cmd.res.toString());
            ((TextView) convertView.findViewById(R.id.TextView_State)).setText(cmd.bPause
                    ? account.getStrings().pause : account.getStrings().marketCmdReasons[cmd.getReason() - 1]);

            MerchantProgressView progress = convertView.findViewById(R.id.MerchantProgressView_Trip);
            // The else branch hides the bar on each row that has no trip under way, because a
            // recycled row may still show one from its earlier command.
            if (cmd.state != 1 && cmd.backTime.after(new Date())) {
                progress.setVisibility(View.VISIBLE);
                progress.setTimes(cmd.arriveTime, cmd.backTime, this);
            } else {
                progress.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Cleared first, so a null source village leaves the list empty instead of keeping
            // stale rows.
            commands.clear();
            if (sourceVillage != null)
                commands.addAll(sourceVillage.custMarketCmdHandler.getCommands());
            super.notifyDataSetChanged();
        }
    }
}
