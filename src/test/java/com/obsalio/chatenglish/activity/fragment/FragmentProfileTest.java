/*
 * Exercises the Profile tab of ChatActivity against the test server: the shown details, the online
 * switch, the edit form with its country, birthday and level pickers, and the avatar flow from
 * gallery pick through crop, rotate and upload. setUp signs in a second user first and the profile
 * user last, so the activity opens as the profile user while the second token can query the online
 * list from outside. Each test builds the activity itself through openProfile, and the view
 * helpers search only the Profile tab. save waits for the toast that reports the server's answer
 * before the assertions read the result.
 */
package com.obsalio.chatenglish.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.UserManager;
import app.api2.OnlineUsersRequest;
import app.prefs.SettingPrefs;

import com.google.android.material.tabs.TabLayout;
import com.isseiaoki.simplecropview.CropImageView;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.views.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** J12-J14: the Profile tab, the edit form and the avatar. */
@RunWith(RobolectricTestRunner.class)
public class FragmentProfileTest {
    /**
     * Built by openProfile inside each test rather than in setUp, so a test can change the login
     * data before the screen reads it.
     */
    private ChatActivity activity;
    /**
     * Token of the other signed-in user, used only by seenOnline to look at the online list as
     * someone else.
     */
    private String otherToken;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        otherToken = TestSupport.signIn("profile-other").getToken();
        // Signed in last, so this is the login that the activity and me() read.
        TestSupport.signIn("profile-user");
        SettingPrefs.getInstance(TestSupport.app()).setSettingLevel(true);
    }

    /** Opens the home screen on its Profile tab. */
    private void openProfile() {
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PublicUser me() {
        // Reads the stored login, so it reflects what the last save or upload wrote back, not what
        // the screen shows.
        return UserManager.getInstance(activity).getLoginData().getUser();
    }

    /** A view of the Profile tab (other tabs' rows reuse some ids). */
    private <T extends View> T view(int id) {
        return activity.findViewById(R.id.layout_root).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void setText(int id, String value) {
        ((TextView) view(id)).setText(value);
    }

    private void click(int id) {
        view(id).performClick();
        // Idles after each click so that the dialogs and view changes it starts are in place
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save() {
        // Reset so that an earlier toast is not taken for this save's answer.
        ShadowToast.reset();
        click(R.id.btn_save);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Whether another signed-in user finds this one in the online list. */
    private boolean seenOnline() {
        AtomicReference<ArrayList<PublicUser>> users = new AtomicReference<>();
        // Queries with the other user's token and an empty filter; the callback stores the list,
        // and the wait ends once the list arrives.
        new OnlineUsersRequest(activity, otherToken, new FilterFriend(), true).execute(users::set, error -> { });
        TestSupport.idleUntil(() -> users.get() != null);
        return users.get().stream().anyMatch(u -> u.id == me().id);
    }

    @Test
    public void profileShowsOwnDetailsAndTheOnlineSwitchReachesTheServer() {
        // Signing in again returns the stored login, whose avatar is changed before the activity
        // is built; the tab must show the same image with the size parameter raised from 50 to
        // 150.
        TestSupport.signIn("profile-user").getUser().avatar = "https://api.service.example/chat-english/uploads/a.jpg?sz=50";
        openProfile();
        assertEquals("https://api.service.example/chat-english/uploads/a.jpg?sz=150",
                ((CircleImageView) view(R.id.img_avatar)).getImageURL());
        assertEquals(me().displayName, text(R.id.tv_username));
        assertEquals("Update your status", text(R.id.tv_about_me));
        assertEquals("United States", text(R.id.tv_country));
        assertEquals(R.drawable.us, shadowOf(((ImageView) view(R.id.img_country)).getDrawable()).getCreatedFromResId());
        // With no about text or birthday set, the placeholders show instead.
        assertEquals("Update your birthday", text(R.id.tv_birthday));
        assertEquals("Beginner", text(R.id.tv_level));
        assertEquals("Online", text(R.id.switch_online));
        assertTrue(seenOnline());

        // Turning the switch off must save offline locally and hide this user from the other
        // user's online list; turning it back on reverses both.
        click(R.id.switch_online);
        assertEquals("Offline", text(R.id.switch_online));
        assertFalse(SettingPrefs.getInstance(activity).isOnline());
        assertFalse(seenOnline());
        click(R.id.switch_online);
        assertEquals("Online", text(R.id.switch_online));
        assertTrue(((Switch) view(R.id.switch_online)).isChecked());
        assertTrue(seenOnline());
    }

    @Test
    public void editSavesToTheServerAndCancelLeavesTheProfile() {
        openProfile();
        click(R.id.btn_edit);
        setText(R.id.tv_username, "Mary Lee");
        setText(R.id.tv_about_me, "Learning every day");
        // The country list is indexed like PublicUser.COUNTRY_NAME, so the position is looked up
        // by name rather than fixed.
        click(R.id.layout_country);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, Arrays.asList(PublicUser.COUNTRY_NAME).indexOf("Japan"), 0);
        click(R.id.layout_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is the third month; the label shows it by
        // name and the stored birthday writes it as 03.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.layout_level);
        Dialog level = ShadowDialog.getLatestDialog();
        ((RatingBar) level.findViewById(R.id.rating_level)).setRating(3);
        level.findViewById(R.id.btn_submit_level).performClick();
        assertEquals("Mar 05, 1990", text(R.id.tv_birthday));
        save();
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());

        // A successful save leaves the form, so the save button no longer exists in the tab.
        assertNull(view(R.id.btn_save));
        assertEquals("Mary Lee", text(R.id.tv_username));
        assertEquals("Learning every day", text(R.id.tv_about_me));
        assertEquals("Japan", text(R.id.tv_country));
        assertEquals("Mar 05, 1990", text(R.id.tv_birthday));
        assertEquals("Intermediate", text(R.id.tv_level));
        // The country is stored as its code and the birthday as month/day/year, not as the
        // displayed text.
        assertEquals("JP", me().location);
        assertEquals("03/05/1990", me().birthDay);
        assertEquals(2, me().level);

        click(R.id.btn_edit);
        setText(R.id.tv_username, "Somebody Else");
        // Cancel drops the unsaved name both on screen and in the stored login.
        click(R.id.btn_cancel);
        assertNull(view(R.id.btn_save));
        assertEquals("Mary Lee", text(R.id.tv_username));
        assertEquals("Mary Lee", me().displayName);
    }

    /** A blank name and a server error keep the form; placeholders go as empty, an unknown level as 0. */
    @Test
    public void saveRules() {
        openProfile();
        click(R.id.btn_edit);
        // A name made only of spaces counts as blank, so the form stays open with its save button.
        setText(R.id.tv_username, "   ");
        save();
        assertEquals("You must to enter your name.", ShadowToast.getTextOfLatestToast());
        assertNotNull(view(R.id.btn_save));

        setText(R.id.tv_username, "Sam Lee");
        setText(R.id.tv_level, "Expert");
        String token = UserManager.getInstance(activity).getLoginData().token;
        // An unknown token makes the server reject the save; the server's message is shown and the
        // form stays open. The real token is put back before the next save.
        UserManager.getInstance(activity).getLoginData().token = "unknown-token";
        save();
        assertEquals("Missing or unknown authorization token", ShadowToast.getTextOfLatestToast());
        assertNotNull(view(R.id.btn_save));

        UserManager.getInstance(activity).getLoginData().token = token;
        save();
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Sam Lee", me().displayName);
        // The untouched placeholders are sent as empty strings, and the unrecognised level text
        // Expert becomes 0.
        assertEquals("", me().aboutme);
        assertEquals("", me().birthDay);
        assertEquals(0, me().level);
    }

    /**
     * Native graphics mode so the bitmaps are really encoded, decoded and measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsPickedCroppedRotatedUploadedAndShown() throws Exception {
        openProfile();

        File png = new File(activity.getCacheDir(), "picked.png");
        // A 40 by 20 red image, wider than tall, so the rotation and the final crop can be told
        // apart by size.
        Bitmap picked = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.img_avatar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CropImageView crop = dialog.findViewById(R.id.crop_image_view);
        dialog.findViewById(R.id.btn_pick_image).performClick();
        // the gallery asks for storage access first
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED; answering the request lets the fragment go on to
        // start the gallery pick.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the saved file as the picked image, as the gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, crop.getVisibility());
        assertEquals(40, crop.getImageBitmap().getWidth());
        dialog.findViewById(R.id.btn_rotate_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After a right rotation the 40-pixel width becomes the height.
        assertEquals(40, crop.getImageBitmap().getHeight());

        dialog.findViewById(R.id.btn_done).performClick();
        // The upload is asynchronous; the stored avatar turning non-empty marks that it has
        // finished.
        TestSupport.idleUntil(() -> !me().avatar.isEmpty());
        assertTrue(me().avatar.startsWith("https://api.service.example/chat-english/uploads/"));
        assertFalse(dialog.isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.img_avatar)).getDrawable()).getBitmap();
        // The shown avatar must be square at 20 by 20, the image's shorter side, with its middle
        // pixel still red.
        assertEquals(20, shown.getWidth());
        assertEquals(20, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(10, 10));
    }
}
