/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in TinyDB. A message with a
 * data payload is parsed by Gson into an FCM object, and a notification is shown only if the
 * stored login flag is set. showNotification downloads the large icon synchronously and builds an
 * intent to SplashActivity that carries the FCM object. It also keeps two kinds of TinyDB entries:
 * a running counter, and a map from item id to notification id, so repeat messages for one item
 * replace its notification.
 */
package com.rallenia.bemixapp.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.SplashActivity;
import com.rallenia.bemixapp.model.FCM;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Assigned in onNewToken and onMessageReceived. showNotification reads it without assigning
     * it, so it depends on onMessageReceived setting it first.
     */
    private TinyDB mTinyDB;

    @Override
    public void onNewToken(String token) {
        LogUtil.e("MyFirebaseMsgService", "onNewToken token received");

        mTinyDB = new TinyDB(this);
        // Stored under this literal key; any reader must use the same string.
        mTinyDB.putString("KEY_FCM_TOKEN", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        LogUtil.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.toString());
        LogUtil.d("MyFirebaseMsgService", "Message Notification : " + remoteMessage.getNotification());
        LogUtil.d("MyFirebaseMsgService", "Message Notification : " + remoteMessage.getMessageType());
        LogUtil.d("MyFirebaseMsgService", "Message Notification Json : " + new JSONObject(remoteMessage.getData()));

        // A message whose data map is empty, such as one with only a notification payload, is
        // logged and nothing more.
        if (remoteMessage.getData().size() > 0) {

            Gson gson = new GsonBuilder().create();
            // The data map is converted to a JSONObject and then to a string so that Gson can bind
            // its keys to FCM fields by name. Keys with no matching field are ignored.
            FCM mTotalRow = gson.fromJson(new JSONObject(remoteMessage.getData()).toString(), FCM.class);
            mTinyDB = new TinyDB(this);

            if (mTinyDB.getBoolean("is_login")) {
                showNotification(mTotalRow);
            }
        }
    }

    private void showNotification(FCM mData) {
        // This running counter, from 1 (0 reads as an item not seen), is both the PendingIntent
        // request code and the id for a new notification. Distinct request codes keep each
        // notification's one-shot intent and its mData extra from being matched to another's.
        int totalNotification = mTinyDB.getInt("totalNotification") + 1;
        LogUtil.d("MyFirebaseMsgService", "In ===> mData.getId(): " + mData.getId() + "\ttotalNotification : " + totalNotification);

        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are cleared instead of
        // another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This putExtra overload only compiles if FCM is Serializable or Parcelable, so the whole
        // parsed message travels in the intent.
        intent.putExtra("mData", mData);
        intent.putExtra("isFcm", true);
        // FLAG_ONE_SHOT lets this PendingIntent be sent once. A second tap after a use does not
        // relaunch the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, totalNotification /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        LogUtil.e("MyFirebaseMsgService", "mData.getVideoThumbnail(): " + mData.getUserImageUrl());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.icon_white);
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon_gold);
        }
        // The image download blocks here until it finishes. On any failure getBitmapFromURL
        // returns null, and that null is what setLargeIcon receives.
        notificationBuilder.setLargeIcon(getBitmapFromURL(mData.getUserImageUrl()));
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setContentTitle(mData.getTitle());
        notificationBuilder.setContentText(Html.fromHtml(mData.getDescription()));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        // Up to API 25 this priority decides how the notification is shown. From API 26 the
        // channel's importance decides instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        } else {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // This runs on every message. Creating a channel whose id already exists does not
            // change its importance or the user's settings for it.
            notificationManager.createNotificationChannel(channel);
        }

        // Reuse the notification id already shown for this item, if any.
        int alreadyNotification = mTinyDB.getInt(mData.getId());

        // Example: with a stored counter of 4 and an unseen id "a", the notification gets id 5 and
        // "a" maps to 5. A later message for "a" computes a counter of 6 but finds 5, so it
        // replaces notification 5 while the counter still becomes 6.
        if (alreadyNotification != 0)
            notificationManager.notify(alreadyNotification, notificationBuilder.build());
        else notificationManager.notify(totalNotification, notificationBuilder.build());

        // The mapping is written even when it is unchanged, so the first id given to an item stays
        // its id.
        mTinyDB.putInt(mData.getId(), alreadyNotification != 0 ? alreadyNotification : totalNotification);

        LogUtil.d("MyFirebaseMsgService", "*************************> mData.getId(): " + mData.getId() + "\talreadyNotification : " + alreadyNotification);

        // The counter advances with every shown notification, including reused ones, and is
        // persisted for the next message.
        mTinyDB.putInt("totalNotification", totalNotification);

        LogUtil.d("MyFirebaseMsgService", "Out ===> mData.getId(): " + mData.getId() + "\ttotalNotification : " + totalNotification);
    }


    /**
     * Any exception, such as a malformed URL, a connection failure or an HTTP error stream, is
     * caught and gives null. The finally block closes the stream and disconnects on both the
     * success and the failure path.
     */
    public Bitmap getBitmapFromURL(String imageUrl) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            // decodeStream returns null when the response body is not a decodable image, so that
            // case also ends in null.
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }
}
