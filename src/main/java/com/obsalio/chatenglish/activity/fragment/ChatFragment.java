/*
 * Base class for the chat screens that splits fragment startup into hooks for subclasses. onCreate
 * keeps any saved bundle, and onCreateView inflates the subclass layout, binds it with ButterKnife
 * and calls initViews. onActivityCreated then caches the host ChatActivity and the stored login
 * data, runs one of onRecreate, onFirstCreate or restoreState, and finally onFragmentReady. Until
 * onActivityCreated runs, onSaveInstanceState re-saves the pending bundle instead of asking the
 * subclass to save.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import app.api.UserManager;
import app.util.AppLog;

import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.model.LoginData;

public abstract class ChatFragment extends Fragment {

  protected ChatActivity activity;
  protected LoginData loginData;
  /**
   * Set in onCreate when a saved bundle exists and cleared at the start of onActivityCreated;
   * while set, a save writes back the original bundle untouched.
   */
  private boolean restoringState = false;
  /**
   * Stays true on the same instance, so a later onActivityCreated (view rebuilt for a kept
   * fragment) goes to onRecreate.
   */
  private boolean created = false;
  private Bundle savedState;

  protected abstract int getLayoutId();

  protected void onFragmentReady() { }
  protected void onFirstCreate() { }
  protected void onRecreate() { }

  protected void restoreState(Bundle savedInstanceState) { }

  protected abstract void initViews(View rootView);

  /**
   * Leaves the screen if the login data is missing
   *
   * @return <b>true</b> if there was missing login data<br>
   * <b>false</b> if the login data is present
   */
  protected boolean handleMissingLogin() {
    // A failure while backing out is only logged; the method still returns true so the caller
    // stops using the missing data.
    if (loginData == null) {
      try {
        activity.onBackPressed();
      } catch (Exception e) {
        AppLog.logDebug(getLogTag(), "");
      }
      return true;
    }
    return false;
  }

  protected String getLogTag() {
    return this.getClass().getSimpleName();
  }

  public boolean allowsBackPress() {
    return true;
  }

  public void showToast(String message) {
    try {
      Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void saveState(Bundle outState) {	}

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    restoringState = false;
    super.onActivityCreated(savedInstanceState);
    // The cast requires the host to be a ChatActivity; any other host throws ClassCastException
    // here.
    activity = (ChatActivity) getActivity();
    UserManager userManager = UserManager.getInstance(getContext());
    loginData = userManager.getLoginData();
    // created is checked before the bundle, so a kept instance takes onRecreate even when a saved
    // bundle is also passed.
    if (created) {
      onRecreate();
    } else if (savedInstanceState == null) {
      onFirstCreate();
    } else {
      restoreState(savedInstanceState);
    }
    created = true;
    onFragmentReady();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)  {
      this.savedState = savedInstanceState;
      restoringState = true;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // A null parent means the layout's root layout params are not resolved against the container.
    View root = inflater.inflate(getLayoutId(), null);
    ButterKnife.bind(this, root);
    initViews(root);
    return root;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving before onActivityCreated has run restoreState keeps the earlier bundle, so state not
    // yet restored is not lost.
    if (restoringState && this.savedState != null) {
      outState.putAll(this.savedState);
    } else {
      saveState(outState);
    }
  }

}
