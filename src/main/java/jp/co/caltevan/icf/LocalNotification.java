/*
 * Schedules and cancels a single alarm that broadcasts to LocalNotificationReceiver, using the
 * application context of Unity's current activity. The primary key is the PendingIntent request
 * code, so scheduling or clearing with the same key targets the same alarm.
 */
package jp.co.caltevan.icf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification {
    // PUBLIC  ------------------------------------------------------------------
    public void sendNotification(
    	final long unixtime,
    	final int primary_key,
    	final String content_title)
    {
        Log.d("Unity LocalNotification", "sendNotification " + unixtime);
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
		Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
		// These extras travel to the receiver when the alarm fires.
		notificationIntent.putExtra("PRIMARY_KEY", primary_key);
		notificationIntent.putExtra("CONTENT_TITLE", content_title);
		
		Calendar cal = Calendar.getInstance();  
		// unixtime is read as milliseconds since the epoch, not seconds.
		cal.setTimeInMillis(unixtime);

		// FLAG_UPDATE_CURRENT reuses a pending intent with the same key and replaces its extras,
		// and set() replaces any alarm already scheduled for it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primary_key, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);  
    }

    public void clearNotification(final int primary_key)
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

		Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);

		// No extras are needed because PendingIntent matching ignores them; only the receiver
		// class and request code must match those used when scheduling.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primary_key, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// Also cancels the pending intent itself, so it can no longer be sent.
		pendingIntent.cancel();
    }
}
