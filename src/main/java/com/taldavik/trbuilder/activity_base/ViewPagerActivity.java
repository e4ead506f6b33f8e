/*
 * Adds a tabbed pager inside the title-bar activity's content container. onCreate inflates the
 * pager layout into that container and finds its tab bar; subclasses fill pageViews and pageTitles
 * and then call setupPager, which binds the adapter and tabs to the ViewPager. currentPage tracks
 * the active page view: a page change moves the active flag from the old page to the new one,
 * pause clears it on all pages, and resume restores it on currentPage only.
 */
package com.taldavik.trbuilder.activity_base;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.ui_view.BaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides sliding view within the view container
 */
public abstract class ViewPagerActivity extends TitleHandleActivity{

    /**
     * pageViews and pageTitles are parallel: pageTitles[i] is the tab label for pageViews[i]. The adapter
     * keeps these same list objects, so both must be filled before setupPager.
     */
    protected final List<BaseView> pageViews = new ArrayList<>();
    protected final List<String> pageTitles = new ArrayList<>();
    protected int currentPage = 0;
    protected ViewPager viewPager;
    protected TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    protected RelativeLayout resourceInfoLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets up containerLayout; the ids looked up next live
        // inside this inflated layout.
        setContentLayout(R.layout.activity_viewpager);

        resourceInfoLayout = (RelativeLayout) findViewById(R.id.LinearLayout_ResourceInfo);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        titleBar.setFields(59);
        // TitleHandleActivity may call finish() when there is no controller, but onCreate keeps
        // running, so the controller is checked here.
        if(accountController != null) {
            titleBar.setTitle(accountController.account.name);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    protected void setupPager(){
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        pagerAdapter = new TabPagerAdapter(this, pageViews, pageTitles);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds one tab per page, each labelled by getPageTitle from
        // pageTitles.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentPage still holds the previous position here; swiping from tab 0 to tab 2
                // deactivates page 0, then activates page 2.
                pageViews.get(currentPage).setActive(false);
                currentPage = position;
                pageViews.get(currentPage).setActive(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onPause() {
        for(BaseView bv : pageViews){
            bv.setActive(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Every page is cleared before one is set, so at most one page is active; the bound check
        // skips activation when no pages have been added yet.
        for(BaseView bv : pageViews){
            bv.setActive(false);
        }
        if(currentPage < pageViews.size()){
            pageViews.get(currentPage).setActive(true);
        }
        super.onResume();
    }

    /**
     * Adapter class to handle view pager
     */
    public class TabPagerAdapter extends PagerAdapter{

        private final Context context;
        private final List<BaseView> views;
        private final List<String> titles;

        public TabPagerAdapter(Context context, List<BaseView> views, List<String> titles){
            this.context = context;
            this.views = views;
            this.titles = titles;
        }
        @Override
        public int getCount() {
            return views.size();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page object is the BaseView itself, which is why isViewFromObject can compare by
            // identity; the same instance is added again each time the pager recreates that
            // position.
            container.addView(views.get(position));
            return views.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
