/*
 * Base class for push-messaging back ends. createManager walks a priority list and returns the
 * first usable implementation, or the shared null manager if none is usable. Subclasses supply
 * availability, the service type and the task that fetches a registration id. The base class
 * supplies the external-server task that registers the id with XadPush and reports to a
 * RegistrationResultListener. Static helpers keep the registration id, and the app version code at
 * the time it was saved, in a private SharedPreferences file; the lifecycle hooks do nothing by
 * default.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import jp.co.evvatec.putirabi.messaging.xadpushnotification.gcm.GCMManager;
import jp.weldelor.Library.XadPush;

public abstract class MessagingManager implements ActivityEventWrapper {
	public static enum MessagingServices {GOOGLE_GCM, AMAZON_ADM, UNKNOWN};
	/**
	 * A single shared instance; createManager compares against it by identity, so every unusable
	 * case must return this exact object.
	 */
	private static final NullManager NULL = new NullManager();

    protected static final String META_DATA_GCM_SENDER_ID = "jp.co.evvatec.messaging.gcm.sender_id";
    protected static final String META_DATA_IS_STAGING = "jp.co.evvatec.messaging.is_staging";

    private static final String PREFS_NAME = "jp_co_evvatec_messaging_massaging";
    private static final String PREFS_KEY_REGISTRATION_ID = "jp_co_evvatec_massaging_registrationid";
    private static final String PREFS_KEY_APP_VERSION_AT_LAST_REGISTRED = "jp_co_evvatec_massaging_appversion_at_last_registered";
    private static final String TAG = "MessagingManager";
	
	/**
	 * Returns the first service whose manager is not NULL and passes isClassAvailable. For
	 * example, {AMAZON_ADM, GOOGLE_GCM} skips ADM, which maps to NULL, and returns a GCMManager if
	 * it is available. An empty array or no match gives NULL.
	 */
	public static MessagingManager createManager(final Activity ownwer, final MessagingServices[] searchPriority) {
		for(final MessagingServices service : searchPriority) {
			final MessagingManager manager = createManager(service);
			if(manager != NULL && manager.isClassAvailable(ownwer)) {
                Log.d(TAG, "Use Messaging Service is " + service.toString());
				return manager;
			}
		}
		Log.w(TAG, "Messaging Service is Unavailable");
		return NULL;
	}
	
	private static MessagingManager createManager(final MessagingServices service) {
		final MessagingManager manager;
		// Only GOOGLE_GCM maps to a concrete manager; the default branch logs any enum constant
		// that has no case here.
		switch(service){
		case GOOGLE_GCM		: manager = new GCMManager();		break;
		case AMAZON_ADM		: manager = NULL;					break;
		case UNKNOWN		: manager = NULL;					break;
		default : 
			manager = NULL;
			Log.e(TAG, "createManager: class not found = " + service);
			break;
		}
		return manager;
	}

	/**
	 * The default reports success without calling the listener.
	 */
	public boolean setupMessageService(final Activity owner, final boolean isStartedOwnerActivity, final MessagingEventListener.SetupListener listener) {
		return true;
	}

	/**
	 * These hooks run on the UI thread around the external-server task: one before it starts, and
	 * one after it ends with its outcome.
	 */
	protected void preCommunicationWithExternalServerTask(final Activity owner) {
	}

	protected void postCommunicationWithExternalServerTask(final Activity owner, final boolean register, final boolean isSuccess) {
	}

	@Override
	public boolean onCreate(final Activity owner, final boolean isStartedFromActivity, final Bundle savedInstanceState) {
		return false;
	}

	@Override
	public boolean onDestroy(final Activity owner, final boolean isStartedFromActivity) {
		return false;
	}

	@Override
	public boolean onPause(final Activity owner, final boolean isStartedFromActivity) {
		return false;
	}

	@Override
	public boolean onResume(final Activity owner, final boolean isStartedFromActivity) {
		return false;
	}

    @Override
    public boolean onActivityResult(final Activity owner, final boolean isStartedFromActivity, final int requestCode, final int resultCode, final Intent data) {
        return false;
    }

	@Override
	public boolean onNewIntent(final Activity owner, final boolean isStartedFromActivity, final Intent intent) {
        return false;
	}
	
	public abstract boolean isClassAvailable(final Activity owner);

    /**
     * Returns false if the activity or the package lookup fails or the activity has no meta-data,
     * and true otherwise; the values it reads do not affect the result.
     */
    public boolean checkMetaData(final Activity owner) {
        final PackageManager packageManager = owner.getPackageManager();
        try {
            final ActivityInfo info = packageManager.getActivityInfo(owner.getComponentName(), PackageManager.GET_META_DATA);

            final String packageName = owner.getPackageName();
            final int versionCode = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode;
            // An activity that declares no meta-data has none to read.
            if (info.metaData == null) {
                return false;
            }
			info.metaData.getString(META_DATA_GCM_SENDER_ID);
            final boolean isStaging = info.metaData.getBoolean(META_DATA_IS_STAGING, false);

        } catch (NameNotFoundException e) {
            Log.e(TAG, "checkMetaData - ERROR", e);
            return false;
        }
        return true;
    }

    public static int getCurrentAppVersionCode(final Activity owner) {
        final PackageManager packageManager = owner.getPackageManager();
        try {
            final String packageName = owner.getPackageName();
            return packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getCurrentAppVersionCode - ERROR", e);
        }
        // -1 stands for a failed lookup and is stored and compared like a real version code.
        return -1;
    }

    /**
     * True only when the current version equals the one saved by setRegistrationId. With nothing
     * saved, the default Integer.MAX_VALUE makes the comparison false.
     */
    public static boolean compareAppVersion(final Activity owner) {
        final int currentVersion = getCurrentAppVersionCode(owner);
        final SharedPreferences pref = owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int storeedVersion = pref.getInt(
                PREFS_KEY_APP_VERSION_AT_LAST_REGISTRED, Integer.MAX_VALUE);
        return currentVersion == storeedVersion;
    }

    public static void setRegistrationId(final Activity owner, final String newId) {
        final SharedPreferences prefs = owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null is stored as "", which getRegistrationId and isEnabledNotification treat as
        // unregistered.
        final String id = (newId == null) ? "" : newId;
        Editor prefEditer = prefs.edit();
        prefEditer.putString(PREFS_KEY_REGISTRATION_ID, id);
        prefEditer.putInt(PREFS_KEY_APP_VERSION_AT_LAST_REGISTRED, getCurrentAppVersionCode(owner));
        // commit writes synchronously, so the id and version can be read as soon as this returns.
        prefEditer.commit();
    }

    public static String getRegistrationId(final Activity owner) {
        final SharedPreferences prefs = owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_KEY_REGISTRATION_ID, "");
    }

    /**
     * Reads the same key as getRegistrationId and is true only for a non-empty stored id.
     */
    public static boolean isEnabledNotification(final Activity owner) {
        return !TextUtils.isEmpty(
                owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY_REGISTRATION_ID, "")
        );
    }

    public boolean isStaging(final Activity owner) {
		try {
			final PackageManager packageManager = owner.getPackageManager();
			final ActivityInfo info = packageManager.getActivityInfo(owner.getComponentName(), PackageManager.GET_META_DATA);
			// metaData is null for an activity without meta-data; the resulting
			// NullPointerException is caught below and gives false.
			return info.metaData.getBoolean(META_DATA_IS_STAGING, false);
		}
		catch(final Throwable e) {
			return false;
		}
    }

    public abstract MessagingServices getServiceType();



	/**
	 * @return Future of success or fail.
	 */
	public abstract AsyncTask<Void, Void, Boolean> createCommunicationWithNotificationServiceServerTask(final Activity owner, final boolean register, final MessagingEventListener.RegistrationIDListener listener);

	/**
	 * @return Future of success or fail.
	 */
	public AsyncTask<Void, Void, Boolean> createCommunicationWithExternalServerTask(final Activity owner, final boolean register, final String registerId, final MessagingEventListener.RegistrationResultListener listener){
		// A null listener is replaced by the no-op instance, so the callbacks below need no null
		// checks.
		final MessagingEventListener.RegistrationResultListener LISTENER = (listener == null) ? MessagingEventListener.RegistrationResultListener.NULL : listener;
		return new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				preCommunicationWithExternalServerTask(owner);
			}
			
			@Override
			protected Boolean doInBackground(final Void... params) {
				// Only registration contacts XadPush; an unregister task does no background work
				// and reports success.
				if (register) {
					// 通知登録（xadPushに接続してtokenを登録する）
					Log.d(TAG, "XadPush.sharedInstance().setToken - " + registerId);
					try {
						XadPush.sharedInstance().setToken(owner, registerId);
					} catch (Throwable e) {
						Log.e(TAG, "XadPush.sharedInstance().setToken - ERROR", e);
						return false;
					}
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				// The subclass hook sees the outcome before the listener does; register and result
				// together choose one of four callbacks, each with a fixed message.
				postCommunicationWithExternalServerTask(owner, register, result);
				if (register) {
					if(result) {
						final String msg = "Successed to register to External server.";
						Log.d(TAG, msg);
						LISTENER.onRegisterNotification(true, msg);
					} else {
						final String msg = "Failed to register to External server.";
						Log.e(TAG, msg);
						LISTENER.onRegisterNotification(false, msg);
					}
				} else {
					if(result) {
						final String msg = "Successed to Unregister to External server.";
						Log.d(TAG, msg);
						LISTENER.onUnRegisterNotification(true, msg);
					} else {
						final String msg = "Failed to Unregister to External server.";
						Log.e(TAG, msg);
						LISTENER.onUnRegisterNotification(false, msg);
					}
				}
			}
		};
	}
	
	/**
	 * Used when no service is usable: it is never available, its type is UNKNOWN, and its id task
	 * reports failure with an empty id.
	 */
	static class NullManager extends MessagingManager {
		@Override
		public boolean isClassAvailable(final Activity owner) {
			return false;
		}

		@Override
		public MessagingServices getServiceType() {
			return MessagingServices.UNKNOWN;
		}

		@Override
		public AsyncTask<Void, Void, Boolean> createCommunicationWithNotificationServiceServerTask(final Activity owner, final boolean register, final MessagingEventListener.RegistrationIDListener listener) {
			return new AsyncTask<Void,Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// This is called from doInBackground, so the listener runs on the worker
					// thread rather than the UI thread.
					listener.onGotRegistrationID(false, "");
					return false;
				}
			};
		}
	}
}
