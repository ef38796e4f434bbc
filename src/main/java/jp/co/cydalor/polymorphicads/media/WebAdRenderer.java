package jp.co.cydalor.polymorphicads.media;

import android.app.DialogFragment;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.callback.GestureListener;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;

/**
 * 汎用的なWebView利用による広告レンダリングサービスです。</br>
 */

public class WebAdRenderer {

    /**
     * WebViewにアドを流し込み表示します。(WebViewのIDを指定).
     * @param layoutView 広告表示対象レイアウトView
     * @param adData 広告データ
     */
    public void renderAd(BaseAdView layoutView, int id, @NonNull FSAdDto adData) {

        // Loading starts inside findWebView. The client that handles page finish and errors is
        // attached right after, in bindAd.
        WebView webView = findWebView(layoutView.getFsAdViewLayout(), id, adData);

        bindAd(webView, layoutView, adData);
    }


    /**
     * Fragment上に広告をビューを表示します。.
     */
    public void renderAdInFragment(Fragment targetFragment, BaseAdView layoutView, int webViewId, @NonNull FSAdDto adData) {

        // getView() is null before the fragment's view exists. In that case every later step
        // returns early on the null WebView.
        WebView webView = findWebView(targetFragment.getView(), webViewId, adData);

        attachAd(targetFragment, webView, layoutView, adData);
    }

    /**
     * コンテナView内のWebViewを検索します
     * @param containerView  コンテナView
     * @param webViewId WebViewのID
     * @param adData 広告データ
     * @return 見つかったWebView
     */
    protected WebView findWebView(View containerView, int webViewId, FSAdDto adData) {
        // Returns null if the container or the WebView is absent. With null adData the WebView is
        // returned neither configured nor loaded.
        if(containerView == null) return null;

        WebView ret = (WebView)containerView.findViewById(webViewId);
        if(ret == null) return null;

        if(adData == null) return ret;

        configureWebView(ret);
        return loadAdData(ret, adData);
    }

    /**
     * 広告をバインドします。(親オーバーライド).<br/>
     * オーバーライド可能メソッド名 : <br/>
     *      {@link #attachAd(Fragment, WebView, BaseAdView, FSAdDto)}
     * @param webView 広告表示対象
     * @param layoutView 広告表示対象
     * @param adData 広告データ
     */
    protected void bindAd(WebView webView, BaseAdView layoutView, FSAdDto adData) {
        // No fragment is passed, so onAdClicked has no dialog to dismiss.
        attachAd(null, webView, layoutView, adData);
    }

    /**
     * 広告をバインドします。(親オーバーライド).<br/>
     * オーバーライド可能メソッド名 : <br/>
     *      - setAdWebViewClient {@link #setAdWebViewClient(WebView, BaseAdView, FSAdDto)} <br/>
     *      - attachTouchHandler {@link #attachTouchHandler(WebView, BaseAdView, Fragment, FSAdDto)} <br/>
     * @param targetFragment 広告表示対象フラグメント
     * @param webView 広告表示対象
     * @param layoutView 広告表示対象
     * @param adData 広告データ
     */
    protected void attachAd(Fragment targetFragment, WebView webView, BaseAdView layoutView, FSAdDto adData) {

        // Both steps return early on a null WebView.
        setAdWebViewClient(webView, layoutView, adData);

        attachTouchHandler(webView, layoutView, targetFragment, adData);
    }

    /**
     * WebViewの各種プロパティを設定します。<br/>
     * @param webView 広告表示対象 WebView
     */
    protected void configureWebView(WebView webView) {

        if(webView == null) return;

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setPadding(0, 0, 0, 0);

        //キャッシュを破棄
        webView.destroyDrawingCache();
        webView.setDrawingCacheEnabled(false);
        //ソフトレンダリング
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 広告データをWebViewへロードします。<br/>
     * @param adData 広告データオブジェクト
     * @return 処理に使用したWebView（webViewがnullのときはnull）
     */
    protected WebView loadAdData(WebView webView, FSAdDto adData) {
        if(webView == null) return null;
        if(adData == null) return webView;

        // The ad markup is passed as content, not as a URL, with MIME type and charset taken from
        // WebConstant.
        String replacedContentData = UrlCompat.adjustUrlScheme(adData.getContentData());
        webView.loadData(replacedContentData, WebConstant.MIME_TYPE.getValue(), WebConstant.CHARACTER_SET.getValue());

        return webView;
    }

    /**
     * 内部Webviewクライアントを作成・設定します。<br/>
     * オーバーライド可能メソッド名 : <br/>
     *      - onReceivedError {@link #onLoadFailed(WebView, BaseAdView)}<br/>
     *      - onPageFinished {@link #showAd(WebView, BaseAdView, FSAdDto)}<br/>
     * @param webView 広告表示対象 WebView
     * @param layoutView 広告表示対象Viewレイアウト
     * @param adData 広告データ
     */
    protected void setAdWebViewClient(WebView webView, final BaseAdView layoutView, final FSAdDto adData) {
        if(webView == null) return;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload exists from API 23 and reports errors for every resource, not only
                // the main page. Only the main page's failure calls onLoadFailed.
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                    onLoadFailed(view, layoutView);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The ad counts as shown here: it is made visible, the info icon is updated, and
                // the show event and impression are sent.
                showAd(view, layoutView, adData);
            }
        });
    }

    /**
     * WebViewへタッチアクションを設定します。<br/>
     * <br/>
     * オーバーライド可能メソッド名 : <br/>
     *      - onTap {@link GestureListener.GestureCallback#onTap()}<br/>
     *      - onAdClicked {@link #onAdClicked(BaseAdView, Fragment, FSAdDto)}<br/>
     * @param webView 広告表示対象
     * @param layoutView 広告表示対象Viewレイアウト
     * @param targetFragment フラグメント
     */
    protected void attachTouchHandler(WebView webView, final BaseAdView layoutView, final Fragment targetFragment, final FSAdDto adData) {
        if(webView == null) return;

        final GestureDetectorCompat detector = new GestureDetectorCompat(layoutView.getActivity(), new GestureListener(new GestureListener.GestureCallback() {
            @Override
            public boolean onTap() {

                // A null ad or an empty click URL raises FAILURE_CLICK_AD instead of onAdClicked.
                if(adData == null || TextUtils.isEmpty(adData.getClickUrl())) {
                    //うつ先がない場合エラーを発火させる
                    AdCallbackDispatcher.dispatchEvent(layoutView.getContext(), AdCallbackDispatcher.EventType.FAILURE_CLICK_AD, layoutView.getAdUnitId());
                    return false;
                }

                onAdClicked(layoutView, targetFragment, adData);
                return false;
            }

            @Override
            public boolean onScroll(int orientation, float distance) {
                return true;
            }

            @Override
            public boolean onFling(int orientation, float velocity) {
                return true;
            }
        }));

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to the WebView itself, so the detector only
                // observes touches.
                detector.onTouchEvent(event);
                return false;
            }
        });
    }


    /**
     * 広告がクリックされた際の処理をします。<br/>
     * @param layoutView 広告表示対象Viewレイアウト
     * @param targetFragment フラグメント
     * @param adData 広告データ
     */
    protected void onAdClicked(final BaseAdView layoutView, Fragment targetFragment, FSAdDto adData) {
        // An ad shown in a dialog is dismissed before the click URL is opened.
        if(targetFragment != null && targetFragment instanceof DialogFragment) {
            ((DialogFragment) targetFragment).dismiss();
        }

        //対象のURLへジャンプ
        UrlOpener.open(layoutView.getContext(), adData.getClickUrl());

        //クリックコンテンツイベントを発火
        AdCallbackDispatcher.dispatchEvent(layoutView.getContext(), AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD, layoutView.getAdUnitId());
        // The click is reported after the success event has been dispatched.
        AdRequests.sendClick(layoutView.getContext(), adData);
    }


    /**
     * 広告をバインドします。<br/>
     * @param webView 広告表示対象 WebView
     * @param layoutView 広告表示対象View
     */
    protected void showAd(WebView webView, BaseAdView layoutView, FSAdDto adData) {
        // A null WebView means no show event and no impression.
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            InfoIconHelper.updateInfoIcon(layoutView.getFsAdViewLayout(), adData);
            AdCallbackDispatcher.dispatchEvent(webView.getContext(), AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, layoutView.getAdUnitId());
            AdRequests.sendImpression(layoutView.getContext(), layoutView.getAdUnitId(), adData);
        }
    }

    /**
     * 広告のロードに失敗したときに呼び出されます。<br/>
     * @param webView 広告表示対象
     * @param layoutView 広告表示対象View
     */
    protected void onLoadFailed(WebView webView, BaseAdView layoutView) {
        // Without a layout view no failure event is sent. The activity, not the view context, is
        // passed here.
        if (layoutView != null) {
            AdCallbackDispatcher.dispatchEvent(layoutView.getActivity(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, layoutView.getAdUnitId());
        }
    }
}
