/*
 * Runs a one-to-one chat screen between the logged-in user and one partner. newInstance packs the
 * partner into the arguments, and onFragmentReady unpacks it in loadUser before it builds the
 * toolbar, the message list and the input area. onResume then reloads the stored history and
 * starts listening for incoming messages, and onPause stops listening. Outgoing text goes straight
 * into the list and to SendMessageRequest; a voice recording is uploaded first, and the URL that
 * comes back is sent as the message text. A bottom area switches between typing, three phrase-book
 * tabs and a hold-to-record panel whose height follows the measured keyboard height.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.db.MessageDbHelper;
import app.api.UserManager;
import app.api.UserRelation;
import app.api2.SendMessageRequest;
import app.api2.AudioUploadRequest;
import app.api2.FollowUserApi;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;
import app.util.AppLog;
import app.util.StringUtils;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.CommonUtils;

import com.android.volley.VolleyError;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.adapter.AdapterChat;
import com.obsalio.chatenglish.adapter.PhraseBookAdapter;
import com.obsalio.chatenglish.dialog.UserDialogs;
import com.obsalio.chatenglish.fcm.FcmUtils;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.MessageSend;
import com.obsalio.chatenglish.model.PublicUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentChat extends OnlineAwareFragment {

    private AdapterChat adapter;
    /**
     * Static, so every instance shares it: it is set to true in onResume and to false in onPause,
     * which lets other code tell whether a chat screen is in the foreground.
     */
    public static boolean isChatOpen = false;
    @BindView(R.id.recycler_view_chat)
    RecyclerView recyclerViewChat;
    @BindView(R.id.et_msg)
    EditText edtMessage;
    @BindView(R.id.btn_voice)
    ImageView btnVoice;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.recycler_view_sentence)
    RecyclerView recyclerViewSentence;
    @BindView(R.id.img_say_hi)
    ImageView imgSayHi;
    @BindView(R.id.img_asking)
    ImageView imgAsking;
    @BindView(R.id.img_habit)
    ImageView imgHabit;
    @BindView(R.id.img_record)
    ImageView imgRecord;
    @BindView(R.id.img_typing_mode)
    ImageView imgTypingMode;
    @BindView(R.id.txt_time_record)
    TextView txtTimeRecord;
    @BindView(R.id.layout_typing)
    LinearLayout layoutTyping;
    @BindView(R.id.layout_bonus)
    FrameLayout layoutBonus;
    @BindView(R.id.layout_action_chat)
    LinearLayout layoutActionChat;
    @BindView(R.id.txt_show_new_message)
    View viewNewMessage;
    @BindView(R.id.phrases_book_holder)
    View phrasesBookViewHolder;
    @BindView(R.id.txt_record)
    View txtRecord;
    @BindView(R.id.txt_request_record_permission)
    View txtRequestRecordPermisson;
    /**
     * Both are set in loadUser, currentUser from loginData and partner from the arguments. partner
     * stays null when there are no arguments or when onFragmentReady stops at the login check, and
     * onOnlineChange and onResume test for that.
     */
    private PublicUser currentUser;
    private PublicUser partner;
    private PhraseBookAdapter sentenceAdapter;
    /**
     * Set just before activity.onBackPressed is called from inside runBeforeLeave, so the nested
     * allowsBackPress call returns true instead of starting runBeforeLeave again.
     */
    private boolean exiting = false;
    /**
     * Zero until checkKeyboardHeight sees a keyboard taller than 100 pixels, and never measured
     * again after that; while it is still zero, img_record uses the height saved in SettingPrefs
     * instead.
     */
    private int keyboardHeight = 0;
    /**
     * A lenient Gson built in loadUser; sendToServer depends on it, so loadUser must have run
     * first.
     */
    private Gson gson;
    /**
     * The largest adapter item count the scroll listener has observed.
     */
    private int maxItemCountSeen = 0;
    /**
     * Refreshed on every scroll event; onScrolled compares them to decide whether the last item is
     * on screen.
     */
    int firstVisiblePosition;
    int totalItemCount;
    int visibleItemCount;
    /**
     * Registered in onResume for the "MESSAGE_RECEIVER" action and unregistered in onPause, so
     * incoming messages reach onMessageReceived only while the screen is resumed; each message
     * arrives as a Serializable extra named "MESSAGE".
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMessageReceived((ChatMessage) intent.getExtras().getSerializable("MESSAGE"));
        }
    };

    /**
     * True when at least one installed activity can handle a speech recognition request, and
     * setupInput hides the voice button otherwise. A null PackageManager counts as unavailable.
     */
    private boolean isSpeechAvailable() {
        Intent checkIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager pm = getContext().getPackageManager();
        if (pm != null) {
            List<ResolveInfo> info = pm.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return info.size() > 0;
        }
        return false;
    }

    /**
     * The clicked message's getId is its sender's user id. The two users already held in memory
     * are shown from those objects; any other id is looked up through UserDialogs.showUserProfile.
     */
    private void onAdapterItemClick(int position) {
        ChatMessage message = adapter.getMessage(position);
        int userId = message.getId();
        if (userId == currentUser.id) {
            UserDialogs.showProfileDialog(getContext(), currentUser);
        } else if (userId == partner.id) {
            UserDialogs.showProfileDialog(getContext(), partner);
        } else {
            UserDialogs.showUserProfile(getContext(), userId);
        }
    }

    /**
     * Only the keyboard's Send action is consumed, and it sends the text; returning false for any
     * other action leaves it to the editor's default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendTextMessage();
            return true;
        }
        return false;
    }

    /**
     * Tapping the text field counts as choosing the typing tab: the phrase book closes and only
     * the text tab icon is highlighted.
     */
    private void onMessageBoxClick(View v) {
        resetTabIcons();
        collapsePhraseBook();
        imgTypingMode.setImageResource(R.drawable.tab_text_select);
    }

    /**
     * The phrase is added after any text already typed rather than replacing it. The analytics
     * label is the same phrase with hyphens turned into underscores.
     */
    private void onPhraseSelected(int idx) {
        AnalyticsHelper.logEvent("fragment_chat","select_phrase",sentenceAdapter.getPhrase(idx).replace("-","_"));

        edtMessage.append(sentenceAdapter.getPhrase(idx));
        collapsePhraseBook();
        resetTabIcons();
    }

    /**
     * The partner is turned into JSON and compressed with StringUtils.compress. A non-empty result
     * is stored under "user_compress" with is_compress set to true; an empty one makes it fall
     * back to storing the Serializable object under "user". loadUser reads back through the same
     * keys and flag, so the two methods must change together.
     */
    public static FragmentChat newInstance(PublicUser user) {
        FragmentChat fragment = new FragmentChat();

        Bundle args = new Bundle();
        Gson gson = new Gson();
        String userString = gson.toJson(user);

        byte[] compress = StringUtils.compress(userString);
        if (compress.length > 0) {
            args.putByteArray("user_compress", compress);
            args.putBoolean("is_compress", true);
        } else {
            args.putSerializable("user", user);
            args.putBoolean("is_compress", false);
        }

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called on every layout pass, but it only measures while keyboardHeight is below 100. The
     * keyboard height is the root view height minus the visible window frame, minus the status bar
     * and the navigation bar. For example, a 2000-pixel root with an 1100-pixel visible frame, a
     * 60-pixel status bar and no navigation bar gives 840. That is over 100, so the value is kept,
     * the bonus panel is sized to the action row height plus 840, and the value is saved in
     * SettingPrefs. Any exception is only logged.
     */
    private void checkKeyboardHeight(View parentLayout) {
        try {
            if (keyboardHeight < 100) {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // The system status_bar_height dimension is looked up by name. An id of 0 means it
                // was not found, and then neither bar is subtracted.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                if (resourceId > 0) {
                    AppLog.logInfo(getLogTag(), "Height Minus statusbar");
                    keypadHeight = keypadHeight - getResources().getDimensionPixelSize(resourceId) - getNavigationBarHeight();

                }

                if (keypadHeight > 100) { // if more than 100 pixels, its probably a keyboard...
                    keyboardHeight = keypadHeight;
                    AppLog.logInfo(getLogTag(), "Height=" + keyboardHeight);
                    LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            layoutActionChat.getLayoutParams().height + keyboardHeight
                    );

                    layoutBonus.setLayoutParams(parameter);
                    SettingPrefs.getInstance(getContext()).setKeyboardHeight(keyboardHeight);
                }
            }
        } catch (Exception e) {
            AppLog.logDebug(getLogTag(), "Error when get height");
        }
    }

    /**
     * Same steps as exitFragment: exiting is set first, so allowsBackPress lets through the back
     * press this triggers.
     */
    private void onBackRequested() {
        exiting = true;
        activity.onBackPressed();
    }


    /**
     * Recording also needs storage. A granted microphone permission therefore either reveals the
     * record button or moves on to asking for storage; a denial leaves the permission prompt as it
     * was.
     */
    private void onRecordPermissionResult(boolean granted) {
        if (granted) {
            boolean hasStorage = AppUtils.hasStoragePermission(activity);
            if (hasStorage) {
                txtRecord.setVisibility(View.VISIBLE);
                txtRequestRecordPermisson.setVisibility(View.GONE);
            } else {
                requestStoragePermission();
            }
        }
    }

    /**
     * A denial leaves the prompt showing, so the user can tap it again.
     */
    private void onStoragePermissionResult(boolean granted) {
        if (granted) {
            txtRecord.setVisibility(View.VISIBLE);
            txtRequestRecordPermisson.setVisibility(View.GONE);
        }
    }

    /**
     * The response body is taken as the URL of the uploaded file and passed on as an audio
     * message.
     */
    private void onUploadSuccess(String response) {
        AppLog.logInfo(getLogTag(), "UploadedUrl:" + response);
        sendAudioMessage(response);
    }

    /**
     * Nothing is added to the chat list when the upload fails; the toast is the only sign to the
     * user.
     */
    private void onUploadError(VolleyError error) {
        AppLog.logDebug(getLogTag(), "Upload Error:" + error.getMessage());
        showToast("Send failed, try again later");
    }

    /**
     * Always returns true, so every menu item counts as handled, including ids not matched here.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_view_info) {

            AnalyticsHelper.logEvent("fragment_chat","dialog_profile","show");

            UserDialogs.showProfileDialog(getContext(), this.partner);
        } else if (item.getItemId() == R.id.action_info) {
            activity.showFragment(FragmentFriendInfo.newInstance(this.partner), true);
        } else if (item.getItemId() == R.id.action_add_friend) {
            showAddFriendDialog(getContext());
        }
        return true;
    }

    private void exitFragment() {
        exiting = true;
        activity.onBackPressed();
    }

    /**
     * The back arrow goes through the activity's runBeforeLeave and then exits. An exception on
     * that path is only logged, and the screen stays open.
     */
    private void onNavigationClick(View view) {
        try {
            activity.runBeforeLeave(() -> {
                exitFragment();
            });
        } catch (Exception e) {
            AppLog.logDebug(getLogTag(), "");
        }
    }

    /**
     * On success the follow is recorded in the local UserRelation store and the add-friend item is
     * hidden, which matches what setupToolbar shows for a partner already followed. A null context
     * ends in the failure toast.
     */
    private void onAddFriendSuccess(Context context, Object response) {
        if (context != null) {
            UserRelation.create(context).addFollow(this.currentUser.id, partner);
            toolbar.getMenu().findItem(R.id.action_add_friend).setVisible(false);
            showToast("Add success");
        } else {
            showToast("Add failed, try again later");
        }

    }

    private void onAddFriendError(VolleyError error) {
        showToast("Add failed, try again later");
    }

    /**
     * The follow request carries the token from UserManager's login data and the partner's id. Its
     * result goes to onAddFriendSuccess or onAddFriendError.
     */
    private void onAddFriendConfirmed(Context context, DialogInterface dialog, int which) {
        FollowUserApi.followUser(context, UserManager.getInstance(context).getLoginData().getToken(), partner.id,
                (response) -> onAddFriendSuccess(context, response),
                this::onAddFriendError
        );
    }

    /**
     * The list is cleared and refilled from the local database for this pair of users, so calling
     * this on every onResume does not duplicate messages. A message is marked as the user's own
     * when its sender id equals the current user's id, and the list then jumps to the last item.
     */
    private void loadHistory() {
        adapter.clearMessages();

        List<ChatMessage> messages = MessageDbHelper.getInstance(getContext()).getMessages(partner.id, currentUser.id);

        for (ChatMessage message : messages) {
            message.setMe(currentUser.id == message.getId());
            adapter.addMessage(message);
        }

        adapter.notifyDataSetChanged();

        recyclerViewChat.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Broadcasts arrive for any sender while this screen is open. A message from someone other
     * than the partner is not shown here: it becomes a notification and its sender is marked
     * unread. A message from the partner is marked read and appended as not the user's own.
     */
    private void onMessageReceived(ChatMessage message) {
        AppLog.logInfo(getLogTag(), "User id from message:" + message.getId() + "User id chatting:" + partner.id);
        if (message.getId() != partner.id) {
            FcmUtils.showNotification(getContext(), message);
            DataPrefs.getInstance(getContext()).setRead(message.getId(), false);
            return;
        }

        DataPrefs.getInstance(getContext()).setRead(message.getId(), true);
        message.setMe(false);
        adapter.addMessage(message);


        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerViewChat.getLayoutManager());
        // Checked after the new item is added, so being at the bottom means the previous last item
        // was visible. For example, with 10 items after adding, a last visible position of 8
        // scrolls down, while 7 shows the new-message banner instead.
        boolean scrollToBottom = layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2;


        if (!scrollToBottom) {
            ((View) viewNewMessage.getParent()).setVisibility(View.VISIBLE);
            viewNewMessage.setVisibility(View.VISIBLE);
            if (SettingPrefs.getInstance(getContext()).isSoundMessage()) {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                    r.play();
                } catch (Exception e) {
                    AppLog.logDebug(getLogTag(), "Error when play sound message");
                }

                // The sound plays only once; later messages stay silent until onResume sets the
                // flag back to true.
                SettingPrefs.getInstance(getContext()).setSoundMessage(false);
            }
        } else {
            scrollToBottom();
        }
    }


    /**
     * The activity carries out both requests and reports each result to the matching handler in
     * this class.
     */
    private void requestRecordPermission() {
        activity.requestRecordAudioPermission(this::onRecordPermissionResult);
    }

    private void requestStoragePermission() {
        activity.requestStoragePermission(this::onStoragePermissionResult);
    }

    /**
     * Sets all five tab icons to the state used when no tab is active. The phrase tabs use their
     * _select drawables for that and the typing and record tabs their _normal ones; callers then
     * mark the chosen tab.
     */
    private void resetTabIcons() {
        imgSayHi.setImageResource(R.drawable.tab_ask_hi_select);
        imgAsking.setImageResource(R.drawable.tab_asking_select);
        imgHabit.setImageResource(R.drawable.tab_habit_select);
        imgTypingMode.setImageResource(R.drawable.tab_text_normal);
        imgRecord.setImageResource(R.drawable.tab_record_normal);
    }

    /**
     * RecordTouchListener calls this with the finished recording. The upload uses loginData.token,
     * and on success the returned URL goes to onUploadSuccess.
     */
    final void uploadAudio(File file) {
        AudioUploadRequest uploadRequest = new AudioUploadRequest(
                getContext(),
                loginData.token,
                file
        );

        uploadRequest.upload(
                this::onUploadSuccess,
                this::onUploadError,
                null
        );

    }


    private void collapsePhraseBook() {
        AppLog.logInfo(getLogTag(), "COllapse Phrase Book");
        phrasesBookViewHolder.setVisibility(View.GONE);
    }

    /**
     * The audio is sent as ordinary message text, "metadata_audio:" followed by the uploaded URL,
     * and is built with the same fields as a text message.
     */
    private void sendAudioMessage(String audioUrl) {
        String content = "metadata_audio:" + audioUrl;

        ChatMessage message = new ChatMessage();
        message.setId(currentUser.id);
        message.setToId(partner.id);
        message.setName(currentUser.displayName);
        message.setAvatar(currentUser.avatar);
        message.setMessage(content);
        message.setMe(true);
        message.setTimeStamp(System.currentTimeMillis());

        // The message is shown at once; sendToServer stores it once the server has taken it.
        adapter.addMessage(message);

        scrollToBottom();

        sendToServer(message);

        AnalyticsHelper.logEvent("fragment_chat","send_audio","send");

    }

    /**
     * Visibility changes only when the book is not already shown; what it displays depends on the
     * mode set beforehand.
     */
    private void expandPhraseBook() {
        if (phrasesBookViewHolder.getVisibility() != View.VISIBLE) {
            phrasesBookViewHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is trimmed first, so "  hi  " is sent as "hi" and whitespace alone sends nothing.
     * Text still over 500 characters after trimming is refused with a toast and stays in the
     * field; the field is cleared only once the message is accepted.
     */
    private void sendTextMessage() {
        String content = edtMessage.getText().toString().trim();

        if (content.length() > 500) {
            showToast("The message exceeds the maximum length of 500");
            return;
        }

        if (content.length() == 0) {
            return;
        }

        edtMessage.setText("");


        ChatMessage message = new ChatMessage();
        message.setId(currentUser.id);
        message.setToId(partner.id);
        message.setName(currentUser.displayName);
        message.setAvatar(currentUser.avatar);
        message.setMessage(content);
        message.setMe(true);
        message.setTimeStamp(System.currentTimeMillis());

        adapter.addMessage(message);

        scrollToBottom();

        sendToServer(message);

        AnalyticsHelper.logEvent("fragment_chat","send_text","send");
    }

    /**
     * The timestamp is sent as an empty string. A sent message is stored in the local history; a
     * failed one is not, and the user is told.
     */
    private void sendToServer(ChatMessage message) {
        MessageSend msg = new MessageSend();

        msg.setFromId(currentUser.id);
        msg.setToId(partner.id);
        msg.setMessage(message.getMessage());
        msg.setTimeStamp("");

        // Only the sender id, receiver id and text go to the server. The success callback stores
        // the original ChatMessage together with the partner's name and avatar.
        String json = gson.toJson(msg);
        new SendMessageRequest(getContext(), loginData.getToken(), json)
                .execute(
                        (response) -> {
                            MessageDbHelper.getInstance(getContext()).addMessage(message, currentUser.id, partner.displayName, partner.avatar);
                        },
                        (error) -> {
                            showToast("Send failed, try again later");
                        }
                );
    }

    /**
     * Compares the display's real height with its usable height and takes the difference as the
     * navigation bar. For example, a real height of 2340 and a usable height of 2220 give 120, and
     * equal heights give 0.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * The add-friend item is shown only when the current user does not already follow the partner.
     * The onOnlineChange call at the end sets the first Online or Offline subtitle.
     */
    private void setupToolbar() {
        toolbar.setTitle(partner.displayName);
        toolbar.inflateMenu(R.menu.menu_chat_private);
        toolbar.getMenu().findItem(R.id.action_add_friend).setVisible(
                !UserRelation.create(this.getContext())
                        .isFollowing(this.currentUser.id, partner)
        );

        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        onOnlineChange();
    }

    /**
     * Failures from CommonUtils.hideKeyboard are caught and only logged.
     */
    private void hideKeyboard() {
        AppLog.logInfo(getLogTag(), "HideKeyboard");
        try {
            CommonUtils.hideKeyboard(getActivity());
        } catch (Exception e) {
            AppLog.logDebug("", "");
        }
    }

    /**
     * Only a positive button is set, so closing the dialog any other way sends no request.
     */
    private void showAddFriendDialog(Context ctx) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle("Add Friend")
                .setMessage("Do you want to add this person to your friend list?")
                .setPositiveButton("Add friend", (dialogInterface, i) -> onAddFriendConfirmed(ctx, dialogInterface, i))
                .show();
    }

    /**
     * The recording panel and the typing row are shown one at a time; hideBonusPanel switches them
     * back.
     */
    private void showBonusPanel() {
        layoutBonus.setVisibility(View.VISIBLE);
        layoutTyping.setVisibility(View.GONE);
    }

    private void showKeyboard() {
        AppLog.logInfo(getLogTag(), "ShowKeyboard");
        try {
            CommonUtils.showKeyboard(getActivity(), edtMessage);
        } catch (Exception e) {
            AppLog.logDebug("", "");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat;
    }

    /**
     * The adapter's action listener scrolls to the newest message. The scroll listener hides the
     * new-message banner once the last item is on screen: with 20 items, 6 attached children and a
     * first visible position of 14, 20 - 6 <= 14 holds and the banner goes away.
     */
    private void setupChatList() {
        this.adapter = new AdapterChat(getActivity());
        recyclerViewChat.setAdapter(adapter);
        this.adapter.setAvatarClickListener(this::onAdapterItemClick);
        this.adapter.setActionListener(this::scrollToBottom);

        recyclerViewChat.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        visibleItemCount = recyclerView.getChildCount();
                        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerViewChat.getLayoutManager());
                        totalItemCount = layoutManager.getItemCount();
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        if (totalItemCount > FragmentChat.this.maxItemCountSeen) {
                            FragmentChat.this.maxItemCountSeen = totalItemCount;
                        }

                        if (totalItemCount - visibleItemCount <= firstVisiblePosition) {
                            viewNewMessage.setVisibility(View.GONE);
                            ((View) viewNewMessage.getParent()).setVisibility(View.GONE);
                        }
                    }

                }
        );
    }

    /**
     * Asks for a single free-form result in US English; request code 1 is the code
     * onActivityResult checks for.
     */
    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");//US
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Practice your speaking when chat");

        startActivityForResult(intent, 1);
    }


    /**
     * Only a successful result for request code 1 is used. The top recognised phrase replaces
     * whatever is in the text field and is not sent automatically.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result.size() > 0) {
                edtMessage.setText(result.get(0));
            }
        }
    }

    /**
     * The phrase book starts hidden in mode 1, the voice button appears only when a recogniser is
     * installed, and the new-message banner and its parent start hidden.
     */
    private void setupInput() {

        edtMessage.setOnEditorActionListener(this::onEditorAction);

        edtMessage.setOnClickListener(this::onMessageBoxClick);

        sentenceAdapter = new PhraseBookAdapter(1);
        sentenceAdapter.setListener(this::onPhraseSelected);
        recyclerViewSentence.setAdapter(sentenceAdapter);
        phrasesBookViewHolder.setVisibility(View.GONE);
        if (isSpeechAvailable()) {
            btnVoice.setVisibility(View.VISIBLE);
        } else {
            btnVoice.setVisibility(View.GONE);
        }

        viewNewMessage.setVisibility(View.GONE);
        ((View) viewNewMessage.getParent()).setVisibility(View.GONE);

        setupRecordTouch();
    }

    private void hideBonusPanel() {

        layoutBonus.setVisibility(View.GONE);

        layoutTyping.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the keys written by newInstance. Compressed JSON is decompressed and parsed with the
     * lenient Gson created here; otherwise the Serializable object is used. Without arguments,
     * partner stays null.
     */
    private void loadUser() {
        currentUser = loginData.getUser();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setLenient();
        gson = gsonBuilder.create();
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("is_compress")) {
                byte[] userCompress = arguments.getByteArray("user_compress");
                String userString = StringUtils.decompress(userCompress);
                AppLog.logInfo(getLogTag(), "User friend compress");
                partner = gson.fromJson(userString, PublicUser.class);
            } else {
                AppLog.logInfo(getLogTag(), "User friend doesn't compress");
                partner = (PublicUser) arguments.getSerializable("user");
            }
        }
    }

    private void setupRecordTouch() {
        txtRecord.setOnTouchListener(new RecordTouchListener(this));
    }

    /**
     * The early return on missing login skips all setup and leaves partner and the adapter unset.
     * loadUser must run first, because the toolbar and later handlers use partner, currentUser and
     * gson.
     */
    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        if (this.handleMissingLogin()) {
            return;
        }
        loadUser();
        setupToolbar();
        setupChatList();
        setupInput();

        AnalyticsHelper.logEvent("fragment_chat","open","open");

    }

    /**
     * The listener fires on every layout of the view tree; checkKeyboardHeight stops measuring on
     * its own once a height is stored.
     */
    @Override
    protected void initViews(View v) {
        v
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        () -> checkKeyboardHeight(v)
                );
    }

    /**
     * On the first back press exiting is false, so the press is refused and runBeforeLeave is
     * asked to run onBackRequested. That sets exiting and presses back again, and this time the
     * true result lets it through.
     */
    @Override
    public boolean allowsBackPress() {
        if (!exiting) {
            activity.runBeforeLeave(() -> onBackRequested());
        }
        return exiting;
    }

    @Override
    protected void onOnlineChange() {
        // Nothing is shown when onFragmentReady returned early for missing login data.
        if (partner == null) {
            return;
        }
        // indexOfKey gives a non-negative index only when the partner's id is among the online
        // users.
        if (activity.getOnlineUsers().indexOfKey(partner.id) >= 0) {
            toolbar.setSubtitle("Online");
        } else {
            toolbar.setSubtitle("Offline");
        }
    }

    /**
     * Skipped for an empty list, which would otherwise ask for position -1.
     */
    public void scrollToBottom() {
        if (adapter.getItemCount() > 0) {
            recyclerViewChat.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * The three phrase tabs behave alike. Tapping the tab whose mode is already open closes the
     * phrase book; in any other case the mode switches and the book opens. For example, with mode
     * 0 showing, tapping img_asking sets mode 1 and keeps the book open. Each phrase tab also
     * hides the recording panel and highlights the typing icon.
     */
    @OnClick({R.id.img_say_hi, R.id.img_asking, R.id.img_habit, R.id.img_typing_mode, R.id.img_record, R.id.btn_voice, R.id.txt_request_record_permission, R.id.btn_send, R.id.txt_show_new_message})
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.img_say_hi:
                resetTabIcons();
                if (phrasesBookViewHolder.getVisibility() != View.GONE && sentenceAdapter.getMode() == 0) {
                    collapsePhraseBook();
                } else {
                    sentenceAdapter.setMode(0);
                    expandPhraseBook();
                    imgSayHi.setImageResource(R.drawable.tab_ask_hi_normal);
                }

                hideBonusPanel();
                imgTypingMode.setImageResource(R.drawable.tab_text_select);
                break;
            case R.id.img_asking:
                resetTabIcons();
                if (phrasesBookViewHolder.getVisibility() != View.GONE && sentenceAdapter.getMode() == 1) {
                    collapsePhraseBook();
                } else {
                    sentenceAdapter.setMode(1);
                    expandPhraseBook();
                    imgAsking.setImageResource(R.drawable.tab_asking_normal);
                }
                hideBonusPanel();
                imgTypingMode.setImageResource(R.drawable.tab_text_select);
                break;
            case R.id.img_habit:
                resetTabIcons();
                if (phrasesBookViewHolder.getVisibility() != View.GONE && sentenceAdapter.getMode() == 2) {
                    collapsePhraseBook();
                } else {
                    sentenceAdapter.setMode(2);
                    expandPhraseBook();
                    imgHabit.setImageResource(R.drawable.tab_habit_normal);
                }
                hideBonusPanel();
                imgTypingMode.setImageResource(R.drawable.tab_text_select);
                break;
            case R.id.img_typing_mode:
                showKeyboard();
                hideBonusPanel();
                resetTabIcons();
                collapsePhraseBook();
                imgTypingMode.setImageResource(R.drawable.tab_text_select);
                break;
            // The panel needs a keyboard height to size itself: the measured one if there is one,
            // else the one saved in SettingPrefs. With neither, loadCompleted stays false and the
            // panel does not open, although the record tab icon is still selected.
            case R.id.img_record:
                boolean loadCompleted = false;
                if (keyboardHeight == 0) {
                    int height = SettingPrefs.getInstance(getContext()).getKeyboardHeight();
                    AppLog.logInfo(getLogTag(), "Height Save:" + height);
                    if (height > 0) {
                        loadCompleted = true;
                        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                height + layoutActionChat.getLayoutParams().height
                        );
                        layoutBonus.setLayoutParams(parameter);

                        showBonusPanel();
                        hideKeyboard();
                    }
                } else {
                    loadCompleted = true;
                    showBonusPanel();
                    hideKeyboard();
                }

                // From Marshmallow on, recording needs both microphone and storage permission.
                // Without either one, the record button is hidden and the permission prompt is
                // shown.
                if (loadCompleted) {
                    if (AppUtils.isAtLeastMarshmallow()) {
                        if (!AppUtils.hasRecordAudioPermission(activity)
                                || !AppUtils.hasStoragePermission(activity)
                        ) {
                            txtRecord.setVisibility(View.INVISIBLE);
                            txtRequestRecordPermisson.setVisibility(View.VISIBLE);
                        } else {
                            txtRecord.setVisibility(View.VISIBLE);
                            txtRequestRecordPermisson.setVisibility(View.GONE);
                        }
                    } else {
                        txtRecord.setVisibility(View.VISIBLE);
                        txtRequestRecordPermisson.setVisibility(View.GONE);
                    }
                }

                resetTabIcons();
                collapsePhraseBook();
                imgRecord.setImageResource(R.drawable.tab_record_select);
                break;
            // The microphone is requested first, and its result handler moves on to storage. A tap
            // here when the microphone is already granted therefore goes straight to storage.
            case R.id.txt_request_record_permission:
                if (!AppUtils.hasRecordAudioPermission(activity)) {
                    requestRecordPermission();
                } else {
                    requestStoragePermission();
                }
                break;
            case R.id.btn_voice:
                startVoiceRecognition();
                collapsePhraseBook();
                hideBonusPanel();
                break;
            case R.id.btn_send:
                sendTextMessage();
                break;
            // Jumps to the newest message and hides the banner and its parent right away.
            case R.id.txt_show_new_message:
                scrollToBottom();
                viewNewMessage.setVisibility(View.GONE);
                ((View) viewNewMessage.getParent()).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(messageReceiver);
        hideKeyboard();
        isChatOpen = false;
    }

    /**
     * The receiver is registered as not exported, so other apps cannot deliver to it. Each resume
     * also reloads the history, marks the partner read, clears the partner's notification and
     * turns the one-time message sound back on.
     */
    @Override
    public void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(activity, messageReceiver, new IntentFilter("MESSAGE_RECEIVER"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        isChatOpen = true;

        // When setupChatList has not set the field, the adapter is taken from the list view.
        if (adapter == null) {
            adapter = (AdapterChat) recyclerViewChat.getAdapter();
        }
        // Then there is no partner either, and the screen is leaving.
        if (partner == null) {
            return;
        }

        loadHistory();

        DataPrefs.getInstance(getContext()).setRead(partner.id, true);
        FcmUtils.cancelNotification(getContext(), partner.id);

        SettingPrefs.getInstance(getContext()).setSoundMessage(true);

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
