/*
 * Exercises PutirabiActivity's push messaging under Robolectric: registration through Google Play
 * services, the JSON record that XadPush queues on a local AWS server, the callbacks sent to
 * Unity, notifications posted by GcmIntentService, the rich-push and debug dialogs, and
 * LocalNotification alarms. setUp resets the XadPush singleton by reflection, empties the static
 * Unity message list and starts the server before it builds the activity. tearDown stops the
 * server and puts the static Play services status back to SUCCESS, because some tests change it.
 * Much of the work finishes asynchronously, so tests wait with queued, Host.run or Host.runUntil
 * before they assert.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.caltevan.icf.LocalNotification;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.evvatec.example.GameExample;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingEventListener;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingManager;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.gcm.GCMManager;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.gcm.GcmIntentService;
import jp.weldelor.Library.CustomDialog;
import jp.weldelor.Library.DebugCustomDialog;
import jp.weldelor.Library.IOUtil;
import jp.weldelor.Library.XadPush;
import stubs.AwsStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PutirabiActivityTest {
    /**
     * Started anew in each setUp and stopped in tearDown; tests read from it the requests it
     * received and the bodies of the messages it queued.
     */
    private AwsStub aws;
    private ActivityController<PutirabiActivity> controller;
    private PutirabiActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the private static instance makes a new XadPush for each test, so no token or
        // enabled state held in memory carries over from an earlier test.
        java.lang.reflect.Field f = XadPush.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        UnityPlayer.messages.clear();
        aws = GameExample.startAws();
        controller = Robolectric.buildActivity(PutirabiActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        aws.stop();
        // Some tests set the static status to SERVICE_MISSING; restoring it here keeps the next
        // test from inheriting that.
        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
    }

    /**
     * Turns each recorded Unity message into object.method(argument), so {"Go",
     * "OnSetupSucceedFromNative", ""} becomes "Go.OnSetupSucceedFromNative()", the form the
     * assertions match.
     */
    private static List<String> unity() {
        List<String> out = new ArrayList<String>();
        for (String[] m : UnityPlayer.messages) {
            out.add(m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        return out;
    }

    /**
     * Waits until the server holds index + 1 queued messages and then parses the one at index, so
     * queued(1) waits for a second message and returns it; the assertion fails if none arrives
     * within awaitQueue's wait.
     */
    private JSONObject queued(int index) throws Exception {
        assertTrue(GameExample.awaitQueue(aws, index + 1));
        return new JSONObject(aws.messages().get(index));
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first view of the given type, or null when none matches. The loop condition both
     * tests for a ViewGroup and bounds i, so a leaf view ends the loop at once.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void initMessagingRegistersTheTokenWithTheQueueAndTellsUnity() throws Exception {
        assertTrue(activity.isAvailableMessaging());
        // true here goes with the /pns_dev queue asserted below, while the test that passes false
        // sees /pns_prd; "app-1" comes back as appliId and "Go" is the object name in the Unity
        // messages.
        activity.initMessaging(true, "app-1", "Go");

        JSONObject json = queued(0);
        assertEquals("123456789012:" + activity.getPackageName(), json.getString("deviceToken"));
        // The first registration has no earlier token, so lastDeviceToken is empty; state "1" is
        // the value that setEnableForMessaging(false) later turns into "0".
        assertEquals("", json.getString("lastDeviceToken"));
        assertEquals("2", json.getString("platformCode"));
        assertEquals(Locale.getDefault().toString(), json.getString("languageCode"));
        assertEquals("app-1", json.getString("appliId"));
        assertEquals("1", json.getString("state"));
        assertTrue(aws.received().get(aws.received().size() - 1).contains("/pns_dev SendMessage"));
        // The Unity callbacks are checked only after the main looper has run for 300 ms, because
        // they arrive after the queue send.
        Host.run(300);
        assertTrue(unity().contains("Go.OnSetupSucceedFromNative()"));
        assertTrue(unity().contains("Go.OnRegisterSucceedFromNative()"));

        XadPush.sharedInstance().debugShowDialog();
        Host.run(100);
        Dialog debug = ShadowDialog.getLatestDialog();
        assertTrue(debug instanceof DebugCustomDialog);
        // The debug dialog's first TextView must show exactly the JSON that was queued.
        assertEquals(aws.messages().get(0), find(debug.getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void setEnableForMessagingSendsTheStateWithTheToken() throws Exception {
        activity.initMessaging(false, "app-2", "Go");
        // The token sent at init is kept so the disable call can be checked to reuse it.
        String token = queued(0).getString("deviceToken");
        Host.run(300);

        // Disabling queues a second message with state "0" and the same token, sent to /pns_prd,
        // the queue that initMessaging(false) goes with.
        activity.setEnableForMessaging(false);
        JSONObject json = queued(1);
        assertEquals("0", json.getString("state"));
        assertEquals(token, json.getString("deviceToken"));
        assertTrue(aws.received().get(aws.received().size() - 1).contains("/pns_prd SendMessage"));
    }

    @Test
    public void withoutPlayServicesTheFallbackManagerFailsRegistration() throws Exception {
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        // The status is set before a second activity is built, and this new activity replaces the
        // one from setUp, which was built while the status was SUCCESS.
        activity = Robolectric.buildActivity(PutirabiActivity.class).setup().get();
        assertFalse(activity.isAvailableMessaging());

        // Without Play services the registration failure must reach Unity, and nothing may be
        // queued on the server.
        activity.initMessaging(true, "app-3", "Go");
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return unity().contains("Go.OnRegisterFailedFromNative()");
            }
        }, 5000);
        assertTrue(unity().contains("Go.OnRegisterFailedFromNative()"));
        assertTrue(aws.messages().isEmpty());
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheActivity() throws Exception {
        // The broadcast carries the GCM receive action and is limited to this package; the
        // assertions then require that the receiver started GcmIntentService.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(activity.getPackageName()).putExtra("message", "New stage!"));
        Host.run(100);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records a started service and does not run it, so the test builds and
        // starts it by hand with the recorded intent.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The service posts under id 1, and the check polls for up to 5000 ms until that
                // notification exists.
                return shadowOf(nm).getNotification(1) != null;
            }
        }, 5000);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("New stage!", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the drawable named app_icon in the app's own package.
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
                n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PutirabiActivity.class.getName(), open.getComponent().getClassName());

        // Opening the running activity with it clears the notification.
        controller.newIntent(open);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void richPushShowsItsUrlInTheDialog() throws Exception {
        // Robolectric's WebView shadow only records the URL it is given, so nothing is fetched
        // from the unreachable address.
        XadPush.sharedInstance().handleRichPush(activity, new Intent().putExtra("richurl", "http://127.0.0.1:1/news"));
        XadPush.sharedInstance().show();
        Host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog);
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1:1/news", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void localNotificationIsScheduledFiredAndCancelledByKey() throws Exception {
        LocalNotification local = new LocalNotification();
        // Alarms with keys 7 and 8, 60 s and 90 s ahead; clearing key 8 leaves one alarm, and
        // firing it must post notification 7 with its text and nothing under id 8, so the key is
        // also the notification id.
        local.sendNotification(System.currentTimeMillis() + 60000, 7, "Stamina full");
        local.sendNotification(System.currentTimeMillis() + 90000, 8, "Event starts");
        local.clearNotification(8);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Host.run(100);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Stamina full", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void setTokenSendsOnlyWhenTokenOrLanguageChanges() throws Exception {
        final Activity ctx = activity;
        XadPush push = XadPush.sharedInstance();
        push.initAwsDev(ctx, "app-4");
        // Before any setToken the stored token reads back as an empty string, not null.
        assertEquals("", IOUtil.load(ctx, XadPush.KEY_DEVICE_TOKEN));

        push.setToken(ctx, "tok-A");
        assertEquals("", queued(0).getString("lastDeviceToken"));
        // The token is stored after the send and asynchronously, so the test waits for a non-empty
        // stored value before it compares.
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !IOUtil.load(ctx, XadPush.KEY_DEVICE_TOKEN).isEmpty();
            }
        }, 5000);
        // Stored encrypted, read back decrypted.
        assertNotEquals("tok-A", IOUtil.load(ctx, XadPush.KEY_DEVICE_TOKEN).trim());
        // The same token and the same language queue nothing new, so after 500 ms the count is
        // still 1.
        push.setToken(ctx, "tok-A");
        Host.run(500);
        assertEquals(1, aws.messages().size());

        push.setToken(ctx, "tok-B");
        // A changed token is sent with the previous one as lastDeviceToken.
        assertEquals("tok-A", queued(1).getString("lastDeviceToken"));
        Host.run(300);

        Locale before = Locale.getDefault();
        // The same token with a changed default locale still counts as a change, so a third
        // message goes out with languageCode ja_JP; finally restores the locale for the other
        // tests.
        Locale.setDefault(Locale.JAPAN);
        try {
            push.setToken(ctx, "tok-B");
            assertEquals("ja_JP", queued(2).getString("languageCode"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void unregisterRunsInTheBackgroundAndClearsTheIdOnlyWhenItSucceeds() throws Exception {
        GCMManager gcm = new GCMManager();
        gcm.setupMessageService(activity, true, null);
        final List<String> got = new ArrayList<String>();
        MessagingEventListener.RegistrationIDListener listener = new MessagingEventListener.RegistrationIDListener() {
            public void onGotRegistrationID(boolean success, String registerId) {
                got.add(success + ":" + registerId);
            }
        };
        // Each phase waits for exactly one answer, and got.remove(0) then empties the list so the
        // same Callable serves the next phase.
        Callable<Boolean> answered = new Callable<Boolean>() {
            public Boolean call() {
                return got.size() == 1;
            }
        };
        // true registers and false unregisters, as the three outcomes below show.
        gcm.createCommunicationWithNotificationServiceServerTask(activity, true, listener).execute();
        Host.runUntil(answered, 5000);
        String id = MessagingManager.getRegistrationId(activity);
        assertEquals("true:" + id, got.remove(0));

        // Unregistering fails without Play services: a failure, and the ID stays stored.
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        gcm.createCommunicationWithNotificationServiceServerTask(activity, false, listener).execute();
        Host.runUntil(answered, 5000);
        assertEquals("false:", got.remove(0));
        // A failed unregister must leave the stored registration ID unchanged.
        assertEquals(id, MessagingManager.getRegistrationId(activity));

        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        gcm.createCommunicationWithNotificationServiceServerTask(activity, false, listener).execute();
        Host.runUntil(answered, 5000);
        // The successful unregister still reports the old ID to the listener.
        assertEquals("true:" + id, got.remove(0));
        assertNull(GoogleCloudMessaging.getInstance(activity).getRegistrationId());
        // After it the stored ID is an empty string, not null, and notifications count as off.
        assertEquals("", MessagingManager.getRegistrationId(activity));
        assertFalse(MessagingManager.isEnabledNotification(activity));
    }

    @Test
    public void withoutMetaDataRegistrationFails() throws Exception {
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // The activity's meta-data is removed in the package manager's record, and with it
        // removed, registration must report failure to Unity.
        info.metaData = null;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);

        activity.initMessaging(true, "app-6", "Go");
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return unity().contains("Go.OnRegisterFailedFromNative()");
            }
        }, 5000);
        assertTrue(unity().contains("Go.OnRegisterFailedFromNative()"));
    }

    @Test
    public void aSecondPushOpensWithItsOwnMessage() throws Exception {
        final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes use notification id 1, so the second replaces the first; each wait checks
        // the text and not only that a notification exists.
        for (final String message : new String[] {"First", "Second"}) {
            Robolectric.buildService(GcmIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("message", message)).create().startCommand(0, 1);
            Host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    Notification n = shadowOf(nm).getNotification(1);
                    return n != null && message.equals(n.extras.getString(Notification.EXTRA_TEXT));
                }
            }, 5000);
        }
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        // The content intent of the notification left showing must carry the second message, not
        // the first.
        assertEquals("Second", open.getStringExtra("message"));
    }

    @Test
    public void notificationsTurnedOffStayOffAfterARestart() throws Exception {
        activity.initMessaging(true, "app-5", "Go");
        // Only waits for the registration message; its content is not checked here.
        queued(0);
        Host.run(300);
        activity.setEnableForMessaging(false);
        assertEquals("0", queued(1).getString("state"));
        Host.run(300);

        // The app starts again (a new XadPush), now in Japanese, so the token is posted again.
        java.lang.reflect.Field f = XadPush.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            // The new activity and the new XadPush never see the disable call, so the state "0" in
            // the third message must come from what was stored before the reset.
            Robolectric.buildActivity(PutirabiActivity.class).setup().get().initMessaging(true, "app-5", "Go");
            JSONObject json = queued(2);
            assertEquals("ja_JP", json.getString("languageCode"));
            assertEquals("0", json.getString("state"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
