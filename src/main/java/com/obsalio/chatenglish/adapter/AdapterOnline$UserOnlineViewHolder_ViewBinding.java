/*
 * Connects AdapterOnline's user row holder to the six views of its row layout. The constructor
 * looks up each view by id in the source view and stores it on the holder. unbind clears the
 * target and then nulls every field, so a second unbind throws.
 */
package com.obsalio.chatenglish.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.views.CircleImageView;

public class AdapterOnline$UserOnlineViewHolder_ViewBinding implements Unbinder {
  private AdapterOnline.UserOnlineViewHolder target;

  public AdapterOnline$UserOnlineViewHolder_ViewBinding(AdapterOnline.UserOnlineViewHolder target,
                                                        View source) {
    this.target = target;

    target.tvRoomName = Utils.findRequiredViewAsType(source, R.id.tv_room_name, "field 'tvRoomName'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    // viewOnline is fetched as a plain View with no type check, as only its background is set on
    // it.
    target.viewOnline = Utils.findRequiredView(source, R.id.view_online, "field 'viewOnline'");
    target.imgRoom = Utils.findRequiredViewAsType(source, R.id.civ_room, "field 'imgRoom'", CircleImageView.class);
    target.rateLevel = Utils.findRequiredViewAsType(source, R.id.rate_level, "field 'rateLevel'", RatingBar.class);
    target.imgCountry = Utils.findRequiredViewAsType(source, R.id.img_country, "field 'imgCountry'", ImageView.class);
  }

  @Override
  public void unbind() {
    AdapterOnline.UserOnlineViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields is what makes a repeated call fail at the check above.
    this.target = null;

    target.tvRoomName = null;
    target.tvStatus = null;
    target.viewOnline = null;
    target.imgRoom = null;
    target.rateLevel = null;
    target.imgCountry = null;
  }
}
