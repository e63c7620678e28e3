/*
 * Posts and clears the game's status-bar notifications. showNotification reads a title and content
 * from JSON and builds a notification on the app context taken from UnityPlayer.currentActivity.
 * It posts that notification under the next value of a static counter. cleanAll cancels every
 * notification the app has posted. Both static methods need UnityPlayer.currentActivity to be set
 * before they are called. The service instance itself only hands out a plain Binder.
 */
package com.brimemex.ymht;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started and bound by UnityPlayerActivity at launch. Unity posts notifications through
 * SDKService's "notification" call and clears them with "cleanNotification".
 */
public class NotificationService extends Service {

    public static final String TAG = "NotificationService";

    /**
     * The same id is used to create the channel and to build the notification. Creating a channel
     * that already exists with that id changes nothing, so the channel is created on every post.
     */
    private static final String CHANNEL_ID = "game";

    // Each notification gets its own id, so several can show at once.
    private static int nextId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods of its own; the notification work is reached through the
        // static methods instead.
        return new Binder();
    }

    /**
     * paramJson is {"title":...,"content":...}. Malformed JSON is only logged and nothing is
     * posted.
     */
    public static void showNotification(String paramJson) {
        try {
            // getString throws JSONException when a key is absent, so a payload without title or
            // content also ends in the catch and nothing is posted.
            JSONObject json = new JSONObject(paramJson);
            String title = json.getString("title");
            String content = json.getString("content");

            Context context = UnityPlayer.currentActivity.getApplicationContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // From Android O a notification must name a channel, so the channel is registered and
            // passed to the builder; older versions use the builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            // Auto-cancel removes the notification once the user taps it.
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true);
            // Post-increment gives the first notification id 1 and the next id 2, so none replaces
            // another. The counter lives in a static field, so ids start again at 1 in a new
            // process.
            manager.notify(nextId++, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void cleanAll() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification of this app, whatever id it was posted with.
        manager.cancelAll();
        Log.d(TAG, "cleanAll");
    }
}
