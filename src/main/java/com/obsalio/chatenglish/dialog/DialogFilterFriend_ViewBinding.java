/*
 * Finds each view the filter dialog needs in the inflated layout and stores it in the matching
 * field of the given DialogFilterFriend, then clears those fields on unbind.
 * ButterKnife.bind(target, view) runs this constructor, so every listed id must exist in the
 * layout with the stated view type, or the lookup fails with the field name in the message.
 * Binding has to finish before the dialog touches any of these fields.
 */
package com.obsalio.chatenglish.dialog;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obsalio.chatenglish.R;

public class DialogFilterFriend_ViewBinding implements Unbinder {
  private DialogFilterFriend target;

  public DialogFilterFriend_ViewBinding(DialogFilterFriend target, View source) {
    this.target = target;

    target.txtCountry = Utils.findRequiredViewAsType(source, R.id.txt_country_filter, "field 'txtCountry'", TextView.class);
    target.txtGenderAll = Utils.findRequiredViewAsType(source, R.id.txt_gender_all, "field 'txtGenderAll'", TextView.class);
    target.txtGenderMale = Utils.findRequiredViewAsType(source, R.id.txt_gender_male, "field 'txtGenderMale'", TextView.class);
    target.txtGenderFemale = Utils.findRequiredViewAsType(source, R.id.txt_gender_female, "field 'txtGenderFemale'", TextView.class);
    target.ratingBarLevel = Utils.findRequiredViewAsType(source, R.id.rating_level_filter, "field 'ratingBarLevel'", RatingBar.class);
    target.txtLevelSelect = Utils.findRequiredViewAsType(source, R.id.txt_level_set_filter, "field 'txtLevelSelect'", TextView.class);
    target.edtMaxResult = Utils.findRequiredViewAsType(source, R.id.edt_max_result, "field 'edtMaxResult'", TextInputEditText.class);
    target.inputMaxResult = Utils.findRequiredViewAsType(source, R.id.input_max_result, "field 'inputMaxResult'", TextInputLayout.class);
    target.btnCancel = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel'");
    target.btnFind = Utils.findRequiredView(source, R.id.btn_find, "field 'btnFind'");
    target.btnReset = Utils.findRequiredView(source, R.id.btn_reset, "field 'btnReset'");
  }

  /**
   * Can run only once per binding; a second call throws because the target reference is already
   * cleared.
   */
  @Override
  public void unbind() {
    DialogFilterFriend target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtCountry = null;
    target.txtGenderAll = null;
    target.txtGenderMale = null;
    target.txtGenderFemale = null;
    target.ratingBarLevel = null;
    target.txtLevelSelect = null;
    target.edtMaxResult = null;
    target.inputMaxResult = null;
    target.btnCancel = null;
    target.btnFind = null;
    target.btnReset = null;
  }
}
