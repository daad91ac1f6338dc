/*
 * Binds AdapterOnline's no-data row holder to its layout. The constructor fills the holder's text
 * field from the row view, and unbind releases that reference; unbind may run only once.
 */
package com.obsalio.chatenglish.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class AdapterOnline$NoDataViewHolder_ViewBinding implements Unbinder {
  private AdapterOnline.NoDataViewHolder target;

  public AdapterOnline$NoDataViewHolder_ViewBinding(AdapterOnline.NoDataViewHolder target,
                                                    View source) {
    this.target = target;

    target.txtInfo = Utils.findRequiredViewAsType(source, R.id.tv_info, "field 'txtInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    AdapterOnline.NoDataViewHolder target = this.target;
    // A repeated unbind finds the target already cleared and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtInfo = null;
  }
}
