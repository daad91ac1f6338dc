/*
 * Shows the signed-in user's profile and lets the user change their avatar and online status.
 * onFragmentReady fills the views through bindProfile and then wires the edit button. Tapping the
 * avatar opens DialogChangeAvatar with request code 1001, and the picked image comes back in
 * onActivityResult. That result goes to an AvatarUploadTask on a background thread, which decodes
 * a size-limited bitmap and posts it back to the main thread. There the bitmap is written to a
 * JPEG file and uploaded through UserManager. The online switch stores its state in SettingPrefs,
 * which bindProfile reads to restore the switch.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import app.api.UserManager;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;
import app.util.AppLog;
import app.util.StringUtils;
import app.util.DateFormatUtils;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.ImageLoaderProvider;
import app.callbacks.ResponseCallback;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.dialog.DialogChangeAvatar;
import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.views.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragmentProfile extends ChatFragment {
    @BindView(R.id.tv_username)
    TextView tvUsername;

    @BindView(R.id.tv_about_me)
    TextView tvAboutMe;

    @BindView(R.id.tv_country)
    TextView tvCountry;

    @BindView(R.id.tv_birthday)
    TextView tvBirthday;

    @BindView(R.id.tv_level)
    TextView tvLevel;

    @BindView(R.id.img_country)
    ImageView imgCountry;

    @BindView(R.id.btn_edit)
    Button btnEdit;

    @BindView(R.id.img_avatar)
    CircleImageView imgAvatar;

    @BindView(R.id.switch_online)
    Switch switchOnline;

    public static FragmentProfile newInstance() {
        return new FragmentProfile();
    }

    /**
     * Called from onFragmentReady after bindProfile, so the bound views are already filled when
     * the edit listener is attached.
     */
    private void setupListeners() {
        btnEdit.setOnClickListener(this::onEditClick);
    }

    /**
     * Logs the tap, then hands control to the parent fragment, which shows the profile editor.
     */
    private void onEditClick(View view) {
        AnalyticsHelper.logEvent("fragment_profile", "edit_button", "edit");
        notifyParentFragment();
    }

    @Override
    protected void initViews(View view) {
    }

    /**
     * Tells the host activity first, then saves the choice in SettingPrefs so the next bindProfile
     * restores the same switch state and label.
     */
    private void onOnlineToggled(CompoundButton buttonView, boolean isChecked) {
        activity.setOnlineStatus(isChecked);
        SettingPrefs.getInstance(getContext()).setOnline(isChecked);
        if (isChecked) {
            switchOnline.setText("Online");
        } else {
            switchOnline.setText("Offline");
        }
        AnalyticsHelper.logEvent("fragment_profile", "change_online", String.valueOf(isChecked));
    }

    @Override
    protected void onFragmentReady() {
        DataPrefs.getInstance(getContext());
        // bindProfile must run before setupListeners; it also attaches the switch listener itself.
        bindProfile();
        setupListeners();
    }

    /**
     * Returns the longer side of the display in pixels, capped at 2048, as the decode size for a
     * picked avatar. For example, 1080x2340 gives 2340, capped to 2048, while 720x1280 gives 1280.
     */
    public int getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        int size = Math.max(width, height);

        return Math.min(size, 2048);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry an Intent are handled, so a cancelled picker does
        // nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // 1001 is the request code that onClick passes to
                // DialogChangeAvatar.showAvatarDialog.
                case 1001:
                    Uri uri = data.getData();

                    Context context = getContext();
                    if (context != null) {
                        // Decoding the image can be slow and memory heavy, so it runs off the main
                        // thread; the task posts its results back through its own main-looper
                        // Handler.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(new AvatarUploadTask(context, uri, getScreenSize()));
                        // its thread ends once the task is done
                        executor.shutdown();
                    }

                    break;
            }
        }
    }

    /**
     * The ViewBinding class attaches this to both views through debouncing listeners, so the view
     * id decides which action runs.
     */
    @OnClick({R.id.btn_setting, R.id.img_avatar})
    public void onClick(View view) {
        if (view.getId() == R.id.btn_setting) {
            activity.showFragment(FragmentSetting.newInstance(), true);
        } else if (view.getId() == R.id.img_avatar) {
            AnalyticsHelper.logEvent("fragment_profile", "dialog_profile", "open");
            // Passes the current avatar URL to the dialog; the chosen image returns through
            // onActivityResult with the same request code.
            DialogChangeAvatar.showAvatarDialog(this, 1001, imgAvatar.getImageURL());
        }
    }

    protected void bindProfile() {
        // Stops here when handleMissingLogin() returns true, so the rest can rely on loginData
        // holding a user.
        if (handleMissingLogin()) return;
        PublicUser user = loginData.getUser();
        tvUsername.setText(user.displayName);

        // Blank profile fields show a prompt text instead of an empty label.
        tvAboutMe.setText(StringUtils.isBlank(user.aboutme) ? "Update your status" : user.aboutme);
        tvCountry.setText(loginData.getUser().getCountryName());
        tvBirthday.setText(StringUtils.isBlank(user.birthDay) ? "Update your birthday" : DateFormatUtils.toMonthNameDate(user.birthDay));

        String[] levels = getResources().getStringArray(R.array.levels);
        int level = user.level;

        // Levels above 4 are clamped to index 4 of R.array.levels; for example, level 7 shows the
        // same entry as level 4.
        if (level > 4) {
            level = 4;
        }

        tvLevel.setText(levels[level]);


        // Ask for the larger avatar size ("sz=50" -> "sz=150")
        String avatar = user.avatar;
        if (avatar != null && avatar.endsWith("sz=50")) {
            // Dropping the last two characters keeps the "sz=" prefix, so appending "150" yields
            // "...sz=150".
            avatar = avatar.substring(0, avatar.length() - 2) + "150";
        }


        AppLog.logVerbose(getLogTag(), "loadAndShowProfile: avatar:" + avatar);

        // Both placeholder images are set before loadImage so they apply to this load.
        imgAvatar.setErrorImageResId(R.drawable.default_avatar);
        imgAvatar.setDefaultImageResId(R.drawable.default_avatar);


        imgAvatar.loadImage(avatar, ImageLoaderProvider.getImageLoader(getContext(), true));

        // The lowercased country code is used as a drawable resource name to find the flag image.
        String countryCode = loginData.getUser().getCountryCode().toLowerCase(Locale.ROOT);

        if (!StringUtils.isBlank(countryCode)) {
            imgCountry.setImageResource(AppUtils.getResourceId(getContext(), countryCode, "drawable"));
        } else {
            // INVISIBLE keeps the flag's space in the layout, so the neighbouring views do not
            // shift.
            imgCountry.setVisibility(View.INVISIBLE);
        }

        boolean isOnline = SettingPrefs.getInstance(getContext()).isOnline();
        // On the first bind no listener is attached yet, so restoring the saved state here does
        // not call onOnlineToggled.
        switchOnline.setChecked(isOnline);
        if (isOnline) {
            switchOnline.setText("Online");
        } else {
            switchOnline.setText("Offline");
        }

        switchOnline.setOnCheckedChangeListener(this::onOnlineToggled);
    }

    /**
     * Does nothing unless the parent is a ProfileHolderFragment.
     */
    public void notifyParentFragment() {
        Fragment parentFragment = this.getParentFragment();

        if (parentFragment instanceof ProfileHolderFragment) {
            ((ProfileHolderFragment) parentFragment).showUpdateProfile();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile;
    }

    /**
     * An inner class, so it can update imgAvatar and call the fragment's showToast. run executes
     * on the executor thread, and all UI work is posted to the main looper.
     */
    public class AvatarUploadTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        Context context;

        Uri uri;
        int size;

        public AvatarUploadTask(Context context, Uri uri, int size) {
            this.context = context;
            this.uri = uri;
            this.size = size;
        }

        @Override
        public void run() {
            int maxSize = com.isseiaoki.simplecropview.util.Utils.getMaxSize();
            // The request is limited both by the screen-derived size and by the crop library's
            // maximum size.
            int requestSize = Math.min(size, maxSize);

            try {
                Bitmap bitmap = com.isseiaoki.simplecropview.util.Utils.decodeSampledBitmapFromUri(context, uri, requestSize);
                handler.post(() -> onBitmapReady(bitmap));
            } catch (OutOfMemoryError | Exception exc) {
                exc.printStackTrace();
                handler.post(() -> showToast("Cannot read this image"));
            }
        }

        /**
         * Runs on the main thread through the handler, so the progress dialog and callbacks in
         * uploadAvatar are created there.
         */
        private void onBitmapReady(Bitmap bitmap) {
            uploadAvatar(bitmap);
        }

        private void uploadAvatar(Bitmap bitmap) {
            AnalyticsHelper.logEvent("fragment_profile", "change_avatar", "start_upload");

            // Uses a single fixed file in the app's private files directory, which each upload
            // overwrites.
            String filename = context.getFileStreamPath("avatar_temp.jpg").getAbsolutePath();
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(filename);
                // Compresses to JPEG at quality 50 to keep the uploaded file small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            } catch (Exception exc) {
                exc.printStackTrace();
                // nothing is uploaded from a file that was not written
                showToast("Upload failed, try again later");
                return;
            } finally {
                // The stream is closed on both the success and failure paths; an error while
                // closing is only printed.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }

            // The dialog is shown before the upload starts, and both callbacks dismiss it.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Uploading your avatar...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            UserManager.getInstance(context).uploadAvatar(context, new File(filename), new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    AppLog.logInfo(getLogTag(), "On Upload success :" + result);
                    AnalyticsHelper.logEvent("fragment_profile", "change_avatar", "success");

                    // Shows the bitmap that was just uploaded, without fetching the new avatar
                    // from the server.
                    imgAvatar.setLocalImageBitmap(bitmap);

                    try {
                        // dismiss is guarded because it can throw when the dialog's window is
                        // already gone.
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        AppLog.logDebug(getLogTag(), "");
                    }
                }

                @Override
                public void onError(ApiResponse.ResponseError error) {
                    AnalyticsHelper.logEvent("fragment_profile", "change_avatar", "failed");
                    AppLog.logDebug(getLogTag(), "On Upload error :" + error.getTitle());
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        AppLog.logDebug(getLogTag(), "");
                    }
                }
            });


        }
    }
}
