/*
 * Connects a Unity player activity to push-notification registration. onCreate picks a
 * MessagingManager. initMessaging, called later, sets that manager up, starts XadPush for dev or
 * production, and then chains two tasks: one gets a registration id from the notification service,
 * and the next passes that id to XadPush. A single MessagingUnityHandler receives the setup and
 * registration outcomes from both the tasks and the XadPush callbacks. initMessaging and
 * isAvailableMessaging dereference messagingManager without a check, so onCreate must run first.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerNativeActivity;

import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingEventListener;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingManager;
import jp.co.evvatec.putirabi.messaging.xadpushnotification.unity.MessagingUnityHandler;
import jp.weldelor.Library.XadPush;
import jp.weldelor.Library.XadPushResultsInterface;

public class PutirabiActivity extends UnityPlayerNativeActivity {
    private static final String TAG = "PutirabiActivity";

    /**
     * One instance serves as the SetupListener, the RegistrationResultListener of the
     * external-server task, and the target of the XadPush results, so every outcome reaches the
     * same callback object.
     */
    private final MessagingUnityHandler messagingUnityHandler = new MessagingUnityHandler();

    private final XadPushResultsInterface xadPushCallback = new XadPushResultsInterface(){
        @Override
        public void xadDidReceiveResultSetToken(boolean result) {
            Log.d(TAG, "xadDidReceiveResultSetToken:" + result);
            // A token result carries no message, so an empty string is sent, and the same
            // onRegisterNotification call can also come from the external-server task.
            messagingUnityHandler.onRegisterNotification(result, "");
        }

        @Override
        public void xadDidReceiveResultSendQueue(boolean result) {
            Log.d(TAG, "xadDidReceiveResultSendQueue:" + result);
        }

        @Override
        public void xadDidReceiveResultInitAws(boolean result) {
            Log.d(TAG, "xadDidReceiveResultInitAws:" + result);
            messagingUnityHandler.onSetupResult(result);
        }

        @Override
        public void xadDidReceiveResultChangeState(boolean result) {
            Log.d(TAG, "xadDidReceiveResultChangeState:" + result);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    private MessagingManager messagingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ADM is tried first, but createManager maps AMAZON_ADM to the null manager, so GCM is
        // used when available and the null manager otherwise, never null.
        MessagingManager.MessagingServices[] searchPriority = {
                MessagingManager.MessagingServices.AMAZON_ADM, MessagingManager.MessagingServices.GOOGLE_GCM
        };
        messagingManager = MessagingManager.createManager(this, searchPriority);
        messagingManager.onCreate(this, true, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        messagingManager.onNewIntent(this, true, intent);
    }

    public void initMessaging(boolean isDev, String xadAppId, String gameobjectName) {
        this.messagingManager.setupMessageService(this, true, this.messagingUnityHandler);
        this.messagingUnityHandler.setCallbackGameObject(gameobjectName);

        // isDev selects the dev or production XadPush start-up, and either one reports through
        // xadPushCallback, whose init result goes to onSetupResult.
        if(isDev) {
            XadPush.sharedInstance().initAwsDev(this, xadAppId, this.xadPushCallback);
        }
        else {
            XadPush.sharedInstance().initAwsPrd(this, xadAppId, this.xadPushCallback);
        }

        final Activity activity = this;
        // Both tasks are created and executed from the UI thread, as Android's AsyncTask expects,
        // since initMessaging may be called from another thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AsyncTask<Void, Void, Boolean> task = messagingManager.createCommunicationWithNotificationServiceServerTask(
                        activity, true, new MessagingEventListener.RegistrationIDListener() {
                            @Override
                            public void onGotRegistrationID(final boolean success, final String registerId) {
                                Log.d(TAG, "onGotRegistrationID:" + success);
                                if(success) {
                                    // The id callback may run off the UI thread, so the second
                                    // task, which registers registerId with XadPush, is started
                                    // from the UI thread again.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            messagingManager.createCommunicationWithExternalServerTask(
                                                    activity, true, registerId, messagingUnityHandler)
                                                    .execute();
                                        }
                                    });
                                }
                                else {
                                    // Without an id the chain stops here and no external-server
                                    // task runs.
                                    messagingUnityHandler.onRegisterNotification(false, "onGotRegistrationID : false");
                                }
                            }
                        }
                );
                task.execute();
            }
        });
    }

    public boolean isAvailableMessaging() {
        return messagingManager.isClassAvailable(this);
    }

    public void setEnableForMessaging(boolean enabled) {
        // Before onCreate there is no manager yet, so the call is dropped.
        if(messagingManager == null){
            return;
        }
        final String currentRegId = MessagingManager.getRegistrationId(this);

        // A missing or empty stored id means nothing is registered for XadPush to switch, so the
        // state change is skipped.
        if (TextUtils.isEmpty(currentRegId))
        {
            return;
        }
        XadPush.sharedInstance().changeNotificationState(this, enabled);
    }

}
