/*
 * ButterKnife binding for FragmentSetting, created when ChatFragment calls ButterKnife.bind. The
 * constructor finds the five annotated fields in the inflated root. It gives six views a
 * debouncing click listener that forwards to target.onClick, and keeps those views so unbind can
 * detach the listeners. unbind clears the fields and listeners and may run only once.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class FragmentSetting_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind and serves as the guard against a second unbind.
   */
  private FragmentSetting target;

  /**
   * References to the clickable views, kept only so unbind can remove their listeners.
   */
  private View viewRemoveAds;

  private View viewIgnoreList;

  private View viewSignOut;

  private View viewFeedBack;

  private View viewDictionary;

  private View viewFontSize;

  public FragmentSetting_ViewBinding(final FragmentSetting target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or of another type; the quoted text names
    // the field in that error.
    target.tvDict = Utils.findRequiredViewAsType(source, R.id.tv_dictionary, "field 'tvDict'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.switchNotify = Utils.findRequiredViewAsType(source, R.id.switch_notify, "field 'switchNotify'", Switch.class);
    target.txtFontSize = Utils.findRequiredViewAsType(source, R.id.txt_font_size, "field 'txtFontSize'", TextView.class);
    // This row is both a field and a click target, so it is found once, cast for the field and
    // reused for the listener.
    view = Utils.findRequiredView(source, R.id.layout_remove_ads, "field 'layoutRemoveAds' and method 'onClick'");
    target.layoutRemoveAds = Utils.castView(view, R.id.layout_remove_ads, "field 'layoutRemoveAds'", LinearLayout.class);
    viewRemoveAds = view;
    // The debouncing listener drops a click that follows another one at once, so a double tap does
    // not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ignore_list, "method 'onClick'");
    viewIgnoreList = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sign_out, "method 'onClick'");
    viewSignOut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_feed_back, "method 'onClick'");
    viewFeedBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_dictionary, "method 'onClick'");
    viewDictionary = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_font_size, "method 'onClick'");
    viewFontSize = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentSetting target = this.target;
    // A second call throws instead of failing later on the nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDict = null;
    target.toolbar = null;
    target.switchNotify = null;
    target.txtFontSize = null;
    target.layoutRemoveAds = null;

    // Removing the listeners stops these views from holding on to the fragment after unbind.
    viewRemoveAds.setOnClickListener(null);
    viewRemoveAds = null;
    viewIgnoreList.setOnClickListener(null);
    viewIgnoreList = null;
    viewSignOut.setOnClickListener(null);
    viewSignOut = null;
    viewFeedBack.setOnClickListener(null);
    viewFeedBack = null;
    viewDictionary.setOnClickListener(null);
    viewDictionary = null;
    viewFontSize.setOnClickListener(null);
    viewFontSize = null;
  }
}
