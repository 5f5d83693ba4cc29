/*
 * Obtains a push registration token in the background and turns queued work intents into system
 * notifications. registerGcm runs the token request on a shared cached thread pool and leaves the
 * result in the static registrationToken. queueWork hands an intent to JobIntentService, which
 * calls onHandleWork on a worker thread. onHandleWork reads the "message" extra, and
 * showNotification posts it with a bundled sound, using a notification channel on API 26 and above
 * and NotificationCompat below that.
 */
package alnenix.com.Main.GCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.IN.me.home.automation2015.R;
import com.google.android.gms.iid.InstanceID;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.MainProgram.LoginActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GcmNotificationService extends JobIntentService {
    public static final String GCM_ID = "YOUR_GCM_SENDER_ID";

    /**
     * This stays null until a background request succeeds; a failed request only logs an error and
     * leaves the previous value in place.
     */
    public static String registrationToken = null;
    private static ExecutorService executor = Executors.newCachedThreadPool();

    NotificationManager notificationManager;
    public Uri soundUri;

    public static void registerGcm(final Context context) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    registrationToken = instanceID.getToken(GCM_ID, "GCM", null);
                } catch (Exception e) {
                    Log.e("Register GCM", "Exception :" + e.getMessage());
                }
            }
        });
    }

    /**
     * JobIntentService expects the same job ID on every enqueue for a given service class; 1000 is
     * that fixed ID here.
     */
    static void queueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, GcmNotificationService.class, 1000, work);
    }

    private void showNotification(String message) {
        Intent intent = new Intent(this, LoginActivity.class);

        PendingIntent pendingIntent = null;

        // A content intent is attached only while Global_Value.IsInitialized is false; once it is
        // true, the notification is posted with a null content intent.
        if (!Global_Value.IsInitialized) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The sound URI points at the raw resource by its numeric ID inside this package.
        String mySound = "android.resource://" + this.getPackageName() + "/" + R.raw.notification_sound;
        soundUri = Uri.parse(mySound);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification;

        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= 26) {// build notificationChannel
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "my_channel_name";

            // Creating a channel whose ID already exists does not add a duplicate, so running this
            // for every message is allowed.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent)
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic_launcher);

            notification = builder.build();
        } else {// build normal way
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setContentText(message)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setSound(soundUri)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

            notification = builder.build();
        }

        // The notification ID is the current time truncated to an int, so successive messages get
        // different IDs and stack rather than replace each other. Two messages posted in the same
        // millisecond would share an ID, and the later one would replace the earlier.
        long timestamp = System.currentTimeMillis();
        notificationManager.notify((int) timestamp, notification);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        showNotification(extras.getString("message"));

        // Releases the wake lock if the intent arrived through a WakefulBroadcastReceiver; this
        // runs only after the notification has been posted.
        android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
