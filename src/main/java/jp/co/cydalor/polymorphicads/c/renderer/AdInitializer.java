/*
 * Runs a chain of steps for one ad unit: read the advertising ID into preferences, send the init
 * request, then report installed-app results to the detect endpoint. Each step is an AsyncTask
 * whose onPostExecute starts the next step on the main thread, so requestAdvertisingId,
 * requestInit, buildInstalledResults and sendDetectRequest always run in that order. The steps
 * share state through preferences: the ID stored in the first step is read back by the later
 * requests. Init outcomes go to the message callback as codes 3000, 3001 and 3002, and to
 * AdCallbackDispatcher as success or failure events.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.constant.InstallStatus;
import jp.co.cydalor.polymorphicads.constant.OptStatus;
import jp.co.cydalor.polymorphicads.constant.ResultCode;
import jp.co.cydalor.polymorphicads.dto.app.AppInfo;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.media.AdEnvironment;
import jp.co.cydalor.polymorphicads.network.ApiClient;
import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.Endpoint;
import jp.co.cydalor.polymorphicads.network.detect.DetectProtocol;
import jp.co.cydalor.polymorphicads.network.detect.DetectRequest;
import jp.co.cydalor.polymorphicads.network.init.InitProtocol;
import jp.co.cydalor.polymorphicads.network.init.InitRequest;
import jp.co.cydalor.polymorphicads.network.init.InitResponse;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.util.PrefUtil;
import jp.co.cydalor.polymorphicads.exception.PolymorphicAdsRuntimeException;

/**
 * Fetches the advertising ID, then calls the init API and reports installed apps to the detect API.
 */
public class AdInitializer extends DelayedMessageSender {

    /**
     * Read by the advertising-ID and init tasks in onPreExecute; the detect task never checks it,
     * so cancel() does not stop a detect request.
     */
    private boolean cancelled;
    private static int idfaKeyResId;
    private static int optKeyResId;

    private static int finishDetectMsgResId;
    private static int startInitMsgResId;
    private static int startDetectMsgResId;
    private static int finishInitMsgResId;
    private static int requiredGpsMsgResId;

    private Context context;
    private String adUnitId;

    public AdInitializer(Context context,
                         String adUnitId,
                         MessageCallback messageReceiver) {
        super(messageReceiver);

        this.context = context;
        this.adUnitId = adUnitId;
        cancelled = false;

        // Resource IDs are looked up once and shared by all instances
        if (idfaKeyResId == 0) {
            // getIdentifier returns 0 when no resource of that name exists, so if pref_key_idfa is
            // missing the guard above stays true and every new instance repeats all seven lookups.
            idfaKeyResId = this.context.getResources().getIdentifier("pref_key_idfa", "string", this.context.getPackageName());
            optKeyResId = this.context.getResources().getIdentifier("pref_key_opt_flg", "string", this.context.getPackageName());
            finishDetectMsgResId = this.context.getResources().getIdentifier("finish_detect_process", "string", this.context.getPackageName());
            startInitMsgResId = this.context.getResources().getIdentifier("start_init_process", "string", this.context.getPackageName());
            startDetectMsgResId = this.context.getResources().getIdentifier("start_detect_process", "string", this.context.getPackageName());
            finishInitMsgResId = this.context.getResources().getIdentifier("finish_init_process", "string", this.context.getPackageName());
            requiredGpsMsgResId = this.context.getResources().getIdentifier("required_google_play_service_ad", "string", this.context.getPackageName());
        }
    }

    /**
     * Starts initialization.
     */
    public void start() {
        // Only the first step is started here; the rest of the chain follows from each task's
        // onPostExecute.
        requestAdvertisingId();
    }

    /**
     * Marks this initializer as cancelled; tasks that have not started yet cancel themselves.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Fetches the advertising ID from Google Play Services and stores it.
     */
    private void requestAdvertisingId() {
        // When offline, the failure event is sent and no task is created, so the chain ends before
        // the advertising ID is read.
        if (!DeviceUtil.NetworkUtil.isNetworkConnected(this.context)) {
            AdCallbackDispatcher.dispatchEvent(this.context, AdCallbackDispatcher.EventType.FAILURE_INIT_REQUEST, this.adUnitId);
            return;
        }
        // Unlike the offline case, a missing ad SDK is not reported through a callback; it throws
        // to the caller of start().
        if (!AdEnvironment.isAdSdkPresent()) {
            throw new PolymorphicAdsRuntimeException(this.context.getString(requiredGpsMsgResId));
        }

        // The advertising ID is fetched off the main thread because
        // AdvertisingIdClient.getAdvertisingIdInfo blocks.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Cancelling in onPreExecute makes isCancelled() true before doInBackground runs,
                // and onPostExecute is then skipped, so no init request follows.
                if (cancelled) {
                    this.cancel(true);
                }
            }

            /**
             * @return true if the advertising ID and opt flag were stored
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                if (isCancelled()) {
                    return false;
                }

                try {
                    AdvertisingIdClient.Info adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // requestInit and sendDetectRequest later read this ID back with the same key
                    // instead of getting it passed in.
                    PrefUtil.setString(context, idfaKeyResId, adInfo.getId());
                    // Limit-ad-tracking enabled is stored as OPT_OUT, disabled as OPT_IN.
                    int opt = adInfo.isLimitAdTrackingEnabled() ? OptStatus.OPT_OUT.getValue() : OptStatus.OPT_IN.getValue();
                    PrefUtil.setInt(context, optKeyResId, opt);
                } catch (IOException e) {
                    LogUtil.logError(context, e.getMessage());
                    return false;

                } catch (GooglePlayServicesRepairableException e) {
                    int messageId = context.getResources()
                            .getIdentifier("error_msg_gps_not_repairable", "string", context.getPackageName());
                    LogUtil.logError(context, messageId);
                    return false;

                } catch (GooglePlayServicesNotAvailableException e) {
                    int messageId = context.getResources()
                            .getIdentifier("error_msg_gps_not_available", "string", context.getPackageName());
                    LogUtil.logError(context, messageId);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Any of the three caught exceptions ends here as a single FAILURE_INIT_REQUEST
                // event; the cause is only in the log.
                if (!aBoolean) {
                    AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.FAILURE_INIT_REQUEST, adUnitId);
                    return;
                }
                requestInit();
            }
        };
        // execute() uses AsyncTask's default serial executor, unlike the two later tasks, which
        // use the thread pool.
        task.execute();
    }

    /**
     * Sends the init request.
     */
    private void requestInit() {
        LogUtil.logDebug(context, startInitMsgResId);

        InitRequest.InitRequestBuilder requestDetailBuilder = new InitRequest.InitRequestBuilder();
        // Built on the main thread from the stored ID plus device, display, app and carrier
        // details, before the network check below.
        InitRequest requestDetail = requestDetailBuilder
                .setIdfa(PrefUtil.getString(this.context, idfaKeyResId))
                .setSdkVersion(DeviceUtil.SystemInfo.getSdkVersion())
                .setOsVersion(DeviceUtil.SystemInfo.getOsApiLevel())
                .setUntId(this.adUnitId)
                .setDevice(DeviceUtil.SystemInfo.getDeviceInfo())
                .setDisplay(DeviceUtil.SystemInfo.getScreenSize(context))
                .setApp(DeviceUtil.SystemInfo.getAppInfo(context))
                .setCarrier(DeviceUtil.SystemInfo.getCarrierName(context))
                .build();


        // A second network check, because the connection may have dropped while the advertising ID
        // was being read.
        if (!DeviceUtil.NetworkUtil.isNetworkConnected(this.context)) {
            AdCallbackDispatcher.dispatchEvent(this.context, AdCallbackDispatcher.EventType.FAILURE_INIT_REQUEST, this.adUnitId);
            return;
        }

        AsyncTask<InitRequest, Void, InitResponse> task = new AsyncTask<InitRequest, Void, InitResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (cancelled) {
                    this.cancel(true);
                }
            }

            @Override
            protected InitResponse doInBackground(InitRequest... params) {
                // A null result is treated in onPostExecute the same as a failed request.
                if (isCancelled()) {
                    return null;
                }

                ApiClient.ApiClientBuilder clientBuilder = new ApiClient.ApiClientBuilder(context);
                ApiClient client = clientBuilder
                        .withEndpoint(Endpoint.INIT)
                        .withRequest(params[0])
                        .withParser(new InitProtocol())
                        .build();
                ApiResponse response = null;
                try {
                    // Any exception from the request is logged and leaves response null, so the
                    // task returns null and the failure branch runs.
                    response = client.execute();
                } catch (Exception e) {
                    LogUtil.logError(context, e.getMessage());
                }
                return (InitResponse) response;
            }

            /**
             * @param data init response, or null if the request failed
             */
            @Override
            protected void onPostExecute(InitResponse data) {
                super.onPostExecute(data);
                if (isCancelled()) {
                    return;
                }

                LogUtil.logResponse(context, data);

                // Success needs all three: a response, a NORMAL result code and an active ad unit;
                // otherwise 3001 and a failure event are sent even when the HTTP call worked.
                if (data != null && ResultCode.NORMAL.matchesCode(data.getResultCode()) && data.isAdUnitActive()) {
                    // 3000: init succeeded
                    sendMessage(3000);

                    List<AdSetting> adNetworkInfo = data.getAdNetworks();

                    // 3002: ad networks received
                    if (adNetworkInfo != null && adNetworkInfo.size() > 0) {
                        // Message 3002 is sent only with a non-empty list; a null or empty list
                        // sends nothing beyond 3000.
                        sendMessage(3002, adNetworkInfo);
                    }

                    AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SUCCESS_INIT_REQUEST, adUnitId);

                    LogUtil.logDebug(context, finishInitMsgResId);

                    // Detection runs only after a successful init, because the URL schemes come
                    // from this response.
                    sendDetectRequest(buildInstalledResults(data));
                } else {
                    // 3001: init failed
                    sendMessage(3001);
                    AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.FAILURE_INIT_REQUEST, adUnitId);
                }
            }
        };
        // The thread pool lets this request run alongside other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestDetail);
    }


    /**
     * Checks which URL schemes from the init response are installed on the device.
     *
     * @param data init response
     * @return one result per URL scheme
     */
    private List<AppInfo> buildInstalledResults(InitResponse data) {
        LogUtil.logDebug(context, startDetectMsgResId);

        List<String> urlSchemes = data.getUrlSchemas();

        // The installed-package list is fetched before the empty check, so it is read even when
        // there is nothing to compare.
        List<String> pkList = DeviceUtil.SystemInfo.getInstalledPackages(this.context);
        List<AppInfo> results = new ArrayList<AppInfo>();
        // With no URL schemes an empty list is returned, and sendDetectRequest still sends it.
        if (data.getUrlSchemas() == null || data.getUrlSchemas().size() == 0) {
            return results;
        }

        for (String urlScheme : urlSchemes) {
            AppInfo result = new AppInfo();
            result.setUrlScheme(urlScheme);
            // Each scheme is matched by exact string against the installed package names;
            // duplicate schemes produce duplicate entries. For example, schemes [a, b] with only a
            // installed give [a: INSTALLED, b: NOT_INSTALL].
            result.setInstalled((pkList.contains(urlScheme)) ? InstallStatus.INSTALLED.getValue() : InstallStatus.NOT_INSTALL.getValue());
            results.add(result);
        }
        return results;
    }

    /**
     * Sends the detect request.
     *
     * @param results install results to report
     */
    private void sendDetectRequest(List<AppInfo> results) {
        DetectRequest.DetectRequestBuilder requestDetailBuilder = new DetectRequest.DetectRequestBuilder();
        // Reads the advertising ID stored by the first step; the detect request carries only that
        // ID and the results.
        DetectRequest requestDetail = requestDetailBuilder
                .setIdfa(PrefUtil.getString(this.context, idfaKeyResId))
                .setResults(results)
                .build();

        // When offline the detect step is dropped silently: no event or message is sent, unlike
        // the init failures.
        if (!DeviceUtil.NetworkUtil.isNetworkConnected(this.context)) {
            return;
        }

        AsyncTask<DetectRequest, Void, Void> task = new AsyncTask<DetectRequest, Void, Void>() {

            @Override
            protected Void doInBackground(DetectRequest... params) {

                ApiClient.ApiClientBuilder clientBuilder = new ApiClient.ApiClientBuilder(context);
                ApiClient client = clientBuilder
                        .withEndpoint(Endpoint.DETECT)
                        .withRequest(params[0])
                        .withParser(new DetectProtocol())
                        .build();

                // The request is handed to executeAsync, so onPostExecute runs when that call
                // returns, with no response to check.
                client.executeAsync();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Logged without looking at the detect outcome; no callback or event is sent for
                // this step.
                LogUtil.logDebug(context, finishDetectMsgResId);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestDetail);
    }

}
