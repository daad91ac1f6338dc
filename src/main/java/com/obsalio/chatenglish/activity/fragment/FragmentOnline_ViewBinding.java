/*
 * Binds FragmentOnline's list, swipe layout and filter summary text from the root view, and routes
 * clicks on layout_setting_friend to the fragment's onClick(View). That clickable view has no
 * field on the fragment. It is kept here in viewSettingFriend only so that unbind() can detach its
 * listener. unbind() nulls the three fragment fields, removes the listener, and throws if called a
 * second time.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.views.ListSwipeRefreshLayout;

public class FragmentOnline_ViewBinding implements Unbinder {
  private FragmentOnline target;

  private View viewSettingFriend;

  public FragmentOnline_ViewBinding(final FragmentOnline target, View source) {
    this.target = target;

    View view;
    target.recyclerViewOnline = Utils.findRequiredViewAsType(source, R.id.recycler_view_online, "field 'recyclerViewOnline'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", ListSwipeRefreshLayout.class);
    target.txtTargetFriend = Utils.findRequiredViewAsType(source, R.id.txt_target_friend, "field 'txtTargetFriend'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_setting_friend, "method 'onClick'");
    viewSettingFriend = view;
    // The debouncing listener suppresses rapid repeat clicks before forwarding to onClick, which
    // opens the filter dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentOnline target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewOnline = null;
    target.swipeRefreshLayout = null;
    target.txtTargetFriend = null;

    viewSettingFriend.setOnClickListener(null);
    viewSettingFriend = null;
  }
}
