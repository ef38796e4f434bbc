/*
 * Checks at run time whether ads can run here. One method looks for an ad library class by name
 * through reflection. The other checks the permission to draw over other apps, treating it as
 * granted before Android M and logging a debug message, resolved by string-resource name, when it
 * is missing.
 */
package jp.co.cydalor.polymorphicads.media;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * アドフレームワークが動作する環境かどうかをチェックします。
 */

public class AdEnvironment {

    /**
     * 現在の環境に広告表示に必要なクラスが存在するかどうかを取得します。<br/>
     *
     * @return true : 存在する false : 存在しない
     */
    public static boolean isAdSdkPresent(){
        boolean ret;
        try {
            // Only ClassNotFoundException is caught, so a linkage error or a failing static
            // initializer in the loaded class leaves this method.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            ret = true;
        } catch (ClassNotFoundException ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * 他のアプリの上に描画する権限があるかどうかを返却します。<br/>
     *
     * @param context コンテキスト
     * @return true:ある false:ない
     */
    public static boolean isOverlayGranted(Context context) {
        boolean ret;
        // Before API 23 this permission is granted at install time, and Settings.canDrawOverlays
        // does not exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ret = true;
        } else {
            ret = Settings.canDrawOverlays(context);
        }

        if(!ret) {
            // getIdentifier returns 0 when the host app has no string with this name.
            int messageIdForInstance = context.getResources().getIdentifier("not_granted_use_overlay_feature", "string", context.getPackageName());
            LogUtil.logDebug(context, messageIdForInstance);
            return false;
        } else {
            return true;
        }
    }
}
