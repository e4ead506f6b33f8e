/*
 * Shows the account's daily-quest points and two lists, one of quest steps and one of rewards, and
 * binds a checkbox to the reward handler's bDoDailyQuest. Both lists use DailyAdapter, which keeps
 * its own copy of the rows and copies them again from the handler's dailyQuest on every
 * notifyDataSetChanged. refresh() reloads the checkbox, the points and both lists, but does
 * nothing while the activity's needsRefresh() returns true. onUpdate calls refresh when an
 * UPDATE_REWARD flag with id 0 arrives.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.RewardActivity;
import com.taldavik.trbuilder.data.JsonDailyQuest;
import com.taldavik.trbuilder.data.JsonDailyQuestReward;
import com.taldavik.trbuilder.data.JsonDailyQuestStep;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;

/**
 * Shows the daily quests read with the account (points, steps, rewards) and toggles the
 * daily-quest run.
 */
@SuppressLint("ViewConstructor")
public class DailyQuestView extends BaseView {
    private final RewardActivity activity;
    private final CheckBox autoDailyBox;
    private final TextView pointsText;
    /**
     * Field initializers run after super(activity) and before the constructor body, so both
     * adapters copy their rows from account before the lists are attached.
     */
    private final DailyAdapter stepAdapter = new DailyAdapter(true);
    private final DailyAdapter rewardAdapter = new DailyAdapter(false);

    public DailyQuestView(RewardActivity activity) {
        super(activity);
        this.activity = activity;
        View view = inflate(activity, R.layout.view_daily_quest, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        autoDailyBox = (CheckBox) findViewById(R.id.checkBox_auto_daily_quest);
        // The state is set before the listener is attached, so this first setChecked does not
        // write back to the handler.
        autoDailyBox.setChecked(account.getAccountData().custRewardHandler.bDoDailyQuest);
        autoDailyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                account.getAccountData().custRewardHandler.bDoDailyQuest = isChecked;
            }
        });
        pointsText = (TextView) findViewById(R.id.TextView_Points);
        pointsText.setText(activity.getString(R.string.daily_points, account.getAccountData().custRewardHandler.dailyQuest.points));
        ((ListView) findViewById(R.id.daily_step_list)).setAdapter(stepAdapter);
        ((ListView) findViewById(R.id.daily_reward_list)).setAdapter(rewardAdapter);
    }

    public void refresh() {
        if (activity.needsRefresh())
            return;
        // The listener is attached by now and may fire, but it only writes back the value just
        // read from the handler.
        autoDailyBox.setChecked(account.getAccountData().custRewardHandler.bDoDailyQuest);
        pointsText.setText(activity.getString(R.string.daily_points, account.getAccountData().custRewardHandler.dailyQuest.points));
        stepAdapter.notifyDataSetChanged();
        rewardAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flags) {
        if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_REWARD, 0))
            refresh();
    }

    /** A snapshot of the daily quest's steps or of its rewards, one row each in item_quest. */
    public class DailyAdapter extends BaseAdapter {
        private final boolean steps;
        /**
         * The ListView reads only this copy, so changes in dailyQuest appear only after
         * notifyDataSetChanged copies them again.
         */
        private final ArrayList<Object> rows = new ArrayList<>();

        DailyAdapter(boolean steps) {
            this.steps = steps;
            copyRows();
        }

        private void copyRows() {
            rows.clear();
            JsonDailyQuest dailyQuest = account.getAccountData().custRewardHandler.dailyQuest;
            // Rows are typed Object because they hold steps or rewards depending on steps; getView
            // casts them using the same flag.
            rows.addAll(steps ? dailyQuest.steps : dailyQuest.rewards);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids are not tied to a step or reward across copies.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; every branch below sets all three texts, so no old
            // value is left showing.
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_quest, parent, false);
            TextView id = (TextView) convertView.findViewById(R.id.TextView_Id);
            TextView name = (TextView) convertView.findViewById(R.id.TextView_Quest);
            TextView state = (TextView) convertView.findViewById(R.id.TextView_State);
            if (steps) {
                JsonDailyQuestStep step = (JsonDailyQuestStep) rows.get(position);
                id.setText(String.valueOf(step.points));
                name.setText(step.name);
                // Example: curStep 2 and totalStep 5 show as 2/5.
                state.setText(step.curStep + "/" + step.totalStep);
            } else {
                JsonDailyQuestReward reward = (JsonDailyQuestReward) rows.get(position);
                id.setText(String.valueOf(reward.points));
                name.setText(reward.info);
                // A check mark when canGet is true, a cross otherwise.
                state.setText(reward.canGet ? "√" : "×");
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The rows are copied first and the base notify runs after, so the list redraws from
            // the new rows.
            copyRows();
            super.notifyDataSetChanged();
        }
    }
}
