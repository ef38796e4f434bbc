/*
 * Opens ad URLs with an ACTION_VIEW intent and does nothing for a null context or an empty URL.
 */
package jp.co.cydalor.polymorphicads.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 広告のURLをブラウザ等で開く。<br/>
 */
public class UrlOpener {

    /**
     * URL文字列を開く。空のURLでは何もしない。<br/>
     * @param context Context
     * @param url 対象URL文字列
     */
    public static void open(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The string goes through UrlCompat.adjustUrlScheme before parsing, and the Uri overload
        // repeats the null and empty checks on the result.
        open(context, Uri.parse(UrlCompat.adjustUrlScheme(url)));
    }

    /**
     * URIをACTION_VIEWで開く。Activity以外のContextからは新しいタスクで開く。<br/>
     * @param context Context
     * @param uri 対象URI
     */
    public static void open(Context context, Uri uri) {
        if (context == null || uri == null || TextUtils.isEmpty(uri.toString())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            // A context that is not an Activity has no task to join, so the new activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
