/*
 * Hosts the main screen: a ViewPager of four child fragments (recent, online, friends, profile)
 * and a TabLayout whose icon tints mark the selected page. When onFragmentReady is called,
 * setupAdapter() must run before setupTabs(). That order matters because setupWithViewPager builds
 * the tabs from the adapter's pages, and getTabAt(0..3) then expects all four to exist. Selecting
 * a tab also logs an analytics event named after that tab's title.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import app.util.AnalyticsHelper;

import com.google.android.material.tabs.TabLayout;
import com.obsalio.chatenglish.R;

import java.util.ArrayList;

public class FragmentHome extends ChatFragment {

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.view_pager)
    ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initViews(View v) {

    }

    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        setupAdapter();
        setupTabs();
    }

    private void setupAdapter() {
        // The child fragment manager is used because the pages are nested in this fragment; the
        // list starts empty and is filled in tab order, so page i matches tab i and titles[i].
        HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager(), new ArrayList<ChatFragment>());
        adapter.addFragment(FragmentRecent.newInstance());
        adapter.addFragment(FragmentOnline.newInstance());
        adapter.addFragment(FragmentFriend.newInstance());
        adapter.addFragment(ProfileHolderFragment.newInstance());
        viewPager.setAdapter(adapter);
        // A limit of 4 with four pages keeps every page's fragment alive while switching tabs,
        // because no page is ever more than three positions away.
        viewPager.setOffscreenPageLimit(4);
    }

    private void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
        final int white = ContextCompat.getColor(getContext(), R.color.white);
        final int primaryLight = ContextCompat.getColor(getContext(), R.color.colorPrimaryLight);

        // Tab 0 starts white as the selected page and the rest start in the lighter primary
        // colour; the listener below swaps the tints as the selection changes.
        TabLayout.Tab recent = tabLayout.getTabAt(0);
        recent.setIcon(R.drawable.tab_recent);
        recent.getIcon().setColorFilter(white, PorterDuff.Mode.SRC_IN);

        TabLayout.Tab online = tabLayout.getTabAt(1);
        online.setIcon(R.drawable.tab_online);
        online.getIcon().setColorFilter(primaryLight, PorterDuff.Mode.SRC_IN);

        TabLayout.Tab friend = tabLayout.getTabAt(2);
        friend.setIcon(R.drawable.tab_friend);
        friend.getIcon().setColorFilter(primaryLight, PorterDuff.Mode.SRC_IN);

        TabLayout.Tab profile = tabLayout.getTabAt(3);
        profile.setIcon(R.drawable.tab_account);
        profile.getIcon().setColorFilter(primaryLight, PorterDuff.Mode.SRC_IN);

        final String[] titles = {"Recent", "Online", "Friends", "Profile"};
        // Extending ViewPagerOnTabSelectedListener means the super calls still move the pager to
        // the tapped page; the overrides only add tinting and logging.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(white, PorterDuff.Mode.SRC_IN);
                // Keeps the titles lookup in range; for example, position 2 logs the event
                // tab_Friends with action open.
                if (tab.getPosition() >= 0 && tab.getPosition() < titles.length) {
                    AnalyticsHelper.logEvent("tab_" + titles[tab.getPosition()], "open", "");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(primaryLight, PorterDuff.Mode.SRC_IN);

            }
        });
    }

    public static class HomePagerAdapter extends FragmentPagerAdapter {

        private final ArrayList<ChatFragment> fragments;

        public HomePagerAdapter(FragmentManager fm, ArrayList<ChatFragment> fragments) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the
            // resumed state, so a page's onResume work runs when that page is shown.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        // Number of pages.
        @Override
        public int getCount() {
            return fragments.size();
        }

        // Page fragment at the given position.
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * No notifyDataSetChanged() is issued here, so pages are added before the adapter is
         * attached, as setupAdapter() does.
         */
        public void addFragment(ChatFragment fragment) {
            fragments.add(fragment);
        }
    }
}
