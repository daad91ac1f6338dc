/*
 * Binds AdapterRecent's error-row holder to its retry button, which is looked up by id and checked
 * to be a Button. unbind releases the button again and may run only once.
 */
package com.obsalio.chatenglish.adapter;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class AdapterRecent$ErrorViewHolder_ViewBinding implements Unbinder {
  private AdapterRecent.ErrorViewHolder target;

  public AdapterRecent$ErrorViewHolder_ViewBinding(AdapterRecent.ErrorViewHolder target,
                                                   View source) {
    this.target = target;

    target.btnRetry = Utils.findRequiredViewAsType(source, R.id.btn_retry, "field 'btnRetry'", Button.class);
  }

  @Override
  public void unbind() {
    AdapterRecent.ErrorViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind throw.
    this.target = null;

    target.btnRetry = null;
  }
}
