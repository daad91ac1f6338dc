/*
 * Binds DialogChangeAvatar's view fields to views found by id under a root view, and routes clicks
 * on the rotate, done and pick buttons to its onClick. The constructor does all the lookups and
 * listener setup. unbind reverses this by clearing the target's fields and detaching the
 * listeners. Each lookup goes through Utils.findRequiredView or findRequiredViewAsType, which
 * receives the quoted field or method description. The class also keeps its own references to the
 * clickable views, so unbind can remove their listeners after the target's fields are set to null.
 */
package com.obsalio.chatenglish.dialog;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.isseiaoki.simplecropview.CropImageView;
import com.obsalio.chatenglish.R;

public class DialogChangeAvatar_ViewBinding implements Unbinder {
  private DialogChangeAvatar target;

  /**
   * These private copies let unbind reach the clickable views after it has cleared the target's
   * fields.
   */
  private View viewRotateRight;

  private View viewRotateLeft;

  private View viewDone;

  private View viewPickImage;

  public DialogChangeAvatar_ViewBinding(DialogChangeAvatar target, View source) {
    this.target = target;

    View view;
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.crop_image_view, "field 'mCropView'", CropImageView.class);
    target.imgAvatarView = Utils.findRequiredViewAsType(source, R.id.img_avatar_view, "field 'imgAvatarView'", NetworkImageView.class);
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.layout_root, "field 'mRootLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_rotate_right, "field 'btnRotateRight' and method 'onClick'");
    target.btnRotateRight = view;
    viewRotateRight = view;
    // DebouncingOnClickListener ignores a second click that arrives too soon after the first, so a
    // double tap on Done does not start two crops.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_rotate_left, "field 'btnRotateLeft' and method 'onClick'");
    target.btnRotateLeft = view;
    viewRotateLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Done and pick-image have no field on the target. They are only wired to onClick.
    view = Utils.findRequiredView(source, R.id.btn_done, "method 'onClick'");
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pick_image, "method 'onClick'");
    viewPickImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    DialogChangeAvatar target = this.target;
    // Calling unbind a second time throws, because the target reference is cleared on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCropView = null;
    target.imgAvatarView = null;
    target.mRootLayout = null;
    target.btnRotateRight = null;
    target.btnRotateLeft = null;
    target.toolbar = null;

    // Listeners are removed so the views no longer hold a reference back to the dialog.
    viewRotateRight.setOnClickListener(null);
    viewRotateRight = null;
    viewRotateLeft.setOnClickListener(null);
    viewRotateLeft = null;
    viewDone.setOnClickListener(null);
    viewDone = null;
    viewPickImage.setOnClickListener(null);
    viewPickImage = null;
  }
}
