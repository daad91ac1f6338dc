/*
 * Connects FragmentRecent's RecyclerView field to its view in the layout, failing if that view is
 * missing; unbind clears the field and may be called only once.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class FragmentRecent_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind; a second unbind then throws.
   */
  private FragmentRecent target;

  public FragmentRecent_ViewBinding(FragmentRecent target, View source) {
    this.target = target;

    target.recyclerViewRecent = Utils.findRequiredViewAsType(source, R.id.recycler_view_recent, "field 'recyclerViewRecent'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FragmentRecent target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewRecent = null;
  }
}
