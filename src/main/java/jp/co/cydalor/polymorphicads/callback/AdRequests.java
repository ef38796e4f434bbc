/*
 * Sends four kinds of ad tracking calls (impression, click, video view progress and amount
 * decision), each fired and forgotten on the AsyncTask thread pool. Every public method follows
 * the same path: return early when the device is offline or the ad is null, build a request object
 * from the ad with a private builder, then start an anonymous AsyncTask. That task's background
 * step configures an ApiClient with a fixed endpoint and parser. Only the impression path waits
 * for the reply through execute() and checks its result code. The other three hand off through
 * executeAsync() and log a fixed success message once the task finishes.
 */
package jp.co.cydalor.polymorphicads.callback;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import jp.co.cydalor.polymorphicads.constant.ResultCode;
import jp.co.cydalor.polymorphicads.constant.ViewRate;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.network.ApiClient;
import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.Endpoint;
import jp.co.cydalor.polymorphicads.request.amd.AmdCodec;
import jp.co.cydalor.polymorphicads.request.amd.AmdRequest;
import jp.co.cydalor.polymorphicads.request.amd.AmdResponse;
import jp.co.cydalor.polymorphicads.request.click.ClickCodec;
import jp.co.cydalor.polymorphicads.request.click.ClickRequest;
import jp.co.cydalor.polymorphicads.request.click.ClickResponse;
import jp.co.cydalor.polymorphicads.network.impression.ImpressionProtocol;
import jp.co.cydalor.polymorphicads.network.impression.ImpressionRequest;
import jp.co.cydalor.polymorphicads.network.impression.ImpressionResponse;
import jp.co.cydalor.polymorphicads.network.viewconfirm.ViewConfirmProtocol;
import jp.co.cydalor.polymorphicads.network.viewconfirm.ViewConfirmRequest;
import jp.co.cydalor.polymorphicads.network.viewconfirm.ViewConfirmResponse;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.util.PrefUtil;
import jp.co.cydalor.polymorphicads.util.DeviceUtil.NetworkUtil;

/**
 * Holds no state of its own; each task captures the Context passed in, so that Context stays
 * reachable until the task completes.
 */
public class AdRequests {

    // ---------------------------------------------------------------------
    // PUBLIC METHOD
    // ---------------------------------------------------------------------

    /**
     * インプレッションを送信する
     *
     * @param context Context
     * @param adUnitId AdUnitID
     * @param ad Advertisement Data
     */
    public static void sendImpression(final Context context, final String adUnitId, final FSAdDto ad) {
        // The network check comes first, so an offline call returns silently and the impression is
        // dropped, not queued for later.
        if (NetworkUtil.isNetworkConnected(context)) {
            if (ad == null) {
                return;
            }

            // Built on the calling thread before the task starts, so the ad's ids are read at call
            // time rather than when the request goes out.
            ImpressionRequest data = buildImpressionRequest(context, adUnitId, ad);
            // Type arguments: the request goes in, no progress is published, and the parsed
            // ImpressionResponse is handed to onPostExecute on the UI thread.
            new AsyncTask<ImpressionRequest, Void, ImpressionResponse>() {
                @Override
                protected ImpressionResponse doInBackground(ImpressionRequest... params) {
                    return sendRequest(params);
                }

                @Override
                protected void onPostExecute(ImpressionResponse response) {
                    onResult(response);
                }

                // Runs on a pool thread and blocks in execute() until the server answers. Any
                // exception is logged and leaves result null, which onResult handles without
                // throwing.
                protected ImpressionResponse sendRequest(ImpressionRequest... params) {
                    ApiClient client = new ApiClient.ApiClientBuilder(context)
                            .withEndpoint(Endpoint.IMP)
                            .withRequest(params[0])
                            .withParser(new ImpressionProtocol())
                            .build();

                    ApiResponse result = null;
                    try {
                        result = client.execute();
                    } catch (Exception e) {
                        LogUtil.logError(context, e.getMessage());
                    }

                    // The cast relies on ImpressionProtocol producing an ImpressionResponse; a
                    // null result simply stays null.
                    return (ImpressionResponse) result;
                }

                protected void onResult(ImpressionResponse response) {
                    super.onPostExecute(response);

                    // Logged even when null, so a failed send still leaves a trace.
                    LogUtil.logResponse(context, response);

                    // The success message is written only for a non-null response whose result
                    // code matches ResultCode.NORMAL.
                    if (response != null && ResultCode.NORMAL.matchesCode(response.getResultCode())) {
                        // The message id is looked up by resource name at run time in the host
                        // package; getIdentifier yields 0 when no such string exists.
                        int stringId = context.getResources().getIdentifier("success_imp_request", "string", context.getPackageName());
                        LogUtil.logDebug(context, stringId);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, null, null);
        }
    }

    /**
     * Same shape as sendImpression, but the request carries only the ad's transaction and ad ids,
     * with no ad unit or device identifier.
     */
    public static void sendClick(final Context context, final FSAdDto ad) {
        if (NetworkUtil.isNetworkConnected(context)) {
            if (ad == null) {
                return;
            }

            ClickRequest data = buildClickRequest(ad);
            new AsyncTask<ClickRequest, Void, ClickResponse>() {
                @Override
                protected ClickResponse doInBackground(ClickRequest... params) {
                    return sendRequest(params);
                }

                @Override
                protected void onPostExecute(ClickResponse result) {
                    onResult(result);
                }

                protected ClickResponse sendRequest(ClickRequest... params) {
                    ApiClient client = new ApiClient.ApiClientBuilder(context)
                            .withEndpoint(Endpoint.CLICK)
                            .withRequest(params[0])
                            .withParser(new ClickCodec())
                            .build();

                    // executeAsync() hands the call off, so this task neither waits for nor sees
                    // the server reply; returning null means onResult always receives null.
                    client.executeAsync();

                    return null;
                }

                protected void onResult(ClickResponse data) {
                    super.onPostExecute(data);

                    // Written whenever the task finishes, whatever happens to the click request
                    // itself.
                    int stringId = context.getResources().getIdentifier("success_click_request", "string", context.getPackageName());
                    LogUtil.logDebug(context, stringId);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, null, null);
        }
    }

    /**
     * type selects the view-progress milestone to report; a null type returns early in the same
     * way as a null ad.
     */
    public static void sendVideoComplete(final Context context, final FSAdDto ad, final ViewRate type) {
        if (NetworkUtil.isNetworkConnected(context)) {
            if (ad == null || type == null) {
                return;
            }

            ViewConfirmRequest data = buildVideoRequest(ad, type);
            new AsyncTask<ViewConfirmRequest, Void, ViewConfirmResponse>() {
                @Override
                protected ViewConfirmResponse doInBackground(ViewConfirmRequest... params) {
                    return sendRequest(params);
                }

                @Override
                protected void onPostExecute(ViewConfirmResponse result) {
                    onResult(result);
                }

                protected ViewConfirmResponse sendRequest(ViewConfirmRequest... params) {
                    ApiClient client = new ApiClient.ApiClientBuilder(context)
                            .withEndpoint(Endpoint.VC)
                            .withRequest(params[0])
                            .withParser(new ViewConfirmProtocol())
                            .build();

                    // As with clicks, the reply is not awaited here, and the task result is always
                    // null.
                    client.executeAsync();
                    return null;
                }

                protected void onResult(ViewConfirmResponse result) {
                    super.onPostExecute(result);

                    int stringId = context.getResources().getIdentifier("success_video_complete_request", "string", context.getPackageName());
                    LogUtil.logDebug(context, stringId);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, null, null);
        }
    }

    /**
     * Reports the ad's transaction and ad ids to the AMD endpoint without waiting for the server,
     * then logs a success message.
     */
    public static void sendAmountDecision(final Context context, final FSAdDto ad) {
        if (NetworkUtil.isNetworkConnected(context)) {
            if (ad == null) {
                return;
            }

            AmdRequest data = buildDecisionRequest(ad);
            new AsyncTask<AmdRequest, Void, AmdResponse>() {
                @Override
                protected AmdResponse doInBackground(AmdRequest... params) {
                    return sendRequest(params);
                }

                @Override
                protected void onPostExecute(AmdResponse response) {
                    onResult(response);
                }

                protected AmdResponse sendRequest(AmdRequest... params) {
                    ApiClient client = new ApiClient.ApiClientBuilder(context)
                            .withEndpoint(Endpoint.AMD)
                            .withRequest(params[0])
                            .withParser(new AmdCodec())
                            .build();

                    client.executeAsync();
                    return null;
                }

                protected void onResult(AmdResponse data) {
                    super.onPostExecute(data);

                    int stringId = context.getResources().getIdentifier("success_amount_of_money_decision_request", "string", context.getPackageName());
                    LogUtil.logDebug(context, stringId);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, null, null);
        }
    }

    // ---------------------------------------------------------------------
    // PRIVATE METHOD
    // ---------------------------------------------------------------------

    private static ImpressionRequest buildImpressionRequest(Context context, String adUnitId, @NonNull FSAdDto ad) {
        // The preference key is itself resolved from the string resource pref_key_idfa, and the
        // value stored under it is sent as the idfa field.
        int stringId = context.getResources().getIdentifier("pref_key_idfa", "string", context.getPackageName());
        return new ImpressionRequest.ImpressionRequestBuilder()
                .setIdfa(PrefUtil.getString(context, stringId))
                .setUntId(adUnitId)
                .setAdId(ad.getAdId())
                .setTrnId(ad.getTransactionId())
                .build();
    }

    private static ClickRequest buildClickRequest(@NonNull FSAdDto ad) {
        return new ClickRequest.Builder()
                .setTransactionId(ad.getTransactionId())
                .setAdId(ad.getAdId())
                .build();
    }

    /**
     * Only the transaction id and progress type are sent; the ad id is not part of this request.
     */
    private static ViewConfirmRequest buildVideoRequest(@NonNull FSAdDto ad, ViewRate type) {
        return new ViewConfirmRequest.ViewConfirmRequestBuilder()
                .setTransactionId(ad.getTransactionId())
                .setTrackProgressType(type)
                .build();
    }

    /**
     * The optional payload is always set to null here, so only the two ids vary between calls.
     */
    private static AmdRequest buildDecisionRequest(@NonNull FSAdDto ad) {
        return new AmdRequest.Builder()
                .setTransactionId(ad.getTransactionId())
                .setAdId(ad.getAdId())
                .setOptional(null)
                .build();
    }

}
