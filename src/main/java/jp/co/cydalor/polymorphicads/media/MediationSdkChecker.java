/*
 * Reports whether each of four mediation SDKs is on the classpath by loading one of its classes by
 * name. Every check follows one pattern. When the class is found, it logs a debug message and
 * returns true. When the class is missing, it logs an error and returns false. Both messages are
 * resolved from string resources by name through the given context. The checks keep no state, so
 * they can be called in any order or more than once.
 */
package jp.co.cydalor.polymorphicads.media;

import android.content.Context;

import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * メディエーションSDKの利用可否を返却します
 */

public class MediationSdkChecker {

    /**
     * AdColonySDKが利用可能かを返却します。
     *
     * @param context アプリケーションコンテキスト
     * @return true : 利用可能　　false : 利用不可能
     */
    public static boolean isAdColonyAvailable(Context context) {
        // Starts false so the catch branch needs no assignment; it turns true only after forName
        // succeeds.
        boolean ret = false;
        try {
            // Class.forName also runs the class's static initializers, and an error thrown there
            // is not a ClassNotFoundException, so it propagates to the caller.
            Class.forName("com.jirbo.adcolony.AdColony");
            ret = true;
            // The message is found by resource name at run time rather than through a compiled R
            // constant; getIdentifier gives 0 if the host app lacks it.
            int messageIdForInstance = context.getResources().getIdentifier("mediation_ad_colony_sdk_exist", "string", context.getPackageName());
            LogUtil.logDebug(context, messageIdForInstance);
        } catch (ClassNotFoundException ex) {
            int messageIdForInstance = context.getResources().getIdentifier("mediation_ad_colony_sdk_not_exist", "string", context.getPackageName());
            // A missing SDK is logged at error level, while a found one is only logged at debug
            // level.
            LogUtil.logError(context, messageIdForInstance);
        }

        return ret;
    }

    /**
     * AppLovinSdkが利用可能かを返却します。
     *
     * @param context アプリケーションコンテキスト
     * @return true : 利用可能　　false : 利用不可能
     */
    public static boolean isAppLovinAvailable(Context context) {
        boolean ret = false;
        try {
            // Same probe as above with another class name; true only means this one class can be
            // loaded, not that the SDK is set up.
            Class.forName("com.applovin.sdk.AppLovinSdk");
            ret = true;
            int messageIdForInstance = context.getResources().getIdentifier("mediation_app_lovin_sdk_exist", "string", context.getPackageName());
            LogUtil.logDebug(context, messageIdForInstance);
        } catch (ClassNotFoundException ex) {
            int messageIdForInstance = context.getResources().getIdentifier("mediation_app_lovin_sdk_not_exist", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
        }

        return ret;
    }

    /**
     * UnityAdsSdkが利用可能かを返却します。
     *
     * @param context アプリケーションコンテキスト
     * @return true : 利用可能　　false : 利用不可能
     */
    public static boolean isUnityAdsAvailable(Context context) {
        boolean ret = false;
        try {
            // Same probe again; the result depends only on whether this class name resolves.
            Class.forName("com.unity3d.ads.android.UnityAds");
            ret = true;
            int messageIdForInstance = context.getResources().getIdentifier("mediation_unity_ads_sdk_exist", "string", context.getPackageName());
            LogUtil.logDebug(context, messageIdForInstance);
        } catch (ClassNotFoundException ex) {
            int messageIdForInstance = context.getResources().getIdentifier("mediation_unity_ads_sdk_not_exist", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
        }

        return ret;
    }

    /**
     * VungleSdkが利用可能かを返却します。
     *
     * @param context アプリケーションコンテキスト
     * @return true : 利用可能　　false : 利用不可能
     */
    public static boolean isVungleAvailable(Context context) {
        boolean ret = false;
        try {
            // Last probe of the same form; like the others it logs on both outcomes.
            Class.forName("com.vungle.publisher.VunglePub");
            ret = true;
            int messageIdForInstance = context.getResources().getIdentifier("mediation_vungle_sdk_exist", "string", context.getPackageName());
            LogUtil.logDebug(context, messageIdForInstance);
        } catch (ClassNotFoundException ex) {
            int messageIdForInstance = context.getResources().getIdentifier("mediation_vungle_sdk_not_exist", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
        }

        return ret;
    }
}
