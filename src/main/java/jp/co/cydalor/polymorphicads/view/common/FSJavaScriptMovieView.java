/*
 * Shows an HTML and JavaScript movie creative in a WebView, keeps the view at the largest 16:9
 * size that fits the measure spec, and reports results through MovieViewCallback. loadMovieData
 * fills in the view width in dp, rewrites apvdr references to https, wraps the markup in html and
 * body tags and loads it. The WebViewClient sends every navigation, and for APP_VADOR every
 * resource load, through handleUrl. handleUrl reports no inventory or hands a URL to onOpenUri.
 * pageLoaded is cleared by loadMovieData and set by onPageFinished. The callback must be set
 * before loading, because handleUrl returns false and does nothing without one.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.media.UrlCompat;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

public class FSJavaScriptMovieView extends WebView {

    private Context context;

    private MovieViewCallback callback;

    private AdNetwork mediationType;

    /**
     * Gates click handling in handleUrl: until the page finishes, network URLs load inside the
     * WebView instead of going to onOpenUri.
     */
    private boolean pageLoaded;

    public FSJavaScriptMovieView(Context context) {
        this(context, null);
    }

    public FSJavaScriptMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupWebView();
    }

    public void setCallback(MovieViewCallback callback) {
        this.callback = callback;
    }

    public void loadMovieData(String data) {
        // A new page starts unloaded, so its redirects load in place until it finishes.
        pageLoaded = false;
        // WebViewの横幅サイズをdpに変換
        int width = DeviceUtil.DisplayUtil.pxToDp(getContext(), getWidth());

        LogUtil.logDebug(context, "loadDataWithReplaceWidth data : " + data);

        // 動画の幅サイズを親のサイズに合わせて更新
        String replacedData = fixApvdrUrl(data.replace("${width}", String.valueOf(width)));

        // ここでhtmlタグを追加する
        String html = wrapHtml(replacedData);

        this.loadData(
                UrlCompat.adjustUrlScheme(html),
                WebConstant.MIME_TYPE.getValue(),
                WebConstant.CHARACTER_SET.getValue());
    }

    public void setMediationType(AdNetwork type) {
        this.mediationType = type;
    }

    private void setupWebView() {
        pageLoaded = false;
        getSettings().setJavaScriptEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setPadding(0, 0, 0, 0);
        destroyDrawingCache();
        setDrawingCacheEnabled(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // WebViewClientの設定
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /* 遷移先を自分で制御したい場合、ここでtrueを返す */
                return handleUrl(url);
            }

            @Override
            public void onLoadResource(WebView view, final String url) {
                // WebViewがリソースを読み込む際に呼び出される
                if (mediationType == AdNetwork.APP_VADOR) {
                    // onLoadResource cannot cancel a load, so the return value is ignored and only
                    // the callbacks handleUrl fires take effect.
                    handleUrl(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also reports subresource failures; only a failed page counts as no
                // inventory.
                super.onReceivedError(view, request, error);
                if (callback != null && request.isForMainFrame()) {
                    callback.onNoInventory();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // From here on, handleUrl treats matching URLs as clicks and passes them to
                // onOpenUri.
                pageLoaded = true;
            }
        });
    }

    private String wrapHtml(String html) {
        String prefix = "<html><body topmargin='0' bottommargin='0' leftmargin='0' rightmargin='0'>";
        String suffix = "</body></html>";
        return prefix + html + suffix;
    }

    private String fixApvdrUrl(String html) {
        Pattern pattern = Pattern.compile("(http|https)://apvdr.com");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            // Absolute references stay as they are; protocol-relative ones beside them get https.
            return html.replaceAll("(?<!:)//apvdr.com", "https://apvdr.com");
        } else {
            return  html.replace("//apvdr.com", "https://apvdr.com");
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself. A "noinventory" match is acted
     * on whatever pageLoaded is, and it is checked before the network-specific rules.
     */
    private boolean handleUrl(final String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        LogUtil.logDebug(context, "checkCallbackUrl  url : " + url);

        final String noInventoryUrl = "noinventory";
        if (url.indexOf(noInventoryUrl) != -1) {
            callback.onNoInventory();
            return true;
        }

        if (mediationType == AdNetwork.APP_CM) {
            // For APP_CM, once the page is loaded, any URL outside api.app-cm.co.jp is treated as
            // a click-through, while that host's own requests keep loading in place.
            if (pageLoaded && url.indexOf("api.app-cm.co.jp") == -1) {
                Uri uriData = Uri.parse(url);
                callback.onOpenUri(uriData);
                return true;
            }
        } else if (mediationType == AdNetwork.APP_VADOR) {
            // For APP_VADOR, only URLs carrying "rd=true" after the page has loaded are opened as
            // click-throughs.
            if (pageLoaded && url.indexOf("rd=true") != -1) {
                Uri uriData = Uri.parse(url);
                callback.onOpenUri(uriData);
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits a 16:9 box in the given size and writes it into this view's own layout params
        // before measuring normally. For 1080x1920, the ratio 0.5625 is not above 16/9, so the box
        // is 1080x607. For 2400x1080, the ratio 2.22 is above it, so the box is 1920x1080.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A zero height would make the ratio meaningless, so default measuring is used.
        if (maxHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float screenRatio = (float) maxWidth / maxHeight;
        float movieRatio = 16.0F / 9.0F;

        boolean isLong = screenRatio > movieRatio;
        int actualHeight = isLong ? maxHeight : (int) (maxWidth * 9.0F / 16.0F);
        int actualWidth = isLong ? (int) (maxHeight * 16.0F / 9.0F) : maxWidth;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = actualHeight;
        layoutParams.width = actualWidth;
        setLayoutParams(layoutParams);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * onOpenUri receives click-through URLs. onNoInventory signals a "noinventory" URL or a
     * main-frame load error.
     */
    public interface MovieViewCallback {

        void onOpenUri(Uri uri);

        void onNoInventory();
    }
}
