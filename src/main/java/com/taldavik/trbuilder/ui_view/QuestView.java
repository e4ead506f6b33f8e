/*
 * Shows the account's quest list and lets the user edit the reward settings held in
 * account.getAccountData().custRewardHandler: the auto-task flag bDoTask, which reward kinds to
 * collect through bGetResource and bGetOthers, and rewardVillageId. The constructor first loads
 * each setting into its widget and then attaches a listener that writes changes straight back to
 * the handler. The handler is the shared state and the widgets mirror it. QuestAdapter keeps its
 * own copy of mQuests and recopies it each time it is notified. onUpdate calls refresh on reward
 * or village-count updates, and refresh reads the handler back into the checkbox, the list and the
 * spinner.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.RewardActivity;
import com.taldavik.trbuilder.data.Quest;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.extension.VillageSpinner;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class QuestView extends BaseView {
    /**
     * Kept for the needsRefresh check in refresh and as the context for inflating quest rows.
     */
    private final RewardActivity activity;
    private final QuestAdapter questAdapter;
    private final VillageSpinner villageSpinner;
    private final CheckBox autoQuestCheckBox;

    public QuestView(RewardActivity activity) {
        super(activity);
        this.activity = activity;
        View view = inflate(activity, R.layout.view_quest, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        autoQuestCheckBox = (CheckBox)findViewById(R.id.checkBox_auto_quest);
        // Set before the listener is attached, so loading the saved value does not pass through
        // the listener.
        autoQuestCheckBox.setChecked(account.getAccountData().custRewardHandler.bDoTask);
        autoQuestCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                account.getAccountData().custRewardHandler.bDoTask = isChecked;
            }
        });
        questAdapter = new QuestAdapter();
        ((ListView)findViewById(R.id.quest_list)).setAdapter(questAdapter);
        // Runs before the RadioGroup listener is attached, so checking the saved button does not
        // rewrite the two flags.
        selectRewardRadio();
        ((RadioGroup)findViewById(R.id.reward_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int selectedId) {
                // Each known radio sets both flags together, so after any of them at least one
                // flag is true. An id matching none of the cases leaves the flags unchanged.
                switch (selectedId) {
                    case R.id.radioButton_getAllRewards:
                        account.getAccountData().custRewardHandler.bGetResource = true;
                        account.getAccountData().custRewardHandler.bGetOthers = true;
                        break;
                    case R.id.radioButton_onlyResource:
                        account.getAccountData().custRewardHandler.bGetResource = true;
                        account.getAccountData().custRewardHandler.bGetOthers = false;
                        break;
                    case R.id.radioButton_onlyOthers:
                        account.getAccountData().custRewardHandler.bGetResource = false;
                        account.getAccountData().custRewardHandler.bGetOthers = true;
                        break;
                }
            }
        });
        villageSpinner = (VillageSpinner) findViewById(R.id.spinner_quest_villages);
        // Preselects the stored reward village before the selection listener exists.
        villageSpinner.selectVillage(account, account.getAccountData().custRewardHandler.rewardVillageId);
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's item id is passed to getVillageById, so the spinner must report
                // village ids as item ids. The handler then stores the id read back from the
                // looked-up village.
                VillageData villageData = account.getAccountData().getVillageById(id);
                account.getAccountData().custRewardHandler.rewardVillageId = villageData.getVillageId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Maps the two flags to one button. Both true checks getAllRewards, only bGetResource checks
     * onlyResource, and only bGetOthers checks onlyOthers. When both are false, check is never
     * called and the group keeps whatever it already shows.
     */
    private void selectRewardRadio() {
        RadioGroup group = (RadioGroup)findViewById(R.id.reward_type);
        if (account.getAccountData().custRewardHandler.bGetResource && account.getAccountData().custRewardHandler.bGetOthers) {
            group.check(R.id.radioButton_getAllRewards);
        } else {
            if (account.getAccountData().custRewardHandler.bGetResource)
                group.check(R.id.radioButton_onlyResource);
            if (account.getAccountData().custRewardHandler.bGetOthers)
                group.check(R.id.radioButton_onlyOthers);
        }
    }

    /**
     * Does nothing while activity.needsRefresh() is true. Otherwise it re-reads the handler. If
     * bDoTask differs from the checkbox, setChecked fires the listener, which writes the same
     * value back. The reward radio group is not re-read here.
     */
    public void refresh() {
        if (activity.needsRefresh())
            return;
        autoQuestCheckBox.setChecked(account.getAccountData().custRewardHandler.bDoTask);
        questAdapter.notifyDataSetChanged();
        villageSpinner.selectVillage(account, account.getAccountData().custRewardHandler.rewardVillageId);
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        // A reward update and a village-count change both lead to the same full refresh.
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_REWARD, 0))
            refresh();
        else if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_VILLAGE_COUNT_CHANGE, 0))
            refresh();
    }

    public class QuestAdapter extends BaseAdapter {
        /**
         * A snapshot of custRewardHandler.mQuests. The ListView only sees changes after
         * notifyDataSetChanged recopies it.
         */
        final ArrayList<Quest> quests = new ArrayList<>();

        QuestAdapter() {
            quests.addAll(account.getAccountData().custRewardHandler.mQuests);
        }

        @Override
        public int getCount() {
            return quests.size();
        }

        @Override
        public Object getItem(int position) {
            return quests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView has no recycled row to hand over.
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_quest, parent, false);
            Quest item = quests.get(position);

            TextView textView = (TextView) convertView.findViewById(R.id.TextView_Quest);
            textView.setText(item.title);
            textView = (TextView) convertView.findViewById(R.id.TextView_Reward);
            textView.setText(item.reward);
            textView = (TextView) convertView.findViewById(R.id.TextView_State);
            // A quest whose isRewardStep() is true shows "√", and any other quest shows "×".
            textView.setText(item.isRewardStep() ? "√" : "×");
            textView = (TextView) convertView.findViewById(R.id.TextView_Id);
            textView.setText(item.id);

            // Both branches set all four colours because rows are recycled. Without the black
            // branch, a row that once showed a quest with bStorageWillFull would stay red for the
            // next quest drawn into it.
            if (item.bStorageWillFull) {
                ((TextView) convertView.findViewById(R.id.TextView_Quest)).setTextColor(Color.RED);
                ((TextView) convertView.findViewById(R.id.TextView_Reward)).setTextColor(Color.RED);
                ((TextView) convertView.findViewById(R.id.TextView_State)).setTextColor(Color.RED);
                ((TextView) convertView.findViewById(R.id.TextView_Id)).setTextColor(Color.RED);
            } else {
                ((TextView) convertView.findViewById(R.id.TextView_Quest)).setTextColor(Color.BLACK);
                ((TextView) convertView.findViewById(R.id.TextView_Reward)).setTextColor(Color.BLACK);
                ((TextView) convertView.findViewById(R.id.TextView_State)).setTextColor(Color.BLACK);
                ((TextView) convertView.findViewById(R.id.TextView_Id)).setTextColor(Color.BLACK);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clears first so quests removed from the handler also leave the list, then copies the
            // current mQuests before the ListView is told to redraw.
            quests.clear();
            quests.addAll(account.getAccountData().custRewardHandler.mQuests);
            super.notifyDataSetChanged();
        }
    }
}
