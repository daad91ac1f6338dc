/*
 * Container that swaps between the read-only profile and the edit form inside layout_root using
 * the child fragment manager. Each fragment is created on first use and reused, and
 * currentFragment records which one was last committed. onFragmentReady starts on the profile
 * view, and FragmentUpdateProfile calls showProfile after a save or cancel.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLog;

import com.obsalio.chatenglish.R;

public class ProfileHolderFragment extends ChatFragment {

  View rootLayout;
  Fragment profileFragment;
  Fragment updateFragment;
  /**
   * Set only after a successful commit, so a failed swap leaves the previous value.
   */
  Fragment currentFragment;

  public static ProfileHolderFragment newInstance() {
    return new ProfileHolderFragment();
  }

  private void showFragment(Fragment fragment) {
    try {
      FragmentManager fragmentManager = this.getChildFragmentManager();
      FragmentTransaction tran = fragmentManager.beginTransaction();
      // replace removes whichever child is in layout_root; an exception from the commit is logged
      // and the current view stays.
      tran.replace(R.id.layout_root, fragment);
      tran.commit();
      this.currentFragment = fragment;
    } catch (Exception e) {
      AppLog.logDebug("FragmentProfileHolder", e.toString());
    }
  }

  @Override
  protected void onFragmentReady() {
    showProfile();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_profile_holder;
  }

  @Override
  protected void initViews(View rootView) {
    this.rootLayout = rootView.findViewById(R.id.root_layout);
  }

  public void showUpdateProfile() {
    // A repeat request while already editing only shows a toast, so the open form and its edits
    // are kept.
    if (currentFragment != null && currentFragment instanceof FragmentUpdateProfile) {
      showToast("Not change");
    } else {
      if (updateFragment == null) {
        updateFragment = FragmentUpdateProfile.newUpdateInstance();
      }
      showFragment(updateFragment);
    }
  }

  public void showProfile() {
    // FragmentUpdateProfile is a FragmentProfile, so it is excluded explicitly; only a plain
    // profile already shown returns early.
    if (currentFragment != null && currentFragment instanceof FragmentProfile && !(currentFragment instanceof FragmentUpdateProfile)) {
      return;
    }

    if (profileFragment == null) {
      profileFragment = FragmentProfile.newInstance();
    }

    showFragment(profileFragment);
  }
}
