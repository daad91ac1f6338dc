package com.obsalio.chatenglish.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

/**
 * The receiver is registered in onResume and unregistered in onPause, so events arrive only while
 * resumed. The pair must stay balanced, because unregistering a receiver that is not registered
 * throws.
 */
public abstract class OnlineAwareFragment extends ChatFragment {

  private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onOnlineChange();
    }
  };

  @Override
  protected void initViews(View rootView) {
  }

  @Override
  protected int getLayoutId() {
    return 0;
  }

  @Override
  protected void onFragmentReady() {
    super.onFragmentReady();
  }

  /**
   * Unregisters online change receiver
   */
  @Override
  public void onPause() {
    super.onPause();
    if (onlineReceiver != null) {
      activity.unregisterReceiver(onlineReceiver);
    }
  }

  /**
   * Registers online change receiver
   */
  @Override
  public void onResume() {
    super.onResume();
    // This action string must match the one in the broadcast intent.
    activity.registerReceiver(onlineReceiver, new IntentFilter("ONLINE_CHANGE"));
    // Changes that came while paused were not received.
    onOnlineChange();
  }

  /**
   * Implements this method to handle online change event
   */
  protected abstract void onOnlineChange();

}
