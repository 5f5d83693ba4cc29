package alnenix.com.Main.GCM;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push service's messages (com.google.android.c2dm.intent.RECEIVE, registered in the
 * manifest) and hands each one, with its "message" extra, to GcmNotificationService, which shows
 * it and then completes the wakeful intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmNotificationService.queueWork(context, intent);
    }
}
