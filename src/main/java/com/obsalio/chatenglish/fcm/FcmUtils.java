/*
 * Posts and clears local chat-message notifications and manages this device's Firebase Cloud
 * Messaging link: it joins or leaves the "online" topic, whose pushes MyFirebaseMessagingService
 * handles on their own, and sends the device token to the backend. registerDeviceToken runs
 * asynchronously; once Firebase returns a token, it passes that token and the logged-in user's API
 * token to sendTokenToServer, which posts it as register_id. showNotification reads two
 * SettingPrefs flags and posts under the message's getId(), the same number cancelNotification
 * takes.
 */
package com.obsalio.chatenglish.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import app.api.UserManager;
import app.api2.ApiRequest;
import app.prefs.SettingPrefs;
import app.util.AppLog;
import app.util.AnalyticsHelper;
import app.util.StringUtils;

import com.android.volley.Request;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.model.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmUtils {

    /**
     * Removes the notification posted under this id; because showNotification uses the message's
     * getId(), passing that value clears that message's notification.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        AppLog.logInfo("FCM Utils", "Cancel notification with id = " + notificationId);
    }

    public static void subscribeToOnlineTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("online");
    }

    public static void unsubscribeFromOnlineTopic() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("online");
    }

    /**
     * The token arrives in a later callback, not before this method returns. A failed task, a null
     * result and a blank token are each only reported to analytics, and nothing is sent in those
     * cases.
     */
    public static void registerDeviceToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                AppLog.logError("FCM Utils", "getInstanceId failed" + task.getException());
                AnalyticsHelper.logException(task.getException() != null ? task.getException() : new Throwable("GetInstanceId failed"));
            } else {
                if (task.getResult() != null){
                    String deviceToken = task.getResult();
                    AppLog.logVerbose("FCM Utils", "InstanceID token received");
                    if (!StringUtils.isBlank(deviceToken)){
                        // The login token is read when the callback runs, so login data must exist
                        // at that moment, not only when registration was started.
                        sendTokenToServer(context, UserManager.getInstance(context).getLoginData().getToken(), deviceToken);
                    } else {
                        AnalyticsHelper.logException(new Throwable("Device firebase token is empty"));
                    }
                } else {
                    AnalyticsHelper.logException(new Throwable("Task get instance id failed"));
                }
            }
        });
    }

    /**
     * token authorises the request and fcmToken is the value being registered. Both callbacks
     * passed to execute are empty, so neither success nor failure changes any app state.
     */
    public static void sendTokenToServer(Context context, String token, final String fcmToken) {
        new ApiRequest<String>(context, token) {
            @Override
            protected String parseResponse(String rawResponse) {
                passThrough(rawResponse);
                return rawResponse;
            }

            @Override
            protected JSONObject getBody() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("register_id", fcmToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject;
            }

            @Override
            protected String getUrl() {
                return "https://api.chat-app.example/chat-english/register";
            }

            @Override
            protected int getMethod() {
                return Request.Method.POST;
            }

            protected String passThrough(String rawResponse) {
                return rawResponse;
            }
        }.execute(response -> {
            // The server reply is not used
        }, error -> {
        });
    }

    /**
     * Does nothing when the new-message preference is off.
     */
    public static void showNotification(Context context, ChatMessage msg) {
        if (SettingPrefs.getInstance(context).isNotifyNewMessage()) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putSerializable("MESSAGE", msg);
            intent.putExtras(bundle);
            // Intents that differ only in extras count as the same PendingIntent. Giving each
            // message id its own action stops one message's PendingIntent, made with request code
            // 0 and FLAG_UPDATE_CURRENT, from overwriting another's MESSAGE extra.
            intent.setAction(msg.getId() + "");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O; creating the channel again with an
            // existing id keeps the importance it already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "channel_new_message";
                String CHANNEL_NAME = "New message";
                int importance = NotificationManager.IMPORTANCE_LOW;
                try {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                    manager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    AnalyticsHelper.logException(e);
                }
            }

            Person.Builder b = new Person.Builder();
            b.setIcon(null);
            b.setName(msg.getName());
            Person person = b.build();
            // The sender is both the style's user and the message author, and the text carries
            // msg's time stamp, which MyFirebaseMessagingService sets to the time the message
            // arrived.
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(person);
            style.addMessage(msg.getMessage(), msg.getTimeStamp(), person);
            style.setGroupConversation(true);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_new_message");
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_app);
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
            notificationBuilder.setContentText("New message from " + msg.getName());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setStyle(style);
            notificationBuilder.setContentIntent(pendingIntent);

            // Sound is added once and the preference is then cleared, so later notifications are
            // silent until that preference is set true again.
            if (SettingPrefs.getInstance(context).isSoundMessage()) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                SettingPrefs.getInstance(context).setSoundMessage(false);
            }

            // A later message with the same getId() replaces this notification instead of adding
            // another.
            manager.notify(msg.getId(), notificationBuilder.build());
            AppLog.logInfo("FCM Utils", "Create notification with id = " + msg.getId() + " and name = " + msg.getName());
        }
    }
}
