/*
 * Shows the signed-in user's followed users in a swipe-to-refresh list, each marked online or not.
 * When the fragment is ready it wires the refresh control and the adapter, then fills the list
 * from the locally stored follow list; it asks the server only if that list is null or empty. A
 * server fetch replaces the list, saves it locally and stops the refresh spinner. Swipe refresh
 * and the adapter's retry action also start a fetch, and the retry flag decides whether a toast
 * reports the outcome. Online flags come from the host activity's online-user map, keyed by user
 * id, and are recomputed whenever onOnlineChange fires.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import app.api.UserRelation;
import app.api2.FollowingUsersRequest;
import app.util.AppLog;

import com.android.volley.VolleyError;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.adapter.AdapterOnline;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.views.ListSwipeRefreshLayout;

import java.util.ArrayList;

public class FragmentFriend extends OnlineAwareFragment {
    @BindView(R.id.recycler_view_friend)
    RecyclerView recyclerViewFriend;

    @BindView(R.id.swipe_refresh)
    ListSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in setupAdapter during onFragmentReady and null before that, which onOnlineChange
     * checks for.
     */
    private AdapterOnline onlineAdapter;

    private void loadCachedFriends() {
        AppLog.logInfo("FragmentFriend", "Update from itself");
        UserRelation friendDb = UserRelation.create(getContext());
        int myId = loginData.getUser().id;
        final ArrayList<PublicUser> users = friendDb.getFollowList(myId);
        // An empty cache falls through to a quiet fetch with retry false, so the first load shows
        // no toast whether it succeeds or fails.
        if (users == null || users.size() == 0){
            fetchFriends(false);
            return;
        }

        SparseArray<String> mapSession = activity.getOnlineUsers();

        for (PublicUser user : users){
            // A user is online when its id is a key in the map. indexOfKey returns a negative
            // value for an absent key: id 42 missing gives -1, so isOnline is false.
            user.isOnline = mapSession.indexOfKey(user.id) >= 0;
        }

        // Clearing before adding replaces the list instead of appending to it.
        onlineAdapter.clearUsers();
        onlineAdapter.addUsers(users);
    }

    /**
     * retry is true for refreshes the user starts and false for the initial load. It only controls
     * whether toasts appear.
     */
    private void fetchFriends(boolean retry){
        final Context context = getContext();
        String token = loginData.getToken();
        // The context is captured when the request starts and passed to onFriendsFetched, which
        // does nothing if it was null.
        new FollowingUsersRequest(context, token)
                .execute(users -> {
                    onFriendsFetched(context, retry, users);
                }, error -> onFetchError(retry, error));
    }

    public static FragmentFriend newInstance() {
        return new FragmentFriend();
    }

    private void setupAdapter(){
        onlineAdapter = new AdapterOnline(getContext(), 1, new ArrayList<>());
        recyclerViewFriend.setAdapter(onlineAdapter);

        onlineAdapter.setItemClickListener(position -> {
            onFriendClick(position);
        });

        onlineAdapter.setRetryListener(() -> {
            onRetry();
        });
    }

    private void setupSwipeRefresh(){
        swipeRefreshLayout.setOnRefreshListener(() -> {
            onSwipeRefresh();
        });

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.holo_blue_bright),
                getResources().getColor(R.color.holo_green_light),
                getResources().getColor(R.color.holo_blue_dark),
                getResources().getColor(R.color.holo_orange_light));

        swipeRefreshLayout.setRecyclerView(recyclerViewFriend);
    }

    private void onFriendsFetched(Context context,  boolean retry, ArrayList<PublicUser> users){
        // With no context the whole result is dropped, including the spinner reset below.
        if (context == null) return;

        SparseArray<String> mapSession = activity.getOnlineUsers();

        for (PublicUser user : users){
            user.isOnline = mapSession.indexOfKey(user.id) >= 0;
        }

        onlineAdapter.clearUsers();
        onlineAdapter.addUsers(users);

        UserRelation friendDb = UserRelation.create(context);
        int myId = loginData.getUser().id;
        // The fresh list is saved under the current user's id, so the next loadCachedFriends reads
        // it instead of fetching.
        friendDb.saveFollowList(myId, users);

        swipeRefreshLayout.setRefreshing(false);
        if (retry){
            showToast("Update success");
        }
    }

    private void onFetchError(boolean retry, VolleyError error){
        swipeRefreshLayout.setRefreshing(false);
        if (retry){
            showToast("Cannot connect to server");
        }
    }

    private void onFriendClick(int position){
        FragmentChat fragment = FragmentChat.newInstance(onlineAdapter.getUser(position));
        activity.showFragment(fragment, true);
    }

    private void onRetry() {
        fetchFriends(true);
    }

    private void onSwipeRefresh() {
        fetchFriends(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend;
    }

    @Override
    protected void initViews(View rootView) {

    }

    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        // Setup stops here when handleMissingLogin reports it handled a missing login. The steps
        // below depend on loginData.
        if (handleMissingLogin()) return;

        // The adapter must exist before loadCachedFriends fills it, and swipe refresh is wired to
        // the list before either runs.
        setupSwipeRefresh();
        setupAdapter();
        loadCachedFriends();
    }


    @Override
    protected void onOnlineChange() {
        AppLog.logInfo("FragmentFriend", "Update online status from receiver");

        // The adapter is null until onFragmentReady runs, so online changes that arrive before
        // then are ignored.
        if (onlineAdapter != null){
            if (onlineAdapter.getUsers() != null) {
                SparseArray<String> mapOnlines = activity.getOnlineUsers();
                for (PublicUser user : onlineAdapter.getUsers()){
                    user.isOnline = mapOnlines.indexOfKey(user.id) >= 0;
                }
            }

            // Redraws every row, since any number of online flags may have changed.
            onlineAdapter.notifyDataSetChanged();
        }
    }
}
