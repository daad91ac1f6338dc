/*
 * Shows another user's profile and lets the signed-in user follow or unfollow, block or unblock,
 * and report that user, as well as pick a font size. The user arrives as JSON in the fragment
 * arguments, compressed when compression yields bytes. onFragmentReady restores it, then binds the
 * name, status, avatar, country flag and the current follow and block labels from the local
 * relation store. Each action runs click, then confirmation dialog, then server call; on success
 * it updates the local relation store and the label. The local store, not the server, decides
 * which dialog a click opens, and the chosen font size is saved in SettingPrefs as an index from 0
 * to 2.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import app.api.UserManager;
import app.api.UserRelation;
import app.api2.BlockUserApi;
import app.api2.FollowUserApi;
import app.api2.ReportUserRequest;
import app.prefs.SettingPrefs;
import app.util.AppLog;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.ImageLoaderProvider;
import app.util.StringUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.views.CircleImageView;

import java.util.Locale;

public class FragmentFriendInfo extends ChatFragment {
    @BindView(R.id.txt_user_name)
    TextView txtUserName;

    @BindView(R.id.txt_user_status)
    TextView txtUserStatus;

    @BindView(R.id.txt_add_remove_friend)
    TextView txtAddRemoveFriend;

    @BindView(R.id.txt_block_unblock_friend)
    TextView txtBlockUnBlockFriend;

    @BindView(R.id.txt_report_friend)
    TextView txtReportFriend;

    @BindView(R.id.txt_font_size)
    TextView txtFontSize;

    @BindView(R.id.img_avatar)
    CircleImageView imgAvatar;

    @BindView(R.id.img_country)
    ImageView imgCountry;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * currentUser is the signed-in user and friendUser is the profile shown. Both are set in
     * onFragmentReady, and friendUser stays null when the fragment has no arguments.
     */
    PublicUser currentUser;
    PublicUser friendUser;

    /**
     * Local follow and block store, and the settings holder for font size. Both are created in
     * onFragmentReady and used by bindUserInfo, onClick and the result handlers.
     */
    private UserRelation friendDbHelper;
    private SettingPrefs fontSizeSettings;

    /**
     * The keys written depend on the compression outcome: user_compress with is_compress true, or
     * user_friend with is_compress false. onFragmentReady reads the same keys based on that flag.
     */
    public static FragmentFriendInfo newInstance(PublicUser user){
        FragmentFriendInfo fragment = new FragmentFriendInfo();
        Bundle arg = new Bundle();
        Gson gson = new Gson();
        String json = gson.toJson(user);

        // Store the user compressed when possible, otherwise as plain JSON
        byte[] compressed = StringUtils.compress(json);
        // An empty array from compress counts as failure and falls back to the JSON string.
        if (compressed.length > 0){
            arg.putByteArray("user_compress", compressed);
            arg.putBoolean("is_compress", true);
        } else {
            arg.putString("user_friend", json);
            arg.putBoolean("is_compress", false);
        }

        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend_info;
    }

    @Override
    protected void initViews(View rootView) {

    }

    private void onNavigationClick(View view){
        activity.onBackPressed();
    }

    /**
     * context is the one captured when the dialog was shown. With a null context the local store
     * and label are left unchanged and the failure message is shown.
     */
    private void onAddResult(Context context, Object response){
        if (context != null){
            // Recording the follow locally is what makes the next click open the unfriend dialog,
            // because onClick checks the local store.
            UserRelation.create(context).addFollow(currentUser.id, friendUser);
            txtAddRemoveFriend.setText("Remove from friend list");
            showToast("Add success");
        } else {
            showToast("Add failed, try again later");
        }
    }

    private void onAddError(VolleyError error){
        showToast("Add failed, try again later");
    }

    /**
     * Reads the token through UserManager and asks the server to follow friendUser. The result
     * goes to onAddResult or onAddError.
     */
    private void addFriend(Context context, DialogInterface dialog, int which) {
        String token = UserManager.getInstance(context).getLoginData().getToken();
        FollowUserApi.followUser(context, token, friendUser.id,
                response -> {
                    onAddResult(context, response);
                }, error -> {
                    onAddError(error);
                });
    }

    private void onUnfriendResult(Context context, Object response){
        if (context != null){
            // Removing the local follow flips the next click back to the add dialog.
            UserRelation.create(context).removeFollow(currentUser.id, friendUser);
            txtAddRemoveFriend.setText("Add to friend list");
            showToast("UnFriend success");
        } else {
            showToast("UnFriend failed, try again later");
        }
    }

    private void onUnfriendError(VolleyError error){
        showToast("UnFriend failed, try again later");
    }

    private void unfriend(Context context, DialogInterface dialog, int which) {
        String token = UserManager.getInstance(context).getLoginData().getToken();
        FollowUserApi.unfollowUser(context, token, friendUser.id,
                response -> {
                    onUnfriendResult(context, response);
                }, error -> {
                    onUnfriendError(error);
                });
    }

    private void onBlockResult(Context context, Object response){
        if (context != null){
            // The block is stored locally with addBlock, and unblocking removes it. bindUserInfo
            // and onClick read it through isBlocked.
            UserRelation.create(context).addBlock(currentUser.id, friendUser);
            txtBlockUnBlockFriend.setText("UnBlock this user");
            showToast("Block success");
        } else {
            showToast("Block failed, try again later");
        }
    }

    private void onBlockError(VolleyError error){
        showToast("Block failed, try again later");
    }

    private void blockFriend(Context context, DialogInterface dialog, int which) {
        BlockUserApi.blockUser(context,
                loginData.getToken(),
                friendUser.id,
                response ->  onBlockResult(context, response),
                error -> onBlockError(error));
    }

    private void onUnblockResult(Context context, Object response){
        if (context != null){
            UserRelation.create(context).removeBlock(currentUser.id, friendUser);
            txtBlockUnBlockFriend.setText("Block this user");
            showToast("Unblock success");
        } else {
            showToast("Unblock failed, try again later");
        }
    }

    private void unblockFriend(Context context, DialogInterface dialog, int which) {
        BlockUserApi.unblockUser(context,
                loginData.getToken(),
                friendUser.id,
                response ->  onUnblockResult(context, response),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast("Unblock failed, try again later");
                    }
                });
    }

    /**
     * The server must report true and the context must be present for the report to count. An
     * accepted report is also stored as a local block, so reopening this profile shows the unblock
     * label.
     */
    private void onReportResult(Context context, Boolean success){
        if (success && context != null){
            UserRelation.create(context).addBlock(currentUser.id, friendUser);
            showToast("Report success");
        } else {
            showToast("Report failed, try again later");
        }
    }

    private void onReportError(VolleyError error){
        showToast("Report failed, try again later");
    }

    /**
     * Sends the report for friendUser. The outcome goes to onReportResult or onReportError.
     */
    private void onReportConfirmed(Context context, DialogInterface dialog, int which){
        new ReportUserRequest(context, loginData.getToken(), friendUser.id)
                .execute(success -> onReportResult(context, success),
                        error -> onReportError(error));
    }

    /**
     * Only a positive button is set, so dismissing the dialog leaves everything unchanged.
     */
    private void showAddFriendDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add Friend");
        builder.setMessage("Do you want to add this person to your friend list?");
        builder.setPositiveButton("Add friend", (dialog, which) -> {
            addFriend(context, dialog, which);
        });
        builder.show();
    }

    private void showUnfriendDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("UnFriend");
        builder.setMessage("Do you want to remove this person from your friend list?");
        builder.setPositiveButton("UnFriend", (dialog, which) -> {
            unfriend(context, dialog, which);
        });
        builder.show();
    }

    private void showBlockDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Block");
        builder.setMessage("Do you want to block this person. If you block this person, you will no longer receive his messages.");
        builder.setPositiveButton("Block", (dialog, which) -> {
            blockFriend(context, dialog, which);
        });
        // A null listener on the negative button only closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void showUnblockDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Unblock");
        builder.setMessage("Do you want to unblock this person. If you unblock this person, you will be able to receive his messages.");
        builder.setPositiveButton("Unblock", (dialog, which) -> {
            unblockFriend(context, dialog, which);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void showReportDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Block");
        builder.setMessage("Do you want to report this person. You will also no longer receive his messages.");
        builder.setPositiveButton("Report", (dialog, which) -> {
            onReportConfirmed(context, dialog, which);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });
        builder.show();
    }

    /**
     * Maps the stored index to its label: 0 is Small, 1 is Medium and 2 is Large. Any other value
     * also shows Small.
     */
    private void updateFontSizeText(){
        switch (fontSizeSettings.getFontSize()){
            case 0:
                txtFontSize.setText("Small");
                break;
            case 1:
                txtFontSize.setText("Medium");
                break;
            case 2:
                txtFontSize.setText("Large");
                break;
                default:
                    txtFontSize.setText("Small");
                    break;
        }
    }

    private void showFontSizeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String[] sizes = new String[]{"Small", "Medium", "Large"};
        // which is the tapped row index, 0 to 2. It matches the order of sizes and the values
        // updateFontSizeText understands.
        builder.setItems(sizes, (dialog, which) -> {
            onFontSizeSelected(sizes, dialog, which);
        });
        builder.show();
    }

    private void onFontSizeSelected(String[] sizes, DialogInterface dialog, int which){
        AppLog.logInfo("Select position dialog", String.valueOf(which));
        // Saving before updateFontSizeText matters because that method reads the value back from
        // the settings. For example, tapping Large stores 2 and the label becomes Large.
        fontSizeSettings.setFontSize(which);
        updateFontSizeText();
        // The event label is the chosen size name, for example Medium for index 1.
        AnalyticsHelper.logEvent("fragment_info", "change_font", sizes[which]);
    }

    private void setupToolbar(){
        toolbar.setTitle("Details");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> {
            onNavigationClick(view);
        });
    }

    private void bindUserInfo(){
        txtUserName.setText(friendUser.displayName);
        txtUserStatus.setText(friendUser.aboutme);
        imgAvatar.setErrorImageResId(R.drawable.default_avatar);
        imgAvatar.setDefaultImageResId(R.drawable.default_avatar);
        imgAvatar.setImageUrl(friendUser.avatar, ImageLoaderProvider.getImageLoader(getContext(), true));

        // The lowercased country code is used as a drawable resource name, so a code of VN looks
        // up the drawable named vn. A blank code hides the flag instead.
        String countryCode = friendUser.getCountryCode().toLowerCase(Locale.ROOT);
        if (!StringUtils.isBlank(countryCode)){
            imgCountry.setVisibility(View.VISIBLE);
            int resId = AppUtils.getResourceId(getContext(), countryCode, "drawable");
            imgCountry.setImageResource(resId);
        } else {
            imgCountry.setVisibility(View.GONE);
        }

        // Both labels come from the local store only; the server is not asked here.
        if (friendDbHelper.isBlocked(currentUser.id, friendUser)){
            txtBlockUnBlockFriend.setText("UnBlock this user");
        } else {
            txtBlockUnBlockFriend.setText("Block this user");
        }

        if (friendDbHelper.isFollowing(currentUser.id, friendUser)){
            txtAddRemoveFriend.setText("Remove from friend list");
        } else {
            txtAddRemoveFriend.setText("Add to friend list");
        }
    }

    /**
     * One handler serves four views and branches on the id. The add/remove and block/unblock
     * choices are made from the local store at click time, so they follow any change made by an
     * earlier action.
     */
    @OnClick({R.id.txt_add_remove_friend, R.id.txt_block_unblock_friend, R.id.txt_report_friend, R.id.layout_font_size})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_add_remove_friend:
                if (friendDbHelper.isFollowing(currentUser.id, friendUser)){
                    showUnfriendDialog(getContext());
                } else {
                    showAddFriendDialog(getContext());
                }
                break;
            case R.id.txt_block_unblock_friend:
                if (friendDbHelper.isBlocked(currentUser.id, friendUser)){
                    showUnblockDialog(getContext());
                } else {
                    showBlockDialog(getContext());
                }
                break;
            case R.id.txt_report_friend:
                showReportDialog(getContext());
                break;
            case R.id.layout_font_size:
                showFontSizeDialog();
                break;
        }
    }

    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        AnalyticsHelper.logEvent("fragment_info", "open", "open");
        currentUser = loginData.getUser();

        Bundle bundle = getArguments();
        if (bundle != null){
            String friendUserJson = null;
            // The user is restored from whichever key newInstance used, chosen by the is_compress
            // flag.
            if (bundle.getBoolean("is_compress")){
                byte[] compressed = bundle.getByteArray("user_compress");
                friendUserJson = StringUtils.decompress(compressed);
                AppLog.logInfo(getLogTag(), "User friend compress");
            } else {
                friendUserJson = bundle.getString("user_friend");
                AppLog.logInfo(getLogTag(), "User friend doesn't compress");
            }
            Gson gson = new Gson();
            // Gson rebuilds the PublicUser from the JSON, so the profile shown is the state
            // captured when the fragment was created.
            friendUser = gson.fromJson(friendUserJson, PublicUser.class);
        }

        // The helpers are created before bindUserInfo and updateFontSizeText, which both use them.
        friendDbHelper = UserRelation.create(getContext());
        fontSizeSettings = SettingPrefs.getInstance(getContext());
        setupToolbar();
        bindUserInfo();
        updateFontSizeText();
    }
}
