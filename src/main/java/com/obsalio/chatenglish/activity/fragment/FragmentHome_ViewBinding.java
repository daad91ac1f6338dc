/*
 * Binds FragmentHome's ViewPager and TabLayout from the root view and nulls both on unbind. Only
 * fields are set, with no listeners, so unbind() just clears them. Calling it twice throws,
 * because the first call already set target to null.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.obsalio.chatenglish.R;

public class FragmentHome_ViewBinding implements Unbinder {
  private FragmentHome target;

  public FragmentHome_ViewBinding(FragmentHome target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    FragmentHome target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
  }
}
