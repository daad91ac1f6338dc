/*
 * Settings screen for dictionary, font size, new-message notifications, blocked users, feedback,
 * ad removal and sign-out. Views are bound when the view is created, and initViews sets up the
 * toolbar and hides the ad-removal row once ads are purchased. onFragmentReady then loads
 * DataPrefs and SettingPrefs and fills the labels and switch from them. onClick sends the six
 * bound views to dialogs or actions. Each picker writes its choice to prefs and then re-reads
 * prefs to refresh its label. dicStore and appSetting stay null until onFragmentReady, so the
 * handlers that use them need it to have run.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import app.api.UserManager;
import app.api.UserRelation;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;
import app.util.AnalyticsHelper;
import app.util.AppLog;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.activity.LogInActivity;
import com.obsalio.chatenglish.adapter.AdapterIgnore;
import com.obsalio.chatenglish.dialog.FeedbackMailer;
import com.obsalio.chatenglish.dialog.RateDialogs;
import com.obsalio.chatenglish.model.PublicUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class FragmentSetting extends ChatFragment {

  @BindView(R.id.tv_dictionary) TextView tvDict;
  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.switch_notify) Switch switchNotify;
  @BindView(R.id.txt_font_size) TextView txtFontSize;
  @BindView(R.id.layout_remove_ads) LinearLayout layoutRemoveAds;

  /**
   * Holds the chosen dictionary as a JSON object string with a "name" key; assigned in
   * onFragmentReady.
   */
  private DataPrefs dicStore;

  /**
   * Source of the font size index (0 to 2) and the notification flag; assigned in onFragmentReady.
   */
  private SettingPrefs appSetting;

  /**
   * Signs out and restarts the app from the login screen
   */
  private void signOut(DialogInterface dialog, int i) {
   /*-------log out-------*/
    UserRelation.create(getContext()).clear();
    // Local relation data is cleared before logout, and the dialog is closed before the login
    // screen starts.
    UserManager.getInstance(getContext()).logout(getActivity());
    dialog.dismiss();
    Intent intent = new Intent(getActivity(), LogInActivity.class);
    intent.putExtra("is_restart_app", 100);
    startActivity(intent);
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    // Finishing the host after starting the login screen keeps a back press from returning to the
    // signed-out settings screen.
    activity.finish();
  }

  /**
   * Sets up the toolbar back navigation
   */
  private void setupToolbar() {
    toolbar.setNavigationIcon(R.drawable.ic_back);
    // The toolbar arrow acts like the system back button on the host activity.
    toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
  }

  /**
   * Shows dictionary picker
   */
  public static void showDictionaryPicker(final ChatActivity activity, final DataPrefs dicStore,
                                        final Runnable dictionaryRunnable) {

    // Static, so any screen can show the picker with its own activity and store. A remote-config
    // JSON parse failure is printed and no dialog is shown.
    try {
      JSONArray listDict = new JSONArray(activity.remoteConfig.getString("list_dict"));
      int size = listDict.length();
      String[] dic = new String[size];
      for (int i = 0; i < dic.length; i ++) {
        // Only each entry's "name" is listed, in array order, so the dialog position indexes
        // straight back into listDict.
        dic[i] = listDict.getJSONObject(i).getString("name");
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setItems(dic, (dialog, i) -> {
        AppLog.logInfo("Select position dialog", String.valueOf(i));
        try {
          // Stores the whole selected object, e.g. choosing position 1 saves the second entry's
          // full JSON, so updateDictionaryLabel can read its "name" later.
          dicStore.setDictionary(listDict.getJSONObject(i).toString());
        } catch (JSONException e) {
          AnalyticsHelper.logException(e);
        }
        // The callback is optional; it runs even when storing the choice failed.
        if (dictionaryRunnable != null) {
          dictionaryRunnable.run();
        }
      });
      builder.show();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows font size dialog
   */
  private void showFontSizeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // Positions 0, 1 and 2 are stored as the font size and match the cases in updateFontSizeLabel.
    builder.setItems(new String[]{"Small", "Medium", "Large"}, (dialog, i) -> onFontSizeSelected(dialog, i));
    builder.show();
  }

  /**
   * Shows feedback dialog
   */
  private void showFeedbackDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View viewAdd = inflater.inflate(R.layout.dialog_feedback, null);
    builder.setView(viewAdd);

    View btnSend = viewAdd.findViewById(R.id.btn_feed_back);
    RatingBar ratingBar = viewAdd.findViewById(R.id.rating_app);
    EditText edtFeedback = viewAdd.findViewById(R.id.edt_feed_back);
    View layoutComment = viewAdd.findViewById(R.id.layout_comment);

    // create alert dialog
    Dialog alertDialog = builder.create();
    btnSend.setOnClickListener(view -> submitFeedback(edtFeedback, alertDialog, view));
    ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> onRatingChanged(alertDialog, layoutComment, bar, rating, fromUser));
    alertDialog.show();
  }

  /**
   * Shows the app rating prompt
   */
  private void showThanksDialog() {
    RateDialogs.showRateDialog(getContext());
  }

  /**
   * Shows ignored people list
   */
  private void showIgnoreList() {
    // Uses the logged-in user's id to read the locally kept block list.
    ArrayList<PublicUser> blockedUsers = UserRelation.create(getContext()).getBlockList(loginData.getUser().id);

    // An empty list gives a toast instead of an empty dialog.
    if (blockedUsers.size() == 0) {
      showToast("You haven't blocked anyone.");
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Blocked People");
    AdapterIgnore adapter = new AdapterIgnore(getContext(), blockedUsers, loginData.getToken());

    builder.setNegativeButton("Close", (dialog, i) -> dialog.dismiss());
    // Row taps do nothing here.
    builder.setAdapter(adapter, (dialog, i) -> {
    });
    builder.show();
  }

  /**
   * Shows a confirmation dialog to sign out
   */
  private void confirmSignOut() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Sign Out");
    builder.setMessage("Do you want to sign out?");
    builder.setPositiveButton("Sign out", (dialog, i) -> signOut(dialog, i));
    builder.setNegativeButton("Cancel", (dialog, i) -> dialog.dismiss());
    final Dialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Shows the name of the selected dictionary
   */
  private void updateDictionaryLabel() {
    // A stored value that does not parse or has no "name" is printed and leaves the label
    // unchanged.
    String dictInfo = dicStore.getDictionary();
    try {
      JSONObject  js = new JSONObject(dictInfo);
      tvDict.setText(js.getString("name"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void updateFontSizeLabel() {
    int size = appSetting.getFontSize();
    // Maps the stored index to text; for example 2 shows "Large", and any value outside 0 to 2
    // shows "Small".
    switch (size) {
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
    }
  }

  public static FragmentSetting newInstance() {
    return new FragmentSetting();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_setting;
  }

  @Override
  protected void onFragmentReady() {
    super.onFragmentReady();
    // Prefs are loaded here rather than in initViews, which runs earlier while these fields are
    // still null.
    dicStore = DataPrefs.getInstance(getContext());
    appSetting = SettingPrefs.getInstance(getContext());

    AppLog.logInfo(getLogTag(), "Set checked:" + appSetting.isNotifyNewMessage());

    updateFontSizeLabel();
    updateDictionaryLabel();
    // The switch is set before its listener is attached, so showing the stored value does not
    // write it back.
    switchNotify.setChecked(appSetting.isNotifyNewMessage());
    switchNotify.setOnCheckedChangeListener((buttonView, isChecked) ->
        onNotifyToggled(buttonView, isChecked));
  }

  @Override
  protected void initViews(View rootView) {
    setupToolbar();
    // Reads SettingPrefs directly because appSetting is not assigned until onFragmentReady.
    layoutRemoveAds.setVisibility(SettingPrefs.getInstance(getContext()).isPurchasedAds() ? View.GONE : View.VISIBLE);
  }

  @OnClick({R.id.btn_ignore_list,
      R.id.btn_sign_out,
      R.id.btn_feed_back,
      R.id.layout_dictionary,
      R.id.layout_font_size,
      R.id.layout_remove_ads})
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_ignore_list:
        showIgnoreList();
        break;

      case R.id.btn_sign_out:
        confirmSignOut();
        break;

      case R.id.btn_feed_back:
        showFeedbackDialog();
        break;

      case R.id.layout_dictionary:
        // The callback refreshes the label once the new dictionary has been stored.
        FragmentSetting.showDictionaryPicker(activity, dicStore, () -> refreshDictionary());
        break;

      case R.id.layout_font_size:
        showFontSizeDialog();
        break;

      case R.id.layout_remove_ads:
        activity.purchaseRemoveAds();
        break;

      default:
        break;
    }
  }

  private void onNotifyToggled(CompoundButton buttonView, boolean isChecked) {
    // The toggle is saved at once, with no confirm step.
    appSetting.setNotifyNewMessage(isChecked);
  }

  private void refreshDictionary() {
    updateDictionaryLabel();
  }

  private void onBackClicked(View view) {
    activity.onBackPressed();
  }

  private void onFontSizeSelected(DialogInterface dialog, int i) {
    AppLog.logInfo("Select position dialog", String.valueOf(i));
    // The raw dialog position is saved as the size, then the label is refreshed from prefs.
    appSetting.setFontSize(i);
    updateFontSizeLabel();
  }

  private void onRatingChanged(Dialog alertDialog, View layoutComment, RatingBar ratingBar, float rating, boolean fromUser) {
    // The rating is truncated, so 4.5 counts as 4. Only a full 5 closes the feedback dialog and
    // opens the rate prompt; anything lower reveals the comment box.
    int starRating = (int) rating;
    if (starRating == 5) {
      showThanksDialog();
      alertDialog.dismiss();
    } else {
      layoutComment.setVisibility(View.VISIBLE);
    }
  }

  private void submitFeedback(EditText edtFeedback, Dialog alertDialog, View view) {
    try {
      // Any exception while sending is only printed, and the dialog closes either way.
      FeedbackMailer.sendFeedback(getContext(), edtFeedback.getText().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    alertDialog.dismiss();
  }
}
