/*
 * Tests LogInActivity's startup and sign-in paths under Robolectric against the stub server. start
 * posts remote config values to the stub before building the screen, so each test chooses what the
 * screen's config fetch finds: maintenance, a switch-app or update setting, or nothing. Dialogs
 * are awaited with idleUntil and answered by clicking their buttons. After a sign-in button is
 * clicked, the test feeds a built result back through receiveResult; the screen then signs in
 * through the server and starts ChatActivity.
 */
package com.obsalio.chatenglish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import app.api.UserManager;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {
    @Before
    public void setUp() {
        TestSupport.resetServer();
    }

    /** Starts the screen as the launcher does, with the remote config values given merged in. */
    private static LogInActivity start(String config) {
        // Posted before the activity is built so that its config fetch sees these values.
        TestSupport.operator("POST", "/stub/config", config);
        return Robolectric.buildActivity(LogInActivity.class,
                new Intent(TestSupport.app(), LogInActivity.class)).setup().get();
    }

    private static String updateSetting(boolean switchApp, int version, boolean force) {
        // switchApp turns on the switch-app offer, version is the update_version (1 gives no
        // update dialog in these tests, 2 gives one), and force sets both force flags. The empty
        // switch_app_title lets the dialog fall back to its default title.
        return "{\"update_setting\":{\"switch_app_enable\":" + switchApp + ",\"switch_app_title\":\"\",\"switch_app_msg\":\"Move on\","
                + "\"switch_app_package\":\"com.example.next\",\"switch_app_force\":" + force + ",\"update_version\":" + version
                + ",\"update_enable\":true,\"update_title\":\"Update\",\"update_msg\":\"Please update\",\"update_force\":" + force + "}}";
    }

    private static AlertDialog dialog() {
        // Dialogs appear only after the config fetch answers, so the helper waits for one instead
        // of expecting it at once.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // One idle runs what the click posts, such as dismissing the dialog or finishing the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForLogin(LogInActivity activity) {
        // The login buttons become visible only after the startup checks pass with no blocking
        // dialog.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.layout_login_action).getVisibility() == View.VISIBLE);
    }

    /** Clicks a sign-in button and takes the sign-in screen it starts off both started lists. */
    private static ShadowActivity.IntentForResult click(LogInActivity activity, int button) {
        activity.findViewById(button).performClick();
        // A sign-in launch appears on both the started list and the for-result list. This call
        // drops it from the plain list so that waitForStart later sees only the next screen.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent waitForStart(LogInActivity activity) {
        // peek leaves the list untouched until an intent exists; then get takes it off.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheLoginButtonsAfterLoading() {
        LogInActivity activity = start("{}");
        // Right after setup the loading layout shows while the config is fetched, and it becomes
        // INVISIBLE, not GONE, when the buttons appear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
        waitForLogin(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signedInUserGoesStraightToChat() {
        // A stored session is created first, so the screen finds a signed-in user.
        TestSupport.signIn("google-user-1");
        // With the is_restart_app extra and a stored session, the ChatActivity intent has already
        // been started when setup returns, without any waiting.
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class,
                new Intent().putExtra("is_restart_app", 100)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void restartSkipsTheChecksAndTheDelay() {
        // Maintenance is turned on to show that a restart start ignores it.
        TestSupport.operator("POST", "/stub/config", "{\"is_maintain\":true}");
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class,
                new Intent().putExtra("is_restart_app", 100)).setup().get();
        // Without a stored session, the buttons show at once instead of after loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login_action).getVisibility());
        long end = System.currentTimeMillis() + 1000;
        // A full second of real time gives any delayed check or dialog the chance to appear; none
        // may.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void maintenanceDialogShowsAndOkCloses() {
        LogInActivity activity = start("{\"is_maintain\":true}");
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.dialog_maintain_message), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK on the maintenance dialog finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchAppDialogFallsBackToDefaultTitleAndOpensTheOtherAppsPage() {
        // Switch-app is enabled and forced, so the switch-app dialog is the one shown.
        LogInActivity activity = start(updateSetting(true, 1, true));
        AlertDialog dialog = dialog();
        // The config's title is empty, so the default title is used, and because the offer is
        // forced the negative button reads Quit.
        assertEquals("New Update Available", shadowOf(dialog).getTitle().toString());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting opens the store page of the package named in the config, with a referrer
        // parameter, and finishes this screen.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("http://play.google.com/store/apps/details?id=com.example.next&referrer=utm_source%3Dchat_switch_update",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void forcedUpdateQuits() {
        // Switch-app is off and the version is 2, so the update dialog shows with the config's
        // title; because it is forced, declining quits.
        LogInActivity activity = start(updateSetting(false, 2, true));
        AlertDialog dialog = dialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterUpdateGoesOnToLogin() {
        // The same update without force: the negative button reads Later and leads on to the login
        // buttons.
        LogInActivity activity = start(updateSetting(false, 2, false));
        AlertDialog dialog = dialog();
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        waitForLogin(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noDialogForTheSameVersionOrABrokenUpdateSetting() {
        // Version 1 shows no update dialog. The next start gets an update_setting that is a string
        // of broken JSON, and it must be ignored rather than stop the startup.
        LogInActivity activity = start(updateSetting(false, 1, true));
        waitForLogin(activity);
        activity = start("{\"update_setting\":\"{not json\"}");
        waitForLogin(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void googleSignInGoesThroughTheServerToChat() throws Exception {
        LogInActivity activity = start("{}");
        waitForLogin(activity);
        // The Google button starts the sign-in screen for a result with request code 1000, which
        // receiveResult answers.
        ShadowActivity.IntentForResult signIn = click(activity, R.id.btn_login_gg);
        assertEquals(1000, signIn.requestCode);
        // The id g-42 becomes the Google id the app signs in with on the server, as the last
        // assertion checks.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-42\",\"serverAuthCode\":\"code\","
                + "\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"g-42\",\"grantedScopes\":[]}");
        // The account goes under the googleSignInAccount extra with RESULT_OK, which the screen
        // takes as a successful Google sign-in.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals(ChatActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The stored user id must match what a fresh server sign-in with g-42 returns.
        int id = UserManager.getInstance(activity).getLoginData().getUser().id;
        assertEquals(id, TestSupport.signIn("g-42").getUser().id);
    }

    @Test
    public void failedGoogleResultShowsLoginError() {
        LogInActivity activity = start("{}");
        waitForLogin(activity);
        Intent signIn = click(activity, R.id.btn_login_gg).intent;
        // A cancelled result with a SIGN_IN_FAILED status is reported by a snackbar, and no
        // session is stored.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        // The snackbar view is added after a post, so the test waits until its text view exists.
        TestSupport.idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Login error", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(UserManager.getInstance(activity).isLoggedIn(activity));
    }

    @Test
    public void facebookLoginGoesThroughTheServerToChat() throws Exception {
        LogInActivity activity = start("{}");
        waitForLogin(activity);
        ShadowActivity.IntentForResult login = click(activity, R.id.btn_login_fb);
        // What FacebookActivity hands back: a LoginClient.Result with a token that grants the
        // permissions asked for (none granted reads as a cancel).
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token is built with the app's configured Facebook app id and the two permissions;
        // the remaining constructor arguments are null.
        AccessToken token = new AccessToken("fb-token", activity.getString(R.string.facebook_app_id), "fb-user",
                Arrays.asList("public_profile", "email"), null, null, null, null, null, null);
        // createTokenResult is not public, so reflection builds the Result that pairs the original
        // request with the token.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Bundle result = new Bundle();
        // The Result goes into a Bundle under the LoginFragment Result key, and that Bundle
        // becomes the extras of the reply.
        result.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtras(result));
        assertEquals(ChatActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        // After the server round trip the app holds a session.
        assertTrue(UserManager.getInstance(activity).isLoggedIn(activity));
    }
}
