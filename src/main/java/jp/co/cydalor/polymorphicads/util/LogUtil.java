/*
 * Writes error, info and debug messages to Logcat only while PolymorphicAds.isLoggingMode() is
 * true, with the context's class as the tag and "PolyLog: " as the message prefix. Each
 * resource-id overload resolves its string first, even when logging is off, and then hands it to
 * the String overload. The request, response and ContentValues helpers build a single text and
 * send it through logDebug, or through logError for a missing response.
 */
package jp.co.cydalor.polymorphicads.util;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.network.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログに関するユーティリティークラス
 */
public class LogUtil {

    /**
     * エラーログを出力します
     *
     * @param context  コンテキスト
     * @param msgResId エラーメッセージのリソースID
     */
    public static void logError(Context context, int msgResId) {
        // リソース参照でエラーを表示します
        logError(context, context.getString(msgResId));
    }

    /**
     * エラーログを出力します
     *
     * @param context コンテキスト
     * @param log     エラーメッセージ
     */
    public static void logError(Context context, String log) {
        // ロギングがオフにされた場合、何もしません
        if (!PolymorphicAds.isLoggingMode()) return;
        // The tag is Class.toString of the context, e.g. "class com.example.MainActivity", so it
        // includes the "class " prefix.
        Log.e(context.getClass().toString(), "PolyLog: " + log);
    }

    /**
     * 情報ログを出力します
     *
     * @param context  コンテキスト
     * @param msgResId 情報メッセージのリソースID
     */
    public static void logInfo(Context context, int msgResId) {
        // リソース参照で情報を表示します
        logInfo(context, context.getString(msgResId));
    }

    /**
     * 情報ログを出力します
     *
     * @param context コンテキスト
     * @param log     情報メッセージ
     */
    public static void logInfo(Context context, String log) {
        // ロギングがオフにされた場合、何もしません
        if (!PolymorphicAds.isLoggingMode()) return;
        Log.i(context.getClass().toString(), "PolyLog: " + log);
    }

    /**
     * デバッグログを出力します
     *
     * @param context  コンテキスト
     * @param msgResId デバッグメッセージのリソースID
     */
    public static void logDebug(Context context, int msgResId) {
        // リソース参照でデバッグを表示します
        logDebug(context, context.getString(msgResId));
    }

    /**
     * デバッグログを出力します
     *
     * @param context コンテキスト
     * @param log     デバッグメッセージ
     */
    public static void logDebug(Context context, String log) {
        // ロギングがオフにされた場合、何もしません
        if (!PolymorphicAds.isLoggingMode()) return;
        Log.d(context.getClass().toString(), "PolyLog: " + log);
    }

    /**
     * リクエスト結果ログを出力します
     */
    public static void logRequest(Context context, JSONObject request, String url, String tag) {
        StringBuilder logBuilder = new StringBuilder();
        // A null request counts as a GET, and then only the tag and URL are logged, with no body.
        boolean isGET = request == null || TextUtils.isEmpty(request.toString());
        try {
            // The tag and URL are appended before toString(4) runs, so if pretty-printing with
            // 4-space indent throws, the debug log still carries them after the error is logged.
            logBuilder.append("[").append(tag).append("] ")
                    .append("url: ").append(url).append("\n")
                    .append(isGET ? "" : request.toString(4));

        } catch (JSONException e) {
            LogUtil.logError(context, e.getMessage());
        }

        LogUtil.logDebug(context, logBuilder.toString());
    }

    /**
     * レスポンス結果ログを出力します
     *
     * @param response レスポンス
     */
    public static void logResponse(Context context, ApiResponse response) {
        StringBuilder logBuilder = new StringBuilder();
        // A null response, or one whose text is empty, is reported at error level; otherwise the
        // raw response text is logged at debug level.
        if (response == null || TextUtils.isEmpty(response.toString())) {
            logBuilder.append("response is null");
            LogUtil.logError(context, logBuilder.toString());

        } else {
            logBuilder.append("[RESPONSE] ");
            logBuilder.append(response.getRawResponse());
            LogUtil.logDebug(context, logBuilder.toString());
        }
    }

    public static void logContentValues(Context context, ContentValues cv) {
        // Builds text such as "[a:1, b:x]" in keySet iteration order; an empty set gives "[]".
        StringBuilder builder = new StringBuilder("[");
        for (String key : cv.keySet()) {
            builder.append(key).append(":").append(cv.get(key)).append(", ");
        }

        // 末尾の ", " を取り除きます
        if (builder.length() > 1) {
            // The length is above 1 only when at least one pair was appended; this drops the last
            // ", ".
            builder.delete(builder.length() - 2, builder.length());
        }

        builder.append("]");
        logDebug(context, builder.toString());
    }

}
