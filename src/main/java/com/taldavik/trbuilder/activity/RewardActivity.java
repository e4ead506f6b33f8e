package com.taldavik.trbuilder.activity;

import android.os.Bundle;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity_base.ViewPagerActivity;
import com.taldavik.trbuilder.ui_view.DailyQuestView;
import com.taldavik.trbuilder.ui_view.QuestView;
import com.taldavik.trbuilder.ui_view.TutorialView;

/**
 * Account rewards: tutorial (0), quests (1) and daily quests (2). "tag.page" picks the page; the
 * pager keeps a page past the last one on the last.
 */
public class RewardActivity extends ViewPagerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (accountController == null || accountController.getAccountData() == null){
			finish();
			return;
		}

		pageViews.add(new TutorialView(this));
		pageViews.add(new QuestView(this));
		pageViews.add(new DailyQuestView(this));

		pageTitles.add(this.getResources().getString(R.string.tutorial));
		pageTitles.add(this.getResources().getString(R.string.quest));
		pageTitles.add(this.getResources().getString(R.string.daily_quest));

		setupPager();
		viewPager.setCurrentItem(getIntent().getIntExtra("tag.page", 0));
	}

	/**
	 * The reward data comes with the account's pages, so it is missing until the villages are read.
	 */
	public boolean needsRefresh(){
		return accountController.getAccountData().villages.size() == 0;
	}

	@Override
	protected void refresh() {
		accountController.getAccountData().accountRefreshDate.setTime(0);
	}

	@Override
	protected void onVillageSelected(int position) {

	}
}
