/*
 * Receives setup and registration results from the messaging layer and forwards each one to a
 * Unity GameObject with UnityPlayer.UnitySendMessage. The Unity method called is picked by the
 * boolean result; for example, a true setup result calls OnSetupSucceedFromNative. The message
 * argument is always an empty string, so error texts are not passed on. Nothing is sent until
 * setCallbackGameObject has been given a non-empty name.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification.unity;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import jp.co.evvatec.putirabi.messaging.xadpushnotification.MessagingEventListener;

public class MessagingUnityHandler implements MessagingEventListener.SetupListener, MessagingEventListener.RegistrationResultListener {

    /**
     * UnitySendMessage calls methods by name, so these strings must match the method names on the
     * receiving Unity object.
     */
    protected static final String ON_SETUP_FAILED = "OnSetupFailedFromNative";
    protected static final String ON_SETUP_SUCCEED = "OnSetupSucceedFromNative";

    protected static final String ON_REGISTER_FAILED = "OnRegisterFailedFromNative";
    protected static final String ON_REGISTER_SUCCEED = "OnRegisterSucceedFromNative";

    protected static final String ON_UNREGISTER_FAILED = "OnUnRegisterFailedFromNative";
    protected static final String ON_UNREGISTER_SUCCEED = "OnUnRegisterSucceedFromNative";

    /**
     * Name of the GameObject that receives every callback; it stays null until set.
     */
    protected String callbackGameObject;

    @Override
    public void onSetupResult(boolean result) {
    	if (isValidGameObjectName()) {
        	UnityPlayer.UnitySendMessage(callbackGameObject, result ? ON_SETUP_SUCCEED : ON_SETUP_FAILED, "");
    	}
    }

    @Override
    public void onRegisterNotification(boolean result, String errorMassage) {
    	if (isValidGameObjectName()) {
        	UnityPlayer.UnitySendMessage(callbackGameObject, result ? ON_REGISTER_SUCCEED : ON_REGISTER_FAILED, "");
    	}
    }

    @Override
    public void onUnRegisterNotification(boolean result, String errorMessage) {
    	if (isValidGameObjectName()) {
        	UnityPlayer.UnitySendMessage(callbackGameObject, result ? ON_UNREGISTER_SUCCEED : ON_UNREGISTER_FAILED, "");
    	}
    }

    public String getCallbackGameObject() {
        return callbackGameObject;
    }
    public void setCallbackGameObject(String callbackGameObject) {
        this.callbackGameObject = callbackGameObject;
    }

    /**
     * Null and empty names both fail, and the result is then dropped, not queued.
     */
    protected boolean isValidGameObjectName() {
    	return !TextUtils.isEmpty(callbackGameObject);
    }
}
