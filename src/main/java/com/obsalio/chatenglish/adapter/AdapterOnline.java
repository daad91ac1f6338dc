/*
 * Feeds a RecyclerView from a list of PublicUser entries, showing either one row per user or a
 * single placeholder row. getItemCount and getItemViewType read the same isLoading flag and list
 * size, so they agree on which case applies. onCreateViewHolder maps the chosen type to a layout
 * and holder, and onBindViewHolder fills whichever holder it receives. Row taps go to the item
 * listener, avatar taps open a profile dialog, and the retry button calls the retry listener.
 */
package com.obsalio.chatenglish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.callbacks.ItemClickListener;
import app.callbacks.OnRetryListener;
import app.util.AppUtils;
import app.util.ImageLoaderProvider;
import app.util.StringUtils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.dialog.UserDialogs;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.views.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterOnline extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final int viewMode;
  private final Context context;

  private boolean isLoading;
  private ArrayList<PublicUser> users;
  private ItemClickListener itemClickListener;
  private OnRetryListener retryListener;

  public AdapterOnline(Context context, int viewMode, ArrayList<PublicUser> users) {
    this.context = context;
    this.viewMode = viewMode;
    // Stored by reference, not copied, so addUsers, clearUsers and the caller's own handle all
    // change the same list.
    this.users = users;
    this.isLoading = false;
  }

  private void onRetryClick(View view) {
    if (retryListener != null) {
      retryListener.onRetry();
    }
  }

  private void onAvatarClick(PublicUser user, View view) {
    UserDialogs.showProfileDialog(context, user);
  }

  private void onItemClick(int position, View view) {
    itemClickListener.onItemClick(position);

  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setRetryListener(OnRetryListener retryListener) {
    this.retryListener = retryListener;
  }

  @Override
  public synchronized int getItemCount() {
    // With 0 users and isLoading false the count is 1 and getItemViewType returns 2, giving one
    // no-data row; with 5 users there are 5 rows of type 1.
    if (isLoading || users.size() == 0) return 1;
    return users.size();
  }

  // 0: load error, 2: no data, 1: user row
  @Override
  public int getItemViewType(int position) {
    if (isLoading) {
      return 0;
    } else if (users.size() == 0) {
      return 2;
    } else {
      return 1;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    logDebug("onBind " + ((users == null) + " " + isLoading));
    if (viewHolder instanceof NoDataViewHolder) {
      NoDataViewHolder holder = (NoDataViewHolder) viewHolder;
      String txtShow = viewMode == 0 ? "No matching users found" : "You have no friend now. Let's make first friend";
      holder.txtInfo.setText(txtShow);
    } else if (viewHolder instanceof ErrorViewHolder) {
      logDebug("ErrorViewHolder");
      ErrorViewHolder holder = (ErrorViewHolder) viewHolder;
      holder.retryButton.setOnClickListener(view -> onRetryClick(view));
    } else if (viewHolder instanceof UserOnlineViewHolder) {
      logDebug("ChatRoomViewHolder");
      // When position is not below the list size, the row is left unbound instead of reading past
      // the end.
      if (position >= users.size()) {
        return;
      }

      final PublicUser user = users.get(position);
      if (user == null) {
        return;
      }

      UserOnlineViewHolder holder = (UserOnlineViewHolder) viewHolder;
      // Each field is set in both branches because holders are recycled; without the else, a
      // nameless user would show the previous row's name.
      if (!StringUtils.isBlank(user.displayName)) {
        holder.tvRoomName.setText(user.displayName.trim());
      } else {
        holder.tvRoomName.setText("");
      }

      if (!StringUtils.isBlank(user.avatar)) {
        holder.imgRoom.setErrorImageResId(R.drawable.default_avatar);
        holder.imgRoom.setDefaultImageResId(R.drawable.default_avatar);
        holder.imgRoom.setImageUrl(user.avatar, ImageLoaderProvider.getImageLoader(context, true));
      } else {
        holder.imgRoom.setImageResource(R.drawable.default_avatar);
      }

      // Lowercasing with Locale.ROOT keeps the name independent of the device locale: a code of
      // "BR" passes "br" with type "drawable" to AppUtils.getResourceId.
      String countryCode = user.getCountryCode().toLowerCase(Locale.ROOT);
      if (!StringUtils.isBlank(countryCode)) {
        holder.imgCountry.setVisibility(View.VISIBLE);
        holder.imgCountry.setImageResource(AppUtils.getResourceId(context, countryCode, "drawable"));
      } else {
        holder.imgCountry.setVisibility(View.GONE);
      }

      holder.tvStatus.setText(StringUtils.isBlank(user.aboutme) ? "" : user.aboutme.trim());
      // These lambdas capture this user and the position at bind time, and the row click reports
      // that bound position.
      holder.imgRoom.setOnClickListener(view -> onAvatarClick(user, view));
      holder.rootView.setOnClickListener(view -> onItemClick(position, view));

      if (user.isOnline) {
        holder.viewOnline.setBackgroundResource(R.drawable.bg_online_avatar);
      } else {
        holder.viewOnline.setBackgroundResource(R.drawable.bg_offline_avatar);
      }

      // The rating is the level plus one, so level 0 shows a rating of 1 and level 2 a rating of
      // 3.
      holder.rateLevel.setRating(user.level + 1);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    logDebug("onCreateViewHolder " + viewType);
    View view;
    // Type 0 gives the error layout with its retry button, 2 the no-data layout, and anything else
    // the user row. attachToRoot is false because RecyclerView attaches the view itself.
    if (viewType == 0) {
      view = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.header_view_error_load, viewGroup, false);
      return new ErrorViewHolder(view);
    } else if (viewType == 2) {
      view = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.header_view_nodata, viewGroup, false);
      return new NoDataViewHolder(view);
    } else {
      view = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.item_person_online, viewGroup, false);
      return new UserOnlineViewHolder(view);
    }
  }

  public void addUsers(ArrayList<PublicUser> users) {
    // Appends to the shared list and redraws every row.
    this.users.addAll(users);
    notifyDataSetChanged();
  }

  public void clearUsers() {
    // Empties the shared list without notifying, so the rows on screen change only at the next
    // notification, such as the one in addUsers.
    users.clear();
  }

  public ArrayList<PublicUser> getUsers() {
    return users;
  }

  public PublicUser getUser(int position) {
    // Indexes the list directly, so a position outside zero to size minus one throws
    // IndexOutOfBoundsException.
    return users.get(position);
  }

  public static class UserOnlineViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_room_name)
    TextView tvRoomName;

    @BindView(R.id.tv_status)
    TextView tvStatus;

    @BindView(R.id.view_online)
    View viewOnline;

    @BindView(R.id.civ_room)
    CircleImageView imgRoom;

    @BindView(R.id.rate_level)
    RatingBar rateLevel;

    @BindView(R.id.img_country)
    ImageView imgCountry;

    View rootView;

    public UserOnlineViewHolder(View view) {
      super(view);
      this.rootView = view;
      ButterKnife.bind(this, view);
    }
  }

  public static class ErrorViewHolder extends RecyclerView.ViewHolder {
    protected View rootView;
    protected Button retryButton;

    public ErrorViewHolder(View view) {
      super(view);
      rootView = view;
      // Looked up with findViewById rather than ButterKnife, so a layout without btn_retry leaves
      // the field null instead of failing here.
      retryButton = view.findViewById(R.id.btn_retry);
    }
  }

  public static class NoDataViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_info)
    TextView txtInfo;

    public NoDataViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }

  // Logging is disabled.
  private void logDebug(String text) {
  }
}
