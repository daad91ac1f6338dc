/*
 * Binds AdapterRecent's no-data holder to the text view that shows its empty message, and unbind
 * drops that reference again.
 */
package com.obsalio.chatenglish.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class AdapterRecent$NoDataViewHolder_ViewBinding implements Unbinder {
  private AdapterRecent.NoDataViewHolder target;

  public AdapterRecent$NoDataViewHolder_ViewBinding(AdapterRecent.NoDataViewHolder target,
                                                    View source) {
    this.target = target;

    // The quoted name identifies the field in the error raised when the layout lacks tv_info or
    // that view is not a TextView.
    target.txtInfo = Utils.findRequiredViewAsType(source, R.id.tv_info, "field 'txtInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    AdapterRecent.NoDataViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtInfo = null;
  }
}
