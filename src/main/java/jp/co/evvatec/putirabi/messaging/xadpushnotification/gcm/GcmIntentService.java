/*
 * Handles intents delivered by GcmBroadcastReceiver on IntentService's worker thread and turns
 * each ordinary GCM message into a status-bar notification. The notification always uses ID 1, so
 * a newer message replaces the previous one. Tapping it launches PutirabiActivity with the message
 * text and NOTIFICATION_INTENT_ACTION. The static CancelNotification removes that same ID and is
 * called by GCMManager when the activity is created or receives a new intent. Every handled intent
 * ends with completeWakefulIntent.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.evvatec.PutirabiActivity;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.Constants;

public class GcmIntentService extends IntentService {

    public static void CancelNotification(Activity activity, Intent intent) {
        try {
            //通知IDで通知をキャンセル
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // ID 1 matches the ID passed to notify in sendNotification; any error here is ignored.
            notificationManager.cancel(1);
        } catch (Throwable ignored) {
        }
    }

    public GcmIntentService() {
        // The name is given to the IntentService's worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only the ordinary message type produces a notification; send-error and
            // deleted-messages events are passed over.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The text comes from the NOTIFICATION_KEY_MESSAGE extra and is used both as the
                // short text and the expanded text.
                sendNotification(extras.getString(Constants.NOTIFICATION_KEY_MESSAGE));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String message) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, PutirabiActivity.class);
        intent.putExtra(Constants.NOTIFICATION_KEY_MESSAGE, message);
        intent.setAction(Constants.NOTIFICATION_INTENT_ACTION);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_UPDATE_CURRENT puts this
        // message into one still pending from an untapped notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // アイコンは drawable フォルダの "app_icon" を使用
        int notifyIconId = getResources().getIdentifier(Constants.NOTIFICATION_ICON_RESNAME, "drawable", getPackageName());
        String title = "";

        ApplicationInfo applicationInfo = getApplicationInfo();
        // If no label is loaded, the title stays an empty string.
        if (applicationInfo.loadLabel(getPackageManager()) != null) {
            title = applicationInfo.loadLabel(getPackageManager()).toString();
        }

        // defaults: sound, vibration, lights and bit 16
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(notifyIconId)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(23);

        mBuilder.setContentIntent(contentIntent);
        // Reusing ID 1 here and request code 1 for the PendingIntent keeps at most one
        // notification and one pending intent for these pushes at a time.
        notificationManager.notify(1, mBuilder.build());
    }
}
