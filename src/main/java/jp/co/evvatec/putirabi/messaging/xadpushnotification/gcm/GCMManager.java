/*
 * Implements the messaging-service hooks for Google Cloud Messaging on top of MessagingManager.
 * setupMessageService checks that Google Play services is available. If it is not, it shows a
 * localized toast and reports failure; otherwise it obtains the GoogleCloudMessaging instance that
 * the registration task later uses, so setup has to succeed before that task runs. The task built
 * by createCommunicationWithNotificationServiceServerTask registers or unregisters in the
 * background, keeps the registration ID through getRegistrationId and setRegistrationId, and hands
 * the outcome to the listener on the UI thread. onCreate and onNewIntent clear the push
 * notification that GcmIntentService posted.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification.gcm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingEventListener;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingManager;

public class GCMManager extends MessagingManager {

    private static final String TAG = "GCMManager";

    /**
     * Holds the client obtained during a successful setup; the background task calls register and
     * unregister on it.
     */
    private GoogleCloudMessaging gcmInstamce;
    /**
     * Becomes true only when setup finds Google Play services available.
     */
    private boolean gcmSupported = false;


    @Override
    public boolean setupMessageService(final Activity owner, boolean fromMainActivity, MessagingEventListener.SetupListener listener){
        // A null listener is swapped for the no-op SetupListener.NULL, so both exit paths can
        // report the result without a null check.
        listener = listener != null ? listener : MessagingEventListener.SetupListener.NULL;

        if (!isClassAvailable(owner)) {
            // Logs the raw status code from Google Play services so the log shows why the check
            // failed.
            Log.e(TAG, "GooglePlayServicesUtil.isGooglePlayServicesAvailable return " + GooglePlayServicesUtil.isGooglePlayServicesAvailable(owner));

            // Posting through runOnUiThread lets the toast be shown whatever thread calls setup.
            // Any error while building or showing it is swallowed, so the false result is still
            // reported below.
            owner.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String lang = owner.getResources().getConfiguration().locale.getLanguage();
                        String msg = "Please install Google Play services.";
                        // Locale.JAPAN and Locale.JAPANESE both have the language code "ja", so
                        // any Japanese locale gets the Japanese message and every other language
                        // gets the English one.
                        if (Locale.JAPAN.getLanguage().equals(lang) || Locale.JAPANESE.getLanguage().equals(lang)) {
                            msg = "Google Play開発者サービスをインストールしてください";
                        }
                        Toast.makeText(owner, msg, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });

            // The listener hears the result before the method returns it, so callers can use
            // either channel.
            listener.onSetupResult(false);
            return false;
        }

        // The instance is taken only after availability is confirmed, and gcmSupported flips to
        // true at the same point.
        this.gcmInstamce = GoogleCloudMessaging.getInstance(owner);
        gcmSupported = true;

        listener.onSetupResult(true);
        return true;
    }

    @Override
    public boolean onCreate(Activity owner, boolean fromMainActivity, Bundle savedInstanceState){
        try {
            // Opening the activity removes the notification that GcmIntentService posts, so it
            // does not stay in the tray.
            GcmIntentService.CancelNotification(owner, owner.getIntent());
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "ERROR", e);
            return false;
        }
    }

    @Override
    public boolean onNewIntent(Activity owner, boolean fromMainActivity, Intent intent){
        try {
            // Does the same cancellation for an activity that is already running and receives a
            // new intent.
            GcmIntentService.CancelNotification(owner, intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "ERROR", e);
            return false;
        }
    }

    @Override
    public boolean isClassAvailable(final Activity owner) {
        // Any status other than ConnectionResult.SUCCESS, such as services missing or needing an
        // update, counts as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(owner);

        if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    @Override
    public MessagingServices getServiceType() {
        return MessagingServices.GOOGLE_GCM;
    }

    @Override
    public AsyncTask<Void, Void, Boolean> createCommunicationWithNotificationServiceServerTask(final Activity owner, final boolean register, final MessagingEventListener.RegistrationIDListener listener) {
        return new AsyncTask<Void, Void, Boolean>() {

            protected void onPreExecute() {
            }

            protected Boolean doInBackground(Void... params) {
                // The unregister call blocks, so it runs here, off the UI thread. A failure is
                // reported as false.
                if (!register) {
                    Log.d(TAG, "GCM - Registration ID will be unregistered.");
                    try {
                        gcmInstamce.unregister();
                        Log.d(TAG, "GCM : Unregistered.");
                    } catch (Throwable e) {
                        Log.e(TAG, "GCM : Unregistration ERROR", e);
                        return false;
                    }
                    return true;
                }

                Log.d(TAG, "GCM : Starting to register.");

                // Check Meta Data
                if (!checkMetaData(owner)) {
                    return false;
                }
                PackageManager packageManager = owner.getPackageManager();
                try {
                    // The sender ID is read from the meta-data of the owner activity's own
                    // manifest entry, not the application's, so it has to be declared on that
                    // activity.
                    ActivityInfo info = packageManager.getActivityInfo(owner.getComponentName(), PackageManager.GET_META_DATA);

                    String gcmSenderId = info.metaData.getString(META_DATA_GCM_SENDER_ID);
                    String registrationId = getRegistrationId(owner);

                    // A stored ID is reused unless it is empty or compareAppVersion returns false.
                    // For example, a first launch with nothing stored calls register, while a
                    // later launch with a stored ID skips the network call.
                    if (TextUtils.isEmpty(registrationId) || !compareAppVersion(owner)) {
                        Log.d(TAG, "GCM : Trying to get new registration ID.");
                        // Clearing the stored ID before register means that if register throws
                        // IOException, nothing old stays stored and the next run tries again.
                        setRegistrationId(owner, null);
                        registrationId = gcmInstamce.register(gcmSenderId);
                        setRegistrationId(owner, registrationId);
                    }

                    Log.d(TAG, "GCM - Registration ID : " + registrationId);

                    return true;
                } catch (PackageManager.NameNotFoundException ne) {
                    Log.e(TAG, "GCM - register failed.", ne);
                } catch (IOException e) {
                    Log.e(TAG, "GCM - register failed.", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A true result with an empty stored ID is still reported as failure. The listener
                // gets "" on failure, never null. After unregistering, it gets the ID that was
                // unregistered, which is no longer stored.
                if (result) {
                    String registrationId = getRegistrationId(owner);
                    if (TextUtils.isEmpty(registrationId)) {
                        Log.e(TAG, "GCM : Invalid registration id");
                        listener.onGotRegistrationID(false, "");
                        return;
                    }
                    // The stored ID is cleared here rather than in doInBackground, so it can still
                    // be read above and passed to the listener.
                    if (!register) {
                        setRegistrationId(owner, null);
                    }
                    listener.onGotRegistrationID(true, registrationId);
                } else {
                    listener.onGotRegistrationID(false, "");
                }
            }
        };
    }
}
