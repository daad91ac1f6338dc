/*
 * Looks up the friend-info screen's views inside a root view, stores them in a
 * FragmentFriendInfo's fields, and later detaches them again. The constructor fills the target's
 * fields and attaches debouncing click listeners to four views. All four listeners forward to the
 * single target.onClick(View), which has to tell the views apart by id. The four views are also
 * kept in this object's own fields so that unbind() can remove their listeners. unbind() may run
 * only once, because a second call finds target null and throws.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.views.CircleImageView;

public class FragmentFriendInfo_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind(); a null value means the bindings are already
   * released.
   */
  private FragmentFriendInfo target;

  private View viewAddRemoveFriend;

  private View viewBlockUnblockFriend;

  private View viewReportFriend;

  /**
   * Held only so unbind() can remove the listener, since layout_font_size has no field on the
   * fragment.
   */
  private View viewFontSize;

  public FragmentFriendInfo_ViewBinding(final FragmentFriendInfo target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtUserName = Utils.findRequiredViewAsType(source, R.id.txt_user_name, "field 'txtUserName'", TextView.class);
    target.txtUserStatus = Utils.findRequiredViewAsType(source, R.id.txt_user_status, "field 'txtUserStatus'", TextView.class);
    target.imgAvatar = Utils.findRequiredViewAsType(source, R.id.img_avatar, "field 'imgAvatar'", CircleImageView.class);
    target.imgCountry = Utils.findRequiredViewAsType(source, R.id.img_country, "field 'imgCountry'", ImageView.class);
    // One looked-up view serves as both the target field and the click source; findRequiredView
    // throws if the id is missing, with a message naming both uses.
    view = Utils.findRequiredView(source, R.id.txt_add_remove_friend, "field 'txtAddRemoveFriend' and method 'onClick'");
    target.txtAddRemoveFriend = Utils.castView(view, R.id.txt_add_remove_friend, "field 'txtAddRemoveFriend'", TextView.class);
    viewAddRemoveFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_block_unblock_friend, "field 'txtBlockUnBlockFriend' and method 'onClick'");
    target.txtBlockUnBlockFriend = Utils.castView(view, R.id.txt_block_unblock_friend, "field 'txtBlockUnBlockFriend'", TextView.class);
    viewBlockUnblockFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_report_friend, "field 'txtReportFriend' and method 'onClick'");
    target.txtReportFriend = Utils.castView(view, R.id.txt_report_friend, "field 'txtReportFriend'", TextView.class);
    viewReportFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.txtFontSize = Utils.findRequiredViewAsType(source, R.id.txt_font_size, "field 'txtFontSize'", TextView.class);
    // layout_font_size is bound only for its click; txtFontSize above is a separate view inside it
    // and has no listener.
    view = Utils.findRequiredView(source, R.id.layout_font_size, "method 'onClick'");
    viewFontSize = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentFriendInfo target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so that a repeated call fails at the check above instead of
    // nulling fields twice.
    this.target = null;

    target.toolbar = null;
    target.txtUserName = null;
    target.txtUserStatus = null;
    target.imgAvatar = null;
    target.imgCountry = null;
    target.txtAddRemoveFriend = null;
    target.txtBlockUnBlockFriend = null;
    target.txtReportFriend = null;
    target.txtFontSize = null;

    // Removing each listener drops the anonymous listener's reference to target, so the views no
    // longer reach the fragment after unbind.
    viewAddRemoveFriend.setOnClickListener(null);
    viewAddRemoveFriend = null;
    viewBlockUnblockFriend.setOnClickListener(null);
    viewBlockUnblockFriend = null;
    viewReportFriend.setOnClickListener(null);
    viewReportFriend = null;
    viewFontSize.setOnClickListener(null);
    viewFontSize = null;
  }
}
