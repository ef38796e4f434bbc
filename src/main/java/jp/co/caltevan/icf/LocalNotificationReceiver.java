/*
 * Turns an alarm broadcast into a status-bar notification. It reads the key and text from the
 * intent extras and builds a tap action that launches the app. It then posts the notification
 * under that key, so a later post or cancel with the same key targets the same notification.
 */
package jp.co.caltevan.icf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the alarm that LocalNotification sets and posts its notification. The notification id
 * is the alarm's primary key, so clearNotification's key matches it.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives key 0, so all such alarms share one notification slot and one
        // request code.
        int primaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
        String title = intent.getStringExtra("CONTENT_TITLE");

        // タップでアプリを開く
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The key doubles as the request code, so each key gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, primaryKey, launch, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(title)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(primaryKey, builder.build());
    }
}
