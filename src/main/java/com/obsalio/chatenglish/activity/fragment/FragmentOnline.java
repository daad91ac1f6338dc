/*
 * Shows the activity's online users in a swipe-to-refresh list, with a summary line of the current
 * filter (gender, country, level). The filter is read from DataPrefs when the fragment is ready,
 * and written back when the user picks a new one in DialogFilterFriend. Reloading users is handed
 * to the activity through loadOnlineUsersFiltered. The list is rebuilt from
 * activity.getOnlineUserList() on resume, and whenever a FILTER_CHANGE broadcast arrives while the
 * fragment is resumed. setupAdapter() must run before initFilter(), since initFilter() ends by
 * filling the adapter.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import app.prefs.DataPrefs;
import app.util.StringUtils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.adapter.AdapterOnline;
import com.obsalio.chatenglish.dialog.DialogFilterFriend;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.views.ListSwipeRefreshLayout;

import java.util.ArrayList;

public class FragmentOnline extends OnlineAwareFragment {

    @BindView(R.id.recycler_view_online)
    RecyclerView recyclerViewOnline;
    @BindView(R.id.swipe_refresh)
    ListSwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.txt_target_friend)
    TextView txtTargetFriend;

    private AdapterOnline adapter;
    private FilterFriend filter;

    /**
     * Kept as one final instance so that the object onResume registers is the same one onPause
     * unregisters.
     */
    private final BroadcastReceiver friendUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFriendsUpdated();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_online;
    }

    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        setupSwipeRefresh();
        setupAdapter();
        initFilter();
    }

    @Override
    protected void initViews(View v) {

    }

    private void initFilter() {
        this.filter = DataPrefs.getInstance(getContext()).getFilterFriend();
        updateFilterText();
        loadFriendList();
    }

    @Override
    protected void onOnlineChange() {

    }

    public static FragmentOnline newInstance() {
        return new FragmentOnline();
    }

    private void setupAdapter() {
        this.adapter = new AdapterOnline(requireContext(), 0, new ArrayList<>());
        recyclerViewOnline.setAdapter(adapter);
        adapter.setItemClickListener(position -> onFriendClick(position));
    }

    private void setupSwipeRefresh() {

        // A pull asks the activity for a filtered reload; its callbacks only stop the spinner and
        // show a toast, and do not reload the list themselves.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshFriends());

        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.holo_blue_bright),
                getResources().getColor(R.color.holo_green_light),
                getResources().getColor(R.color.holo_blue_dark),
                getResources().getColor(R.color.holo_orange_light));

        swipeRefreshLayout.setRecyclerView(recyclerViewOnline);
    }

    private void onFriendClick(int position) {
        // Only positions below the current item count open a chat; the chosen user's FragmentChat
        // is shown through the activity.
        if (position < adapter.getItemCount()) {
            PublicUser user = adapter.getUser(position);
            activity.showFragment(FragmentChat.newInstance(user), true);
        }
    }


    private void refreshFriends() {
        activity.loadOnlineUsersFiltered(new ChatActivity.LoadCallback() {
            @Override
            public void onFailure() {
                swipeRefreshLayout.setRefreshing(false);
                showToast("Cannot connect to server");
            }

            @Override
            public void onSuccess() {
                swipeRefreshLayout.setRefreshing(false);
                showToast("Update success");
            }
        });
    }

    @OnClick(R.id.layout_setting_friend)
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_setting_friend) {
            // The dialog receives the current filter and the activity's online users, and its
            // chosen filter goes to applyFilter.
            new DialogFilterFriend(requireContext(), filter, activity.getOnlineUsers(), newFilter -> applyFilter(newFilter)).show();
        }
    }

    private void applyFilter(FilterFriend filter) {
        // Persisted first so that initFilter() on a later start reads the new choice; the load
        // callbacks here only show a toast.
        DataPrefs.getInstance(requireContext()).setFilterFriend(filter);
        this.filter = filter;
        updateFilterText();
        activity.loadOnlineUsersFiltered(new ChatActivity.LoadCallback() {
            @Override
            public void onFailure() {
                showToast("Cannot connect to server");
            }

            @Override
            public void onSuccess() {
                showToast("Update success");
            }
        });
    }

    private void loadFriendList() {
        // Clears and refills instead of merging, so the adapter mirrors the activity's current
        // list; a null or empty list leaves it empty, and notifyDataSetChanged runs in every case.
        adapter.clearUsers();
        ArrayList<PublicUser> users = activity.getOnlineUserList();
        if (users != null && users.size() > 0) {
            adapter.addUsers(users);
        }
        adapter.notifyDataSetChanged();
    }

    private void onFriendsUpdated() {
        // adapter stays null until onFragmentReady has run, so a broadcast that arrives earlier is
        // ignored.
        if (adapter != null) {
            swipeRefreshLayout.setRefreshing(false);
            loadFriendList();
        }
    }

    private void updateFilterText() {
        String gender = filter.getGender();
        // A blank gender shows both genders; otherwise only the first letter is upper-cased, for
        // example male becomes Male.
        String genderText = StringUtils.isBlank(gender) ? "Male - Female" : gender.substring(0, 1).toUpperCase() + gender.substring(1);

        String location = filter.getLocation();
        String locationText = location;
        if (StringUtils.isBlank(location)) {
            locationText = "All country";
        } else {
            // The stored location is looked up in PublicUser's country table; when the index is
            // below 0, the raw stored value is shown.
            int index = PublicUser.getIndexCountry(filter.getLocation());
            if (index >= 0) {
                locationText = PublicUser.COUNTRY_NAME[index];
            }
        }

        // The level is used directly as an index into the levels string array, so it must lie
        // within that array; the text reads like "Male, All country, " followed by the level name.
        txtTargetFriend.setText(String.format("%s, %s, %s", genderText, locationText, requireContext().getResources().getStringArray(R.array.levels)[filter.getLevel()]));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (friendUpdateReceiver != null) {
            // Pairs with the registration in onResume, so each resume and pause cycle adds and
            // removes the receiver once.
            activity.unregisterReceiver(friendUpdateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so the list updates from broadcasts only while the fragment
        // is resumed; the list is refilled here with what arrived while it was not.
        activity.registerReceiver(friendUpdateReceiver, new IntentFilter("FILTER_CHANGE"));
        loadFriendList();
    }

}
