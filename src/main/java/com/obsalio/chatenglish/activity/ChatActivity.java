package com.obsalio.chatenglish.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.UserManager;
import app.api2.BannedCheckRequest;
import app.api2.OnlineStatusUpdater;
import app.api2.OnlineUsersRequest;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;
import app.util.AdsManager;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.DictFloater;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.activity.fragment.ChatFragment;
import com.obsalio.chatenglish.activity.fragment.FragmentChat;
import com.obsalio.chatenglish.activity.fragment.FragmentHome;
import com.obsalio.chatenglish.dialog.BannedDialogs;
import com.obsalio.chatenglish.dialog.LevelDialogs;
import com.obsalio.chatenglish.dialog.MaintenanceDialogs;
import com.obsalio.chatenglish.fcm.FcmUtils;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.receiver.NetworkReceiver;
import com.obsalio.stub.billing.BillingStandIn;

import java.util.ArrayList;

/**
 * The screen after sign-in. It hosts the fragments, FragmentHome first, keeps the online users and
 * starts what runs behind the chat: device token, online status, ban and level checks, the ads
 * banner, the dictionary button and the receivers for network and server notices.
 */
public class ChatActivity extends AppCompatActivity {
    private static final int REQ_RECORD_AUDIO = 2001;
    private static final int REQ_STORAGE = 2002;

    public interface LoadCallback {
        void onSuccess();

        void onFailure();
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public FirebaseRemoteConfig remoteConfig;
    private final ArrayList<PublicUser> onlineUserList = new ArrayList<>();
    // id -> location of every online user
    private final SparseArray<String> onlineUsers = new SparseArray<>();
    private PermissionCallback permissionCallback;
    private DictFloater dictFloater;
    private final BroadcastReceiver networkReceiver = new NetworkReceiver();
    private final BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MaintenanceDialogs.showMaintenanceDialog(ChatActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        LoginData loginData = UserManager.getInstance(this).getLoginData();
        SettingPrefs settings = SettingPrefs.getInstance(this);

        AnalyticsHelper.logAppOpen();
        FcmUtils.registerDeviceToken(this);
        if (settings.isOnline()) {
            OnlineStatusUpdater.updateOnlineStatus(this, loginData.getToken());
        }
        new BannedCheckRequest(this, loginData.getToken()).execute(banned -> {
            if (banned) {
                BannedDialogs.showBannedDialog(this, loginData.getUser().id);
            }
        }, error -> { });
        if (!settings.isSettingLevel()) {
            LevelDialogs.showLevelDialog(this);
        }
        AdsManager.getInstance().init(this);
        AdsManager.getInstance().showBanner(findViewById(R.id.layout_banner));
        dictFloater = new DictFloater(this, findViewById(R.id.img_dict_float), findViewById(R.id.layout_chat_root));
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(serverReceiver, new IntentFilter("SERVER_SEND"));

        if (savedInstanceState == null) {
            showFragment(new FragmentHome(), false);
        }
        openChatFromNotification(getIntent());
        loadOnlineUsersFiltered(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openChatFromNotification(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        unregisterReceiver(serverReceiver);
        dictFloater.release();
        AdsManager.getInstance().destroy();
        super.onDestroy();
    }

    /**
     * A tapped notification carries the message as "MESSAGE": its sender's chat opens.
     */
    private void openChatFromNotification(Intent intent) {
        ChatMessage message = intent == null ? null : (ChatMessage) intent.getSerializableExtra("MESSAGE");
        if (message != null) {
            PublicUser sender = new PublicUser();
            sender.id = message.getId();
            sender.displayName = message.getName();
            sender.avatar = message.getAvatar();
            showFragment(FragmentChat.newInstance(sender), true);
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.layout_container);
        if (top instanceof ChatFragment && !((ChatFragment) top).allowsBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Runs the action after the current call returns, so a fragment's back press can finish first.
     */
    public void runBeforeLeave(Runnable action) {
        getWindow().getDecorView().post(action);
    }

    /**
     * Loads the online users that match the saved filter, telling the server whether this user is
     * online, then tells the screens. The callback may be null.
     */
    public void loadOnlineUsersFiltered(LoadCallback callback) {
        loadOnlineUsers(callback, SettingPrefs.getInstance(this).isOnline());
    }

    private void loadOnlineUsers(LoadCallback callback, boolean online) {
        String token = UserManager.getInstance(this).getLoginData().getToken();
        new OnlineUsersRequest(this, token, DataPrefs.getInstance(this).getFilterFriend(), online).execute(users -> {
            onlineUserList.clear();
            onlineUsers.clear();
            if (users != null) {
                onlineUserList.addAll(users);
                for (PublicUser user : users) {
                    onlineUsers.put(user.id, user.location);
                }
            }
            sendBroadcast(new Intent("FILTER_CHANGE").setPackage(getPackageName()));
            sendBroadcast(new Intent("ONLINE_CHANGE").setPackage(getPackageName()));
            if (callback != null) {
                callback.onSuccess();
            }
        }, error -> {
            if (callback != null) {
                callback.onFailure();
            }
        });
    }

    public SparseArray<String> getOnlineUsers() {
        return onlineUsers;
    }

    public ArrayList<PublicUser> getOnlineUserList() {
        return onlineUserList;
    }

    /**
     * Online users get the server's "online" topic notices; the server learns the status now.
     */
    public void setOnlineStatus(boolean online) {
        if (online) {
            FcmUtils.subscribeToOnlineTopic();
            OnlineStatusUpdater.updateOnlineStatus(this, UserManager.getInstance(this).getLoginData().getToken());
        } else {
            FcmUtils.unsubscribeFromOnlineTopic();
            // the setting is saved only after this call, so the flag is passed as it will be
            loadOnlineUsers(null, false);
        }
    }

    public void requestRecordAudioPermission(PermissionCallback callback) {
        if (AppUtils.hasRecordAudioPermission(this)) {
            callback.onResult(true);
            return;
        }
        permissionCallback = callback;
        AppUtils.requestRecordAudioPermission(this, REQ_RECORD_AUDIO);
    }

    public void requestStoragePermission(PermissionCallback callback) {
        if (AppUtils.hasStoragePermission(this)) {
            callback.onResult(true);
            return;
        }
        permissionCallback = callback;
        AppUtils.requestStoragePermission(this, REQ_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (permissionCallback != null) {
            PermissionCallback callback = permissionCallback;
            permissionCallback = null;
            callback.onResult(granted);
        }
    }

    /**
     * Paid: ads are off for good and the banner goes at once.
     */
    public void purchaseRemoveAds() {
        BillingStandIn.purchase("remove_ads", paid -> {
            if (paid) {
                SettingPrefs.getInstance(this).setPurchasedAds(true);
                findViewById(R.id.layout_banner).setVisibility(View.GONE);
            } else {
                Toast.makeText(this, "Purchase not completed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
