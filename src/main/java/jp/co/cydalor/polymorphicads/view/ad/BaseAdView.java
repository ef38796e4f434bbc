/*
 * Base layout for every ad unit: it builds the ad request from device and preference data, fetches
 * it off the main thread and hands the result to subclass hooks. requestAd either reports a send
 * failure or starts an AsyncTask whose result goes to bindAds and then the listener's onAdLoaded.
 * Later, deliverAds renders or clears and then calls onRequestFinished. The suspended flag,
 * toggled by the hosting fragment, cancels tasks that start while it is set. The stored ads and
 * mediation order decide whether deliverAds renders.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.constant.ResultCode;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.network.ApiClient;
import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.Endpoint;
import jp.co.cydalor.polymorphicads.request.ad.AdCodec;
import jp.co.cydalor.polymorphicads.request.ad.AdRequest;
import jp.co.cydalor.polymorphicads.request.ad.AdResponse;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.util.PrefUtil;

abstract public class BaseAdView extends RelativeLayout implements DelayedMessageSender.MessageCallback {

    /**
     * Static, so the preference key ids are looked up once, by the first instance; zero means not
     * yet resolved.
     */
    private static int idfaPrefKeyResId;
    private static int optFlgPrefKeyResId;

    private AdFragment fragment;

    /**
     * Set by suspendUpdates and cleared by resumeUpdates. It is checked only in onPreExecute, so a
     * fetch that is already running is not stopped.
     */
    private boolean suspended;

    private List<FSAdDto> ads = new ArrayList<>();

    private List<AdSetting> adNetworks = new ArrayList<>();

    /**
     * Replaced by each normal response that carries a non-empty mediation order; a response
     * without one leaves the previous order in place. A non-empty list makes deliverAds render
     * even when no ads are stored.
     */
    private List<AdNetwork> mediationTypes = new ArrayList<>();

    abstract void initViews();
    abstract void bindAds(@Nullable List<FSAdDto> ads);
    abstract void renderAds();
    abstract void clearAds();
    public abstract AdFormat getAdUnitType();
    public abstract String getAdUnitId();
    abstract public boolean forceClose();
    abstract public boolean isReady();
    abstract public boolean isDisplayed();
    public abstract int getViewId();

    public static interface AdViewListener {
        public void onAdLoaded();
        public void onRequestFinished();
    }

    /**
     * initViews runs from this constructor, before any subclass field initializer or constructor
     * body, so it cannot rely on subclass state. getActivity is also called here, so the
     * fragment's view must already carry the activity tag.
     */
    public BaseAdView(Context context, AdFragment fragment) {
        super(context, null);
        this.fragment = fragment;
        this.suspended = false;
        this.setId(getViewId());
        this.initViews();
        if (idfaPrefKeyResId == 0) {
            idfaPrefKeyResId = this.getResources().getIdentifier("pref_key_idfa", "string", getActivity().getPackageName());
            optFlgPrefKeyResId = this.getResources().getIdentifier("pref_key_opt_flg", "string", getActivity().getPackageName());
        }
    }

    /**
     * Must be set before any response finishes or deliverAds runs, since both call it without a
     * null check.
     */
    private AdViewListener listener;

    public void setCallback(AdViewListener callback) {
        this.listener = callback;
    }

    /**
     * The activity comes from the fragment view's tag, which AdFragment sets in onActivityCreated.
     */
    public Activity getActivity() {
        return (Activity) fragment.getView().getTag();
    }

    public void onAdStopped(AdFragment fsAdView){}
    public void onAdDestroyed(AdFragment fsAdView){}
    public void onAdResumed(AdFragment fsAdView){}
    public void onAdPaused(AdFragment fsAdView){}

    public void reload(){}

    public void suspendUpdates() {
        this.suspended = true;
    };
    public void resumeUpdates() {
        this.suspended = false;
    };

    protected void onSingleAdChanged(boolean isSingle){}

    protected void onAdNetworksReceived(List<AdSetting> adNetworks){}

    protected void onMediationReceived(List<AdNetwork> mediationTypes, boolean isSpecifiedMediationOrder){}

    /**
     * Renders when a mediation order is stored, or when ads exist and the network is connected;
     * otherwise it clears. Example: with no mediation order, three stored ads and no connection,
     * clearAds runs. The listener is told in both paths.
     */
    protected void deliverAds() {
        if ((mediationTypes != null && mediationTypes.size() > 0) ||
                (ads != null && ads.size() > 0 && DeviceUtil.NetworkUtil.isNetworkConnected(getContext()))) {
            renderAds();
            listener.onRequestFinished();
        } else {
            clearAds();
            listener.onRequestFinished();
        }
    }

    /**
     * Any SocketException while gathering the values is logged and null is returned, which
     * requestAd reports as a send failure.
     */
    protected AdRequest.Builder getAdRequestBuilder() {
        AdRequest.Builder builder = null;
        try {
            builder = new AdRequest.Builder()
                    .setIdfa(PrefUtil.getString(getContext(), idfaPrefKeyResId))
                    .setAdUnitId(getAdUnitId())
                    .setAdType(getAdUnitType())
                    .setIpAddress(DeviceUtil.SystemInfo.getLocalIpAddress())
                    .setGeo(DeviceUtil.SystemInfo.getGeoLocation(getContext(), false))
                    .setScreenOrientation(DeviceUtil.SystemInfo.getScreenOrientation(getContext()))
                    .setLmt(PrefUtil.getInt(getContext(), optFlgPrefKeyResId))
                    .setConnectionType(DeviceUtil.NetworkUtil.getNetworkType(getContext()))
                    .setSdkVersion(DeviceUtil.SystemInfo.getSdkVersion());
        } catch (SocketException e) {
            LogUtil.logError(getContext(), e.getMessage());
        }
        return builder;
    }

    public Fragment getFsAdView() {
        return fragment;
    }

    public View getFsAdViewLayout() {
        return fragment.getView();
    }

    /**
     * Connectivity is checked before the request. A missing connection and a null request both
     * dispatch the same send-failure event, and no fetch starts.
     */
    public void requestAd() {
        final Context fContext = getContext();

        AdRequest.Builder builder = getAdRequestBuilder();
        AdRequest request = builder != null ? builder.build() : null;

        if (!DeviceUtil.NetworkUtil.isNetworkConnected(fContext)) {
            AdCallbackDispatcher.dispatchEvent(fContext, AdCallbackDispatcher.EventType.FAILURE_SEND_AD_REQUEST, getAdUnitId());
        } else if (request == null) {
            AdCallbackDispatcher.dispatchEvent(fContext, AdCallbackDispatcher.EventType.FAILURE_SEND_AD_REQUEST, getAdUnitId());
        } else {
            new AsyncTask<AdRequest, Void, AdResponse>() {

                @Override
                protected AdResponse doInBackground(AdRequest... params) {
                    return fetchAd(params);
                }

                @Override
                protected void onPostExecute(AdResponse response) {
                    handleResponse(response);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // A task cancelled here delivers no result, so a suspended view dispatches no
                    // event and never calls onAdLoaded.
                    if (suspended) {
                        cancel(true);
                    }
                }

                protected AdResponse fetchAd(AdRequest... fsAdRequest) {
                    if (isCancelled()) {
                        return null;
                    } else {
                        ApiClient client = new ApiClient.ApiClientBuilder(fContext).
                                withEndpoint(Endpoint.AD).
                                withRequest(fsAdRequest[0]).
                                withParser(new AdCodec()).build();

                        // Any failure from the client is logged and yields null, which
                        // handleResponse treats as a failed response.
                        ApiResponse response = null;
                        try {
                            response = client.execute();
                        } catch (Exception e) {
                            LogUtil.logError(fContext, e.getMessage());
                        }
                        return (AdResponse) response;
                    }
                }

                protected void handleResponse(AdResponse data) {
                    super.onPostExecute(data);
                    // Every non-cancelled outcome (success, no fill or failure) ends in
                    // onAdLoaded. The fragment then stops re-requesting and lets delivery run,
                    // even when nothing was bound.
                    if (!isCancelled()) {
                        LogUtil.logResponse(fContext, data);
                        if (data != null && ResultCode.NORMAL.matchesCode(data.getResultCode())) {
                            List<AdNetwork> mediationTypes = data.getMediationOrder();
                            // onMediationReceived sees the new order before it replaces the stored
                            // one.
                            if (mediationTypes != null && mediationTypes.size() > 0) {
                                onMediationReceived(mediationTypes, data.isExclusive());
                                BaseAdView.this.mediationTypes.clear();
                                BaseAdView.this.mediationTypes.addAll(mediationTypes);
                            }
                            // A force-movie unit with an empty ad list skips the no-fill event and
                            // goes through the success path with that empty list.
                            if (data.getAds().size() < 1 && getAdUnitType() != AdFormat.FORCE_MOVIE) {
                                // No Fill
                                AdCallbackDispatcher.dispatchEvent(fContext, AdCallbackDispatcher.EventType.RECEIVE_NO_ADS, getAdUnitId());
                                bindAds(null);
                                listener.onAdLoaded();
                            } else {
                                ads = data.getAds();
                                bindAds(ads);
                                listener.onAdLoaded();
                                onSingleAdChanged(data.isSinglePublisher());

                                // Slide-in units get no success event here.
                                if (getAdUnitType() != AdFormat.SLIDE_IN) {
                                    AdCallbackDispatcher.dispatchEvent(fContext, AdCallbackDispatcher.EventType.SUCCESS_RESPONSE_AD_REQUEST, getAdUnitId());
                                }
                            }

                        } else {
                            AdCallbackDispatcher.dispatchEvent(fContext, AdCallbackDispatcher.EventType.FAILURE_RESPONSE_AD_REQUEST, getAdUnitId());
                            bindAds(null);
                            listener.onAdLoaded();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, null, null);
        }
    }
}
