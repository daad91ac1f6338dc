/*
 * Connects AdapterRecent's message row holder to its five views. These match the online row's
 * views, plus the recent-time text and without the rating and country views. The constructor fills
 * each field by id. unbind nulls the fields after clearing the target, so a second call throws.
 */
package com.obsalio.chatenglish.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.views.CircleImageView;

public class AdapterRecent$UserOnlineViewHolder_ViewBinding implements Unbinder {
  private AdapterRecent.UserOnlineViewHolder target;

  public AdapterRecent$UserOnlineViewHolder_ViewBinding(AdapterRecent.UserOnlineViewHolder target,
                                                        View source) {
    this.target = target;

    target.tvRoomName = Utils.findRequiredViewAsType(source, R.id.tv_room_name, "field 'tvRoomName'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    target.tvTimeRecent = Utils.findRequiredViewAsType(source, R.id.txt_time_recent, "field 'tvTimeRecent'", TextView.class);
    // The online indicator is taken as a plain View with no type check, as only its background is
    // set on it.
    target.viewOnline = Utils.findRequiredView(source, R.id.view_online, "field 'viewOnline'");
    target.imgRoom = Utils.findRequiredViewAsType(source, R.id.civ_room, "field 'imgRoom'", CircleImageView.class);
  }

  @Override
  public void unbind() {
    AdapterRecent.UserOnlineViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvRoomName = null;
    target.tvStatus = null;
    target.tvTimeRecent = null;
    target.viewOnline = null;
    target.imgRoom = null;
  }
}
