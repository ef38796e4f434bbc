/*
 * Fixed values for notification handling: a preference file name and key prefix, the main activity
 * class, and request and cancel codes, an intent extra key, an action, a category and an icon
 * resource name.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification;

import android.app.Activity;

import jp.co.evvatec.PutirabiActivity;

public interface Constants {
	public static final String RECEIVED_NOTIFICATION_ID_PREFS_NAME = "jp.co.codeicf.messaging.receivedidprefs";
	public static final String RECEIVED_NOTIFICATION_ID_PREFS_KEY_PREFIX = "jp.co.codeicf.messaging.receivedid_";

	/**
	 * Referencing PutirabiActivity.class here makes this package depend on the app's activity at
	 * compile time.
	 */
	public static final Class<? extends Activity> MAIN_ACTIVITY_CLASS = PutirabiActivity.class;

	public static final int NOTIFICATION_REQUEST_CODE = 195816192;
	public static final int NOTIFICATION_CANCEL_ID = 184601342;
	public static final String NOTIFICATION_KEY_MESSAGE = "message";
	public static final String NOTIFICATION_INTENT_ACTION = "jp.co.codeicf.messaging.physics2.ON_MESSAGE";
	public static final String NOTIFICATION_INTENT_CATEGORY = "jp.co.codeicf.messaging.physics2.MSG_CATEGORY";
    public static final String NOTIFICATION_ICON_RESNAME = "app_icon";
}
