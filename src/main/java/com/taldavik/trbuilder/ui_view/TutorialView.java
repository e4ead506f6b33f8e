/*
 * Shows the account's tutorial steps and a checkbox that turns the automatic tutorial on or off.
 * The checkbox reads and writes custRewardHandler.bTutorial directly. TutorialStepAdapter keeps
 * its own copy of the step texts and colours steps before the current step green. An UPDATE_REWARD
 * flag reaching onUpdate calls refresh, which recopies the steps and resyncs the checkbox unless
 * the activity reports needsRefresh.
 */
package com.taldavik.trbuilder.ui_view;

import android.annotation.SuppressLint;
import android.graphics.Color;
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
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class TutorialView extends BaseView {

    private final RewardActivity activity;
    private final CheckBox autoTutorialBox;
    private TutorialStepAdapter stepAdapter;

    public TutorialView(RewardActivity activity) {
        super(activity);
        this.activity = activity;

        View view = inflate(activity, R.layout.view_tutorial, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        autoTutorialBox = (CheckBox) findViewById(R.id.checkBox_auto_tutorial);
        // The state is set before the listener is attached, so loading it does not write back.
        autoTutorialBox.setChecked(account.getAccountData().custRewardHandler.bTutorial);
        autoTutorialBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                account.getAccountData().custRewardHandler.bTutorial = isChecked;
            }
        });

        stepAdapter = new TutorialStepAdapter();
        ListView lv = (ListView) findViewById(R.id.tutorial_list);
        lv.setAdapter(stepAdapter);
    }

    public void refresh() {
        // No redraw happens while the activity's needsRefresh returns true.
        if (activity.needsRefresh())
            return;

        stepAdapter.notifyDataSetChanged();
        // setChecked fires the listener, which writes the same value back to bTutorial.
        autoTutorialBox.setChecked(account.getAccountData().custRewardHandler.bTutorial);
    }

    public class TutorialStepAdapter extends BaseAdapter {
        /**
         * A snapshot of the step texts. It changes only through this adapter's
         * notifyDataSetChanged.
         */
        private ArrayList<String> steps = new ArrayList<>();

        public TutorialStepAdapter() {
            steps.addAll(account.getAccountData().custRewardHandler.mTurorial.stepInfo);
        }

        @Override
        public int getCount() {
            return steps.size();
        }

        public Object getItem(int position) {
            return steps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_text, parent, false);

            String step = steps.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.TextView_Text);
            tv.setText(step);
            // Steps whose index is below currentStep are done and shown green, e.g. currentStep 2
            // colours rows 0 and 1.
            if (account.getAccountData().custRewardHandler.mTurorial.currentStep > position)
                tv.setTextColor(Color.GREEN);
            else
                tv.setTextColor(Color.BLACK);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The copy is replaced before the base call, so the list sees the new count and texts.
            steps.clear();
            steps.addAll(account.getAccountData().custRewardHandler.mTurorial.stepInfo);
            super.notifyDataSetChanged();
        }

    }

    @Override
    protected void onUpdate(ArrayList<ClientFlag> flagList) {
        // Reacts only to UPDATE_REWARD with the value 0.
        if (ViewUpdateDispatcher.containsFlag(flagList, ViewUpdateDispatcher.UpdateFlag.UPDATE_REWARD, 0)) {
            refresh();
        }
    }
}
