/*
 * Connects FragmentProfile's fields to views found under a root view and sends clicks on the
 * avatar and settings button to FragmentProfile.onClick. unbind clears those fields and removes
 * the listeners, and it may be called only once.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.views.CircleImageView;

public class FragmentProfile_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a second unbind is detected.
   */
  private FragmentProfile target;

  /**
   * Kept only so unbind can remove the click listener.
   */
  private View viewImgAvatar;

  private View viewBtnSetting;

  public FragmentProfile_ViewBinding(final FragmentProfile target, View source) {
    this.target = target;

    View view;
    // A required lookup fails at bind time if the id is missing from the layout or has a different
    // type.
    target.tvUsername = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tvUsername'", TextView.class);
    target.tvAboutMe = Utils.findRequiredViewAsType(source, R.id.tv_about_me, "field 'tvAboutMe'", TextView.class);
    target.tvCountry = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'tvCountry'", TextView.class);
    target.tvBirthday = Utils.findRequiredViewAsType(source, R.id.tv_birthday, "field 'tvBirthday'", TextView.class);
    target.tvLevel = Utils.findRequiredViewAsType(source, R.id.tv_level, "field 'tvLevel'", TextView.class);
    target.imgCountry = Utils.findRequiredViewAsType(source, R.id.img_country, "field 'imgCountry'", ImageView.class);
    // btn_edit is optional, so btnEdit stays null when the layout has no such view.
    target.btnEdit = Utils.findOptionalViewAsType(source, R.id.btn_edit, "field 'btnEdit'", Button.class);
    // The avatar view is looked up once and serves both as the field and as a click source.
    view = Utils.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar' and method 'onClick'");
    target.imgAvatar = Utils.castView(view, R.id.img_avatar, "field 'imgAvatar'", CircleImageView.class);
    viewImgAvatar = view;
    // The debouncing listener ignores a quick repeat tap, so double taps do not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.switchOnline = Utils.findRequiredViewAsType(source, R.id.switch_online, "field 'switchOnline'", Switch.class);
    // The settings button has no field; it is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.btn_setting, "method 'onClick'");
    viewBtnSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentProfile target = this.target;
    // A second unbind throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvUsername = null;
    target.tvAboutMe = null;
    target.tvCountry = null;
    target.tvBirthday = null;
    target.tvLevel = null;
    target.imgCountry = null;
    target.btnEdit = null;
    target.imgAvatar = null;
    target.switchOnline = null;

    // Removing the listeners stops the views from keeping the fragment reachable after unbind.
    viewImgAvatar.setOnClickListener(null);
    viewImgAvatar = null;
    viewBtnSetting.setOnClickListener(null);
    viewBtnSetting = null;
  }
}
