/*
 * Shows other users' profiles and lets the viewer follow or report them. showUserProfile looks the
 * user up by id and passes the result to showProfileDialog, which fills in name, about text,
 * country and flag, level and avatar. Follow and report each call the server with the login token,
 * and on success record the relation locally in UserRelation under the viewer's own id. showToast
 * is the shared message helper, and it does nothing when the context or message is null.
 */
package com.obsalio.chatenglish.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.api.UserManager;
import app.api.UserRelation;
import app.api2.FollowUserApi;
import app.api2.ReportUserRequest;
import app.api2.UserInfoRequest;
import app.util.AppUtils;
import app.util.ImageLoaderProvider;
import app.util.StringUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.model.PublicUser;

import java.util.Locale;

public class UserDialogs {
    public static void showToast(Context context, String message, boolean longDuration) {
        if (context == null || message == null) {
            return;
        }
        int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        try {
            Toast.makeText(context, message, duration).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a successful server report adds the local block; a false result or a network error just
     * shows a failure toast, and Cancel does nothing.
     */
    private static void showReportDialog(final Context context, PublicUser ownUser, final PublicUser user)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Block");
        builder.setMessage("Do you want to report this person. You will also no longer receive his messages.");
        builder.setPositiveButton("Report", (dialog, which) -> {
            ReportUserRequest request = new ReportUserRequest(context, UserManager.getInstance(context).getLoginData().getToken(), user.id);
            request.execute(success -> {
                if (success) {
                    UserRelation.create(context).addBlock(ownUser.id, user);
                    UserDialogs.showToast(context, "Report success", false);
                } else {
                    UserDialogs.showToast(context, "Report failed, try again later", false);
                }
            }, error -> {
                UserDialogs.showToast(context, "Report failed, try again later", false);
            });
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Needs a logged-in session, because the viewer's own user comes from the login data.
     */
    public static void showProfileDialog(final Context context, final PublicUser user) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        final PublicUser ownUser = UserManager.getInstance(context).getLoginData().getUser();

        // Inflate profile view
        View dialogProfile = LayoutInflater.from(context).inflate(R.layout.dialog_profile, null);
        NetworkImageView profileImage = dialogProfile.findViewById(R.id.img_avatar);
        TextView profileUsername = dialogProfile.findViewById(R.id.tv_username);
        TextView profileAbout = dialogProfile.findViewById(R.id.tv_about_me);
        TextView profileCountry = dialogProfile.findViewById(R.id.tv_country);
        TextView btnClose = dialogProfile.findViewById(R.id.tv_close);
        TextView txtLevel = dialogProfile.findViewById(R.id.tv_level);
        ImageView btnAddFriend = dialogProfile.findViewById(R.id.img_add_friend);
        TextView btnReport = dialogProfile.findViewById(R.id.img_report_user);
        ImageView imgCountry = dialogProfile.findViewById(R.id.img_country);

        // Binding user
        profileUsername.setText(user.displayName);
        profileAbout.setText(StringUtils.isBlank(user.aboutme) ? "" : user.aboutme);
        profileCountry.setText(user.getCountryName());
        // Caps the level at 4 to index the levels array, so level 7 shows levels[4].
        int level = user.level;
        if (level > 4) {
            level = 4;
        }
        String[] levels = context.getResources().getStringArray(R.array.levels);
        txtLevel.setText(levels[level]);

        // Load avatar
        String avatarUrl = user.avatar;
        // Only URLs ending in "sz=50" change: the last two characters are replaced, so "...?sz=50"
        // becomes "...?sz=150". Other URLs are loaded as they are.
        if (avatarUrl != null && avatarUrl.endsWith("sz=50")) {
            avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 2) + "150";
        }
        profileImage.setErrorImageResId(R.drawable.default_avatar);
        profileImage.setDefaultImageResId(R.drawable.default_avatar);
        profileImage.setImageUrl(avatarUrl, ImageLoaderProvider.getImageLoader(context, true));

        // Flag
        String code = user.getCountryCode().toLowerCase(Locale.ROOT);
        if (!StringUtils.isBlank(code)) {
            int resId = AppUtils.getResourceId(context, code, "drawable");
            imgCountry.setImageResource(resId);
        } else {
            imgCountry.setVisibility(View.INVISIBLE);
        }

        // If already followed, hide add friend
        boolean isAlreadyFriend = UserRelation.create(context).isFollowing(ownUser.id ,user);
        if (isAlreadyFriend) {
            btnAddFriend.setVisibility(View.GONE);
        } else {
            btnAddFriend.setVisibility(View.VISIBLE);
        }
        btnAddFriend.setOnClickListener(v -> {
            String token = UserManager.getInstance(context).getLoginData().getToken();
            // On success the follow is stored locally and the button hidden, so it cannot be
            // pressed again.
            FollowUserApi.followUser(context, token, user.id, response -> {
                if (context != null) {
                    UserRelation.create(context).addFollow(ownUser.id, user);
                    btnAddFriend.setVisibility(View.GONE);
                    UserDialogs.showToast(context, "Add success", false);
                } else {
                    UserDialogs.showToast(context, "Add error, try again later", false);
                }
            }, error -> {
                UserDialogs.showToast(context, "Add error, try again later", false);
            });
        });
        btnReport.setOnClickListener(v -> {
            showReportDialog(context, ownUser, user);
        });

        // Create
        alertDialog.setView(dialogProfile);
        // Created before the close listener is set, because that listener dismisses this instance.
        final AlertDialog customDialog = alertDialog.create();

        btnClose.setOnClickListener(v -> customDialog.dismiss());
        customDialog.setCancelable(true);
        // Makes the window background transparent so only the inflated layout's own drawing shows.
        customDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        customDialog.show();
    }

    /**
     * Looks the user up by id, then shows the profile dialog. A failed lookup shows nothing.
     */
    public static void showUserProfile(final Context context, int userId) {
        // An error response is ignored as well, so the caller gets no signal either way.
        new UserInfoRequest(context, UserManager.getInstance(context).getLoginData().getToken(), userId).execute(user -> {
            if (user != null) {
                showProfileDialog(context, user);
            }
        }, error -> { });
    }

    public static void doNothing(Context context, int pos) {

    }
}
