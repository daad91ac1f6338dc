/*
 * Runs the entry screen. A remote-config check first picks one outcome: a maintenance dialog, a
 * switch-app or update dialog, or, after a delay, the login state. If a user is already logged in,
 * the screen forwards straight to ChatActivity; otherwise it shows Google and Facebook sign-in.
 * Both providers end in signInOnUiThread, which hands a LoginCredentials to UserManager.login
 * while the shared progress dialog is showing. A successful server login opens the chat, signs out
 * of both social sessions and finishes this activity. A launch intent whose is_restart_app extra
 * is 100 skips the config check and shows the login state at once, with no fade.
 */
package com.obsalio.chatenglish.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.api.UserManager;
import app.callbacks.ResponseCallback;
import app.util.AnalyticsHelper;
import app.util.AppLog;
import app.util.AppUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.victor.loading.newton.NewtonCradleLoading;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.dialog.MaintenanceDialogs;
import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.LoginData;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity {
    /**
     * Built once in setupGoogleSignIn and used twice: to start the sign-in intent and to sign out
     * after a server login.
     */
    private GoogleSignInClient googleSignInClient;
    private UserManager authRepository;
    @BindView(R.id.btn_login_fb)
    LoginButton loginButton;
    @BindView(R.id.txt_confirm_term)
    TextView txtConfirm;
    @BindView(R.id.layout_loading)
    View layoutLoading;
    @BindView(R.id.layout_login_action)
    View layoutLoginAction;
    @BindView(R.id.newton_cradle_loading)
    NewtonCradleLoading newtonCradleLoading;
    /**
     * Assigned only in setupRemoteConfig, so it stays null on the restart path;
     * onRemoteConfigFetched and checkAppVersion run only after that assignment.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Gets every activity result whose request code is not REQ_SIGN_IN_GOOGLE and routes it to the
     * FacebookCallback registered in setupFacebookLogin.
     */
    private CallbackManager callbackManager;
    /**
     * Created in initViews and reused for every sign-in attempt; signInWithServer shows it, and
     * the login callbacks and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;
    private static final String TAG = "LoginRegisterActivity";
    /**
     * Lets onActivityResult tell a Google sign-in result apart from all other results, which go to
     * Facebook.
     */
    private static final int REQ_SIGN_IN_GOOGLE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding must come before initViews and initAuth, because both use bound views such as
        // txtConfirm and loginButton.
        ButterKnife.bind(this);
        initViews();
        initAuth();

        Intent intent = getIntent();
        // getIntExtra falls back to 0, so only an explicit value of 100 takes the fast path; any
        // other launch runs the full remote-config check.
        if (intent != null && intent.getIntExtra("is_restart_app", 0) == 100) {
            updateLoginState(false);
        } else {
            setupRemoteConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initViews() {
        // Makes links inside the terms text respond to taps.
        txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());

        // init progress dialog to show later
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
    }

    private void initAuth() {
        authRepository = UserManager.getInstance(this);
        setupGoogleSignIn();
        setupFacebookLogin();
    }

    private void setupFacebookLogin() {
        AppLog.logInfo(TAG, "init Facebook");
        callbackManager = CallbackManager.Factory.create();
        // The access token granted for these permissions is what onSuccess sends to the server.
        loginButton.setPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                AppLog.logInfo(TAG, "Facebook onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                AppLog.logInfo(TAG, "facebook error.");
                Snackbar.make(loginButton, "Login error", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(LoginResult result) {
                AppLog.logInfo(TAG, "Facebook onSuccess:" + result.getAccessToken());
                // Facebook credentials carry an empty first value, the middle value 1 and the
                // access token string. The Google path passes the account id, 0 and a server auth
                // code instead.
                UserManager.LoginCredentials credentials = new UserManager.LoginCredentials("", 1, result.getAccessToken().getToken());
                signInOnUiThread(credentials);
            }
        });
    }

    private void setupGoogleSignIn() {
        // The same server client id is used for both the ID token and the server auth code. The
        // auth code is what handleGoogleSignInResult sends to the server, and passing false means
        // the request does not force a code that yields a refresh token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.ggserver_client_id))
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode(getString(R.string.ggserver_client_id), false)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @OnClick(R.id.btn_login_gg)
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login_gg) {
            Intent intent = googleSignInClient.getSignInIntent();
            startActivityForResult(intent, REQ_SIGN_IN_GOOGLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logInfo(TAG, "onActivityResult");
        if (requestCode == REQ_SIGN_IN_GOOGLE) {
            // Google login
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        } else if (callbackManager != null) {
            // Facebook login
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // All three checks are needed: a cancelled flow gives an unsuccessful result, and
        // getSignInAccount is dereferenced twice below.
        if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
            AppLog.logInfo(TAG, "Login success " + result.getSignInAccount().getId());
            UserManager.LoginCredentials credentials = new UserManager.LoginCredentials(result.getSignInAccount().getId(), 0, result.getSignInAccount().getServerAuthCode());
            signInOnUiThread(credentials);
        } else {
            // Google Sign In error
            Snackbar.make(loginButton, "Login error", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void signInWithServer(UserManager.LoginCredentials loginCredentials) {
        // The dialog is shown before the request and closed only from the callbacks, so each
        // outcome has to dismiss it.
        progressDialog.setMessage("Signing in...");
        progressDialog.show();
        authRepository.login(this, loginCredentials, new ResponseCallback<LoginData>() {
            @Override
            public void onSuccess(LoginData loginData) {
                // Navigation runs first and the activity finishes inside signOutAndOpenChat;
                // onDestroy also dismisses the dialog if it is still showing by then.
                signOutAndOpenChat();
                runOnUiThread(() -> dismissProgress());
            }

            @Override
            public void onError(ApiResponse.ResponseError error) {
                // runOnUiThread runs the lambda at once when already on the UI thread, otherwise
                // posts it there, so the toast and dialog change are safe from any callback
                // thread.
                runOnUiThread(() -> showError(error));
            }

            private void showError(ApiResponse.ResponseError error) {
                progressDialog.dismiss();
                Toast.makeText(LogInActivity.this, error.getDetail(), Toast.LENGTH_SHORT).show();
            }

            private void dismissProgress() {
                progressDialog.dismiss();
            }
        });
    }

    private void signOutAndOpenChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        startActivity(intent);
        try {
            // sign out of the social accounts
            googleSignInClient.signOut();
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            AppLog.logDebug(TAG, "Error when sign out");
        }
        finish();
    }

    /**
     * The dialog is always non-cancelable, so the user must press a button. Update Now finishes
     * and opens this app's store listing. The negative button reads Quit and finishes when isForce
     * is true, or reads Later and resumes the delayed login check.
     */
    public void showUpdateDialog(String title, String message, boolean isForce) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(false);
        String dialogButton = isForce ? "Quit" : "Later";
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Update Now", (dialog, which) -> onForceUpdateConfirmed(dialog, which));
        alertDialogBuilder.setNegativeButton(dialogButton, (dialog, which) -> onUpdateDialogNegative(isForce, dialog, which));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void setupRemoteConfig() {
        // The loading animation keeps running until hideLoadingAndShowLogin stops it, so any path
        // that never schedules the login check leaves it running.
        newtonCradleLoading.start();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        // Values from the XML defaults back every key until a fetched config has been activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Values fetched within the last 1800 seconds are served from cache instead of a network
        // request.
        long cacheExpiration = 1800; // 30 minutes in seconds.

        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, task -> onRemoteConfigFetched(task));
    }

    private void onRemoteConfigFetched(Task<Void> task) {
        // If the fetch fails, the previously activated or default values are used.
        if (task.isSuccessful()) {
            // After config data is successfully fetched, it must be activated before newly fetched
            // values are returned.
            remoteConfig.activate();
        }
        // A malformed update_setting JSON, a missing key or a missing package lands here, and the
        // screen still falls through to the delayed login check.
        try {
            checkAppVersion();
        } catch (Exception e) {
            AnalyticsHelper.logException(e);
            scheduleLoginCheck();
        }
    }

    private void checkAppVersion() throws PackageManager.NameNotFoundException, JSONException {
        // Maintenance takes precedence over every other check and returns without scheduling the
        // login check.
        boolean isMaintain = remoteConfig.getBoolean("is_maintain");
        if (isMaintain) {
            MaintenanceDialogs.showMaintenanceDialog(this);
            return;
        }
        // getBoolean, getString and getInt throw JSONException on a missing or mistyped key, which
        // aborts the whole check.
        JSONObject updateSettings = new JSONObject(remoteConfig.getString("update_setting"));
        boolean isSwitchEnable = updateSettings.getBoolean("switch_app_enable");
        // A switch-app prompt takes precedence over a version update.
        if (isSwitchEnable) {
            showSwitchAppDialog(updateSettings.getString("switch_app_title"),
                    updateSettings.getString("switch_app_msg"),
                    updateSettings.getString("switch_app_package"),
                    updateSettings.getBoolean("switch_app_force"));
            return;
        }
        int updatedVersion = updateSettings.getInt("update_version");
        int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        // Example: installed versionCode 12, update_version 15 and update_enable true show the
        // dialog. With update_enable false, or with a versionCode of 15 or more, the login check
        // is scheduled instead.
        if (currentVersion < updatedVersion && updateSettings.getBoolean("update_enable")) {
            showUpdateDialog(updateSettings.getString("update_title"),
                    updateSettings.getString("update_msg"),
                    updateSettings.getBoolean("update_force"));
        } else {
            scheduleLoginCheck();
        }
    }

    private void scheduleLoginCheck() {
        // Posting through a view's handler runs the step on the UI thread after a fixed 3000 ms.
        txtConfirm.postDelayed(() -> hideLoadingAndShowLogin(), 3000);
    }

    private void hideLoadingAndShowLogin() {
        newtonCradleLoading.stop();
        updateLoginState(true);
    }

    /**
     * Alpha goes from 0 to 1 over 500 ms. The view is made visible only when the animation starts,
     * so it appears together with the fade rather than before it.
     */
    private void fadeIn(View view) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeIn.setDuration(500);
        view.startAnimation(fadeIn);
    }

    /**
     * With transition false (the restart path) the login actions appear at once; with true they
     * fade in after the loading screen. Either way, a logged-in user is sent to ChatActivity and
     * this screen finishes.
     */
    private void updateLoginState(boolean transition) {
        if (!UserManager.getInstance(this).isLoggedIn(this)) {
            if (!transition) {
                layoutLoading.setVisibility(View.INVISIBLE);
                layoutLoginAction.setVisibility(View.VISIBLE);
            } else {
                layoutLoading.setVisibility(View.INVISIBLE);
                fadeIn(layoutLoginAction);
            }
        } else {
            Intent intent = new Intent(this, ChatActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showSwitchAppDialog(String title, String message, final String packageName, boolean isForceUpdate) {
        // Null or empty strings from the config fall back to fixed defaults.
        if (message == null || message.length() == 0) {
            message = "Please update to the latest version.";
        }
        if (title == null || title.length() == 0) {
            title = "New Update Available";
        }
        String negativeTitle = isForceUpdate ? "Quit" : "Later";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton("Update Now", (dialog, which) -> onSwitchUpdateConfirmed(packageName, dialog, which));
        builder.setNegativeButton(negativeTitle, (dialog, which) -> onSwitchUpdateNegative(isForceUpdate, dialog, which));
        AlertDialog dialog = builder.create();
        // Only a forced prompt blocks the back button and outside taps.
        if (isForceUpdate) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
    }

    private void onForceUpdateConfirmed(DialogInterface dialog, int which) {
        // finish only schedules the teardown, so the store intent that follows still starts.
        finish();
        openStoreListing();
    }

    private void onUpdateDialogNegative(boolean isForce, DialogInterface dialog, int which) {
        if (isForce) {
            finish();
        } else {
            scheduleLoginCheck();
        }
    }

    private void onSwitchUpdateConfirmed(String packageName, DialogInterface dialog, int which) {
        finish();
        // Opens the store page of packageName from the config, not this app's page, tagged with a
        // fixed referrer string.
        AppUtils.openPlayStoreWithReferrer(this, packageName, "chat_switch_update");
    }

    private void onSwitchUpdateNegative(boolean isForce, DialogInterface dialog, int which) {
        if (isForce) {
            finish();
        } else {
            scheduleLoginCheck();
        }
    }

    private void openStoreListing() {
        String appPackageName = getPackageName(); // getPackageName() from Context or Activity
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void signInOnUiThread(UserManager.LoginCredentials credentials) {
        // signInWithServer shows a dialog, so it is always posted to the UI thread, whichever
        // provider callback calls it.
        runOnUiThread(() -> signInWithServer(credentials));
    }

}
