/*
 * Editable form of the profile, built on FragmentProfile, whose bindProfile fills the shown
 * fields. This class adds click handlers for the country, birthday and level rows, plus save and
 * cancel buttons. The pickers only change the labels; saveProfile reads the labels back, turns
 * them into request values and sends them through UserManager.updateProfile behind a progress
 * dialog. After a successful save or on cancel, notifyParentRefresh asks a ProfileHolderFragment
 * parent to switch back to the read-only view.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import app.api.UserManager;
import app.callbacks.ResponseCallback;
import app.prefs.DataPrefs;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.DateFormatUtils;
import app.util.StringUtils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.dialog.LevelDialogs;
import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.PublicUser;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentUpdateProfile extends FragmentProfile {

  /**
   * These five views are bound by FragmentUpdateProfile_ViewBinding and wired in setupListeners
   * and bindProfile.
   */
  @BindView (R.id.btn_cancel)
  Button btnCancel;

  @BindView (R.id.btn_save)
  Button btnSave;

  @BindView(R.id.layout_birthday)
  View layoutBirthday;

  @BindView(R.id.layout_country)
  View layoutCountry;

  @BindView(R.id.layout_level)
  View layoutLevel;

  private void onBirthdayClicked (View view) {
    showBirthdayPicker();
  }

  /**
   * Handles level change click
   * @param view level item view
   */
  private void onLevelClicked(View view) {
    showLevelPicker();
  }

  /**
   * Updates birthday label after a date is picked
   * @param datePicker date picker instance
   * @param year selected year
   * @param month selected month
   * @param day selected day
   */
  private void onBirthdaySet(DatePicker datePicker, int year, int month, int day) {
    //month start from 0 to 11
    String date = String.format(Locale.ENGLISH, "%02d/%02d/%4d", month + 1, day, year);
    // Months arrive as 0 to 11, so they are shifted by one. For example year 1990, month 0, day 5
    // gives "01/05/1990", which is then shown in month-name form.
    tvBirthday.setText(DateFormatUtils.toMonthNameDate(date));
  }

  /**
   * Updates country selection label
   * @param parentDialog parent dialog reference
   * @param index selected country index
   */
  private void onCountrySelected(DialogInterface parentDialog, int index) {
    // COUNTRY_NAME and COUNTRY_CODE are read at the same index, and the picker lists COUNTRY_NAME
    // in order, so the two arrays must stay parallel.
    tvCountry.setText(PublicUser.COUNTRY_NAME[index]);
    // The flag drawable is looked up by the lowercased country code.
    int countryDrawableId = AppUtils.getResourceId(getContext(), PublicUser.COUNTRY_CODE[index].toLowerCase(Locale.ROOT),
        "drawable");
    imgCountry.setImageResource(countryDrawableId);
    parentDialog.dismiss();
  }

  /**
   * Updates level label
   * @param level selected level
   */
  private void onLevelSelected(String level) {
    tvLevel.setText(level);
  }

  /**
   * Saves updated profile data
   */
  private void saveProfile() {
    AnalyticsHelper.logEvent("fragment_update_profile", "update", "save");
    String name = tvUsername.getText().toString().trim();
    String status = tvAboutMe.getText().toString().trim();
    // The country code is recovered from the displayed name, since only the name is kept on
    // screen.
    String country = PublicUser.getCountryCode(tvCountry.getText().toString());
    String birthday = tvBirthday.getText().toString();
    String level = tvLevel.getText().toString();

    // removes default text
    if (status.equalsIgnoreCase("Update your status")) {
      // The placeholder text counts as no status.
      status = "";
    }

    // removes default text
    if (birthday.equalsIgnoreCase("Update your birthday")) {
      birthday = "";
    } else {
      // The month-name date on screen is converted back to slash form for the request.
      birthday = DateFormatUtils.toSlashDate(birthday);
    }

    // verifies that the name is present
    if (StringUtils.isBlank(name)) {
      // A blank name stops the save before any request or progress dialog.
      showToast("You must to enter your name.");
      return;
    }

    // converts textual level to code
    String[] levelArray = getResources().getStringArray(R.array.levels);
    int levelIndex = 0;
    for (levelIndex = 0; levelIndex < levelArray.length; levelIndex++) {
      if (levelArray[levelIndex].equalsIgnoreCase(level)) {
        break;
      }
    }
    // falls back to the first level when none matches
    if (levelIndex >= levelArray.length) {
      // A label matching no entry sends 0.
      levelIndex = 0;
    }

    // displays loading dialog
    final ProgressDialog progressDialog = new ProgressDialog(getContext());
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage("Updating your profile...");
    progressDialog.show();

    // sends the update profile request
    UserManager.getInstance(getContext()).updateProfile(
        getContext(), name, status, country, birthday, levelIndex, new ResponseCallback<PublicUser>() {
          @Override
          public void onError(ApiResponse.ResponseError error) {
            progressDialog.dismiss();
            showToast(error.getDetail());
          }

          @Override
          public void onSuccess(PublicUser data) {
            // returns to the profile view
            progressDialog.dismiss();
            showToast("Successful");
            // Only success returns to the profile view; on error the form stays open for another
            // try.
            notifyParentRefresh();
          }
        });
  }

  /**
   * The picker opens on today's date, not on the birthday already shown.
   */
  private void showBirthdayPicker () {

    // today's date as default
    Calendar currentDate = Calendar.getInstance(TimeZone.getDefault());

    // creates the date picker dialog
    DatePickerDialog datePicker =
        new DatePickerDialog(getContext(),
            (picker, year, month, day) -> onBirthdaySet(picker, year, month, day),
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH));
    datePicker.setCancelable(true);
    datePicker.setTitle("Your birthday");
    datePicker.show();
  }

  /**
   * Notifies the parent profile fragment to refresh profile info
   */
  private void notifyParentRefresh()  {
    // Does nothing unless the parent is a ProfileHolderFragment.
    Fragment parent = getParentFragment();
    if(parent instanceof ProfileHolderFragment) {
      ((ProfileHolderFragment)parent).showProfile();
    }
  }

  private void showCountryPicker() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Select your native language");
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
    for (String name : PublicUser.COUNTRY_NAME) {
      adapter.add(name);
    }

    builder.setNegativeButton("cancel", (dialog, i) -> dialog.dismiss());
    builder.setAdapter(adapter, (dialog, i) -> onCountrySelected(dialog, i));
    builder.show();
  }

  private void showLevelPicker() {
    // The logged-in user's current level is passed in as the preset.
    LevelDialogs.showPresetLevelDialog(getContext(), loginData.getUser().level, level -> onLevelSelected(level));
  }

  private void setupListeners() {
    btnCancel.setOnClickListener(view -> onCancelClicked(view));
    btnSave.setOnClickListener(view -> onSaveClick(view));
  }

  private void onSaveClick(View view) {
    saveProfile();
  }

  public static FragmentUpdateProfile newUpdateInstance() {
    return new FragmentUpdateProfile();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_update_profile;
  }

  private void onCancelClicked(View view) {
    // Cancel sends no request; it just switches back, leaving label edits unsaved.
    notifyParentRefresh();
  }

  private void onCountryClicked(View view) {
    showCountryPicker();
  }

  @Override
  protected void onFragmentReady() {
    DataPrefs.getInstance(getContext());
    bindProfile();
    setupListeners();
  }

  @Override
  protected void bindProfile() {
    // The parent fills the fields first, then the row listeners are attached.
    super.bindProfile();
    layoutCountry.setOnClickListener(view -> onCountryClicked(view));
    layoutBirthday.setOnClickListener(view -> onBirthdayClicked(view));
    layoutLevel.setOnClickListener(view -> onLevelClicked(view));
  }
}
