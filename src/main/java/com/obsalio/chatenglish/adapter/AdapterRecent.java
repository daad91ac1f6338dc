/*
 * Feeds a RecyclerView with recent conversations: one row per RecentMessage, or a single
 * placeholder row when loading or empty. Item count and view type both come from the isLoading
 * flag and the list size. onCreateViewHolder turns the type into a layout and holder.
 * onBindViewHolder fills the row with the friend's name, avatar, last message, time, read state
 * and online state. Taps go to the item listener, long presses to the long-click listener, and
 * avatar taps open a profile dialog.
 */
package com.obsalio.chatenglish.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.callbacks.ItemClickListener;
import app.callbacks.OnRetryListener;
import app.prefs.DataPrefs;
import app.util.CommonUtils;
import app.util.ImageLoaderProvider;
import app.util.StringUtils;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.dialog.UserDialogs;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.model.RecentMessage;
import com.obsalio.chatenglish.views.CircleImageView;

import java.util.ArrayList;

public class AdapterRecent extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final Context context;
  private boolean isLoading;
  private ArrayList<RecentMessage> messages;
  private ItemClickListener itemClickListener;
  private OnRetryListener retryListener;
  private ItemClickListener longClickListener;

  public AdapterRecent(Context context, ArrayList<RecentMessage> messages) {
    this.context = context;
    // The caller's list is kept by reference, so addMessages, clearMessages and getMessages all
    // work on that one instance.
    this.messages = messages;
    this.isLoading = false;
  }

  private void onRetryClick(View view) {
    if (retryListener != null) {
      retryListener.onRetry();
    }
  }

  private void onAvatarClick(RecentMessage message, View view) {
    // The profile dialog gets a PublicUser holding only the id, avatar and name copied from the
    // message; its other fields keep their defaults.
    PublicUser user = new PublicUser();
    user.id = message.getFriendId();
    user.avatar = message.getAvatar();
    user.displayName = message.getFriendName();
    UserDialogs.showProfileDialog(context, user);
  }

  private void onItemClick(int position, View view) {
    itemClickListener.onItemClick(position);
  }

  /**
   * The long press is consumed, so releasing the touch does not also run the row's click listener.
   */
  private boolean onItemLongClick(int position, View view) {
    // Without a long-click listener the press is still consumed and nothing else runs.
    if (longClickListener != null) {
      longClickListener.onItemClick(position);
    }
    return true;
  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setLongClickListener(ItemClickListener longClickListener) {
    this.longClickListener = longClickListener;
  }

  @Override
  public synchronized int getItemCount() {
    // With an empty list and isLoading false the count is 1 and the type is 2, so one no-data row
    // shows; with 3 messages there are 3 rows of type 1.
    if (isLoading || messages.size() == 0) return 1;
    return messages.size();
  }

  // 0: load error, 2: no data, 1: message row
  @Override
  public int getItemViewType(int position) {
    return isLoading ? 0 : messages.size() == 0 ? 2 : 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    logDebug("onBind " + ((messages == null) + " " + isLoading));
    if (viewHolder instanceof NoDataViewHolder) {
      NoDataViewHolder holder = (NoDataViewHolder) viewHolder;
      holder.txtInfo.setText("You have no recent chat");
    } else if (viewHolder instanceof ErrorViewHolder) {
      logDebug("ErrorViewHolder");
      ErrorViewHolder holder = (ErrorViewHolder) viewHolder;
      holder.btnRetry.setOnClickListener(view -> onRetryClick(view));
    } else if (viewHolder instanceof UserOnlineViewHolder) {
      logDebug("ChatRoomViewHolder");
      // There is no bounds check here, so position must be below messages.size() or get throws
      // IndexOutOfBoundsException.
      final RecentMessage message = messages.get(position);
      if (message == null) {
        return;
      }

      UserOnlineViewHolder holder = (UserOnlineViewHolder) viewHolder;
      // Each field is written in both branches because holders are recycled; without the else, a
      // nameless entry would show the previous row's name.
      if (!StringUtils.isBlank(message.getFriendName())) {
        holder.tvRoomName.setText(message.getFriendName().trim());
      } else {
        holder.tvRoomName.setText("");
      }
      // The default avatar is set as both the default and the error image before the URL load
      // starts; a blank avatar skips the loader entirely.
      if (!StringUtils.isBlank(message.getAvatar())) {
        holder.imgRoom.setErrorImageResId(R.drawable.default_avatar);
        holder.imgRoom.setDefaultImageResId(R.drawable.default_avatar);
        holder.imgRoom.setImageUrl(message.getAvatar(), ImageLoaderProvider.getImageLoader(context, true));
      } else {
        holder.imgRoom.setImageResource(R.drawable.default_avatar);
      }

      holder.tvTimeRecent.setText(CommonUtils.formatShortDate(message.getTimeStamp()));
      holder.tvStatus.setText(StringUtils.isBlank(message.getMessage()) ? "" : message.getMessage().trim());

      // Read state comes from DataPrefs, keyed by friend id: read conversations show the last
      // message in light gray, unread ones in blue. Both branches set a colour so a recycled row
      // never keeps the other state's colour.
      if (DataPrefs.getInstance(context).isRead(message.getFriendId())) {
        holder.tvStatus.setTextColor(context.getResources().getColor(R.color.light_gray));
      } else {
        holder.tvStatus.setTextColor(Color.parseColor("#0080FF"));
      }

      holder.imgRoom.setOnClickListener(view -> onAvatarClick(message, view));
      // Both listeners capture the position at bind time and pass it on to the item or long-click
      // listener.
      holder.rootView.setOnClickListener(view -> onItemClick(position, view));
      holder.rootView.setOnLongClickListener(view -> onItemLongClick(position, view));

      if (message.isOnlineUser) {
        holder.viewOnline.setBackgroundResource(R.drawable.bg_online_avatar);
      } else {
        holder.viewOnline.setBackgroundResource(R.drawable.bg_offline_avatar);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    logDebug("onCreateViewHolder " + viewType);
    View view;
    // Type 0 gives the error layout with its retry button, 2 the no-data layout, and anything else
    // the recent-message row. attachToRoot is false because RecyclerView adds the view itself.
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
          .inflate(R.layout.item_recent_message, viewGroup, false);
      return new UserOnlineViewHolder(view);
    }
  }

  public void addMessages(ArrayList<RecentMessage> messages) {
    // Appends to the shared list and redraws all rows.
    this.messages.addAll(messages);
    notifyDataSetChanged();
  }

  public void clearMessages() {
    // Clears without notifying, so the screen updates only at the next notification, such as the
    // one in addMessages.
    messages.clear();
  }

  public ArrayList<RecentMessage> getMessages() {
    return messages;
  }

  public RecentMessage getMessage(int position) {
    // Indexes the list directly; on an empty list the placeholder row at position 0 has no message
    // behind it, so this throws IndexOutOfBoundsException.
    return messages.get(position);
  }

  public static class UserOnlineViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_room_name)
    TextView tvRoomName;

    @BindView(R.id.tv_status)
    TextView tvStatus;

    @BindView(R.id.txt_time_recent)
    TextView tvTimeRecent;

    @BindView(R.id.view_online)
    View viewOnline;

    @BindView(R.id.civ_room)
    CircleImageView imgRoom;

    protected View rootView;

    public UserOnlineViewHolder(View view) {
      super(view);
      this.rootView = view;
      ButterKnife.bind(this, view);
    }
  }

  public static class ErrorViewHolder extends RecyclerView.ViewHolder {
    protected View rootView;

    @BindView(R.id.btn_retry)
    Button btnRetry;

    public ErrorViewHolder(View view) {
      super(view);
      rootView = view;

      ButterKnife.bind(this, view);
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
