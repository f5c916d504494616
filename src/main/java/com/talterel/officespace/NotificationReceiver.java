package com.talterel.officespace;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

/**
 * Posts one notification for each alarm broadcast scheduled by
 * TalterelMainActivity.ScheduleLocalNotification, holding a wake lock while it does so.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Obtain the device's Power Manager so we can get a wake lock while we're creating the
        // notification
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Acquire a wake lock from the Power Manager
        // First try with FULL_WAKE_LOCK and ACQUIRE_CAUSES_WAKEUP to turn the screen on. If that
        // fails, try again without FULL_WAKE_LOCK.
        PowerManager.WakeLock wl;
        try {
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "NotificationReceiver");
        }
        catch (Exception e) {
            wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "NotificationReceiver");
        }
        // The lock lasts only for this method and is released at the end, whether or not a
        // notification was posted.
        wl.acquire();

        if (intent != null) {
            // Broadcasts without a "message" extra post nothing.
            if (intent.getStringExtra("message") != null) {
                String msg = intent.getStringExtra("message");
                // messageId is also the notification id, so a later broadcast with the same id
                // replaces the shown notification rather than adding one. It is 0 when the extra
                // is absent.
                int requestNumber = intent.getIntExtra("messageId", 0);
                int smallIconID = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
                int largeIconID = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconID);
                int stringId = context.getApplicationInfo().labelRes;
                String contentTitle = context.getResources().getString(stringId);

                long timeMs = System.currentTimeMillis();

                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconID)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(contentTitle)
                        .setContentText(msg)
                        .setWhen(timeMs);

                // When the notification is clicked, bring up the main activity.
                Intent resultIntent = new Intent(context, TalterelMainActivity.class);

                // Request code 0 is used for every notification, so all of them share one
                // PendingIntent to the main activity.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                nBuilder.setContentIntent(resultPendingIntent);

                // Post the notification to Android
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(requestNumber, nBuilder.build());
            }
        }

        if (wl != null) {
            wl.release();
        }
    }
}
