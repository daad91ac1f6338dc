/*
 * Binds the friend list screen's RecyclerView and ListSwipeRefreshLayout into a FragmentFriend's
 * fields, and nulls them again on unbind. No click listeners are attached, so unbinding only
 * clears the two fields. A second unbind() throws because target is already null.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.views.ListSwipeRefreshLayout;

public class FragmentFriend_ViewBinding implements Unbinder {
  private FragmentFriend target;

  public FragmentFriend_ViewBinding(FragmentFriend target, View source) {
    this.target = target;

    target.recyclerViewFriend = Utils.findRequiredViewAsType(source, R.id.recycler_view_friend, "field 'recyclerViewFriend'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", ListSwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    FragmentFriend target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewFriend = null;
    target.swipeRefreshLayout = null;
  }
}
