/*
 * Connects LogInActivity's annotated fields to views in the inflated layout and wires the Google
 * button to the activity's onClick handler. unbind reverses both, clearing the fields and
 * detaching the listener.
 */
package com.obsalio.chatenglish.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.login.widget.LoginButton;
import com.victor.loading.newton.NewtonCradleLoading;
import com.obsalio.chatenglish.R;

public class LogInActivity_ViewBinding implements Unbinder {
  private LogInActivity target;

  private View loginGoogleView;

  public LogInActivity_ViewBinding(final LogInActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired helpers throw if an id is missing or the view has the wrong type, naming
    // the field or method in the message.
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.btn_login_fb, "field 'loginButton'", LoginButton.class);
    target.txtConfirm = Utils.findRequiredViewAsType(source, R.id.txt_confirm_term, "field 'txtConfirm'", TextView.class);
    target.layoutLoading = Utils.findRequiredView(source, R.id.layout_loading, "field 'layoutLoading'");
    target.layoutLoginAction = Utils.findRequiredView(source, R.id.layout_login_action, "field 'layoutLoginAction'");
    target.newtonCradleLoading = Utils.findRequiredViewAsType(source, R.id.newton_cradle_loading, "field 'newtonCradleLoading'", NewtonCradleLoading.class);
    view = Utils.findRequiredView(source, R.id.btn_login_gg, "method 'onClick'");
    loginGoogleView = view;
    // The debouncing listener filters rapid repeat taps before forwarding a click to onClick, so
    // one tap starts one sign-in intent.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    LogInActivity target = this.target;
    // A second unbind is rejected, since target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginButton = null;
    target.txtConfirm = null;
    target.layoutLoading = null;
    target.layoutLoginAction = null;
    target.newtonCradleLoading = null;

    loginGoogleView.setOnClickListener(null);
    loginGoogleView = null;
  }
}
