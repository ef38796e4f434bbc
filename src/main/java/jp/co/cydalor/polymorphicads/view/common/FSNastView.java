/*
 * Fills a native-ad card from an AdXmlResponse: setNastData sets the two texts, draws the star
 * rating and starts the first image download. The view is its own download callback, and the
 * iconShown flag turns the two results into a chain: the first success goes to the icon and starts
 * the banner download, and the second goes to the banner. Views are found by resource name at
 * construction, the buttons report to a NastCallback, and onMeasure keeps the layout's texture
 * view at 16:9 inside the given size.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.media.ButtonHelper;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.network.AdXmlResponse;

public class FSNastView extends RelativeLayout implements VideoDownloadTask.DownloadCallback {

    /**
     * Set in the constructor before initViews runs, because initViews reads it for almost every
     * resource lookup.
     */
    private Context appContext;
    private AdXmlResponse nastData;
    private NastCallback callback;
    /**
     * Chooses where the next download result goes: false sends it to the icon and true to the
     * banner; setNastData resets it for each new ad.
     */
    private boolean iconShown;

    private TextView titleText, buttonText;
    private ImageView iconView, bannerView;
    private ImageView starView1, starView2, starView3, starView4, starView5;

    public FSNastView(Context context) {
        this(context, null);
    }

    public FSNastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        initViews(context);
    }

    /**
     * The ad's fields are read one after another (firstText, thirdText, secondImage, fourthText),
     * and fourthText must parse as a float, or Float.parseFloat throws NumberFormatException after
     * the download has already started but before any star is drawn.
     */
    public void setNastData(@NonNull AdXmlResponse data) {
        if (data != null) {
            nastData = data;
            titleText.setText(nastData.firstText.text);
            buttonText.setText(nastData.thirdText.text);
            iconShown = false;

            // The icon comes from secondImage; the banner from firstImage is requested only in
            // onSuccess, after this first result has arrived.
            VideoDownloadTask manager = new VideoDownloadTask(appContext, this);
            manager.execute(new String[]{nastData.secondImage.url});
            // Example: a rating of 3.5 gives rate_top 3 and rate_after 0.5, so stars one to three
            // pass through cropToScale at 1.0 and the fourth is cut to half its height, say 40 px
            // down to 20 px.
            float rating = Float.parseFloat(nastData.fourthText.text);
            int rate_top = (int)rating;
            float rate_after = rating - rate_top;

            ImageView[] array = {starView1, starView2, starView3, this.starView4, starView5};
            // Each star first gets back the whole star it was inflated with (kept in its tag), so a
            // second ad's rating is not cut from the first ad's crops.
            for (ImageView star : array) {
                if (star.getTag() == null) star.setTag(star.getDrawable());
                star.setImageDrawable((Drawable) star.getTag());
            }
            // A scale of 1.0 keeps the full height, so these stars keep their whole image.
            for (int i = 0; i < rate_top; i++) {
                ImageView imageView = array[i];
                cropToScale(imageView, 1.0f);
            }

            // When rate_top is 5, or the rating is a whole number, there is no partial star, and
            // this guard keeps the index inside the five-element array.
            if (rate_top < 5 && rate_after > 0) {
                ImageView imageView = array[rate_top];
                cropToScale(imageView, rate_after);
            }
        }
    }

    public void setCallback(NastCallback callback) {
        this.callback = callback;
    }

    /**
     * Called once for each finished download, so an ad produces two calls here: first the icon and
     * then the banner.
     */
    @Override
    public void onSuccess(FileInputStream input) {
        // The order matters: the icon must be shown and iconShown set before the second download
        // starts, or the banner result would land in the icon.
        if (!iconShown) {
            showIcon(input);
            iconShown = true;
            // After the icon, download the banner image
            VideoDownloadTask manager = new VideoDownloadTask(appContext, this);
            manager.execute(new String[]{nastData.firstImage.url});
        } else {
            showBanner(input);
        }
    }

    public void showIcon(FileInputStream stream) {
        // BitmapFactory.decodeStream returns null when the stream can't be decoded; the image view
        // is then cleared but still made visible.
        Bitmap coverBitmap = BitmapFactory.decodeStream(stream);
        iconView.setImageBitmap(coverBitmap);
        iconView.setVisibility(VISIBLE);
    }

    public void showBanner(FileInputStream stream) {
        Bitmap coverBitmap = BitmapFactory.decodeStream(stream);
        bannerView.setImageBitmap(coverBitmap);
        bannerView.setVisibility(VISIBLE);
    }

    // here comes cropper method. use for print star percentage.
    public void cropToScale(ImageView imageView, float scale) {

        // The star's drawable must be a BitmapDrawable. The crop works on whatever bitmap is
        // currently shown, so calling it twice on one star shrinks it again; setNastData restores
        // the whole stars before it crops.
        Bitmap bmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

        // Keeps the top part of the star: the width stays and the height becomes height × scale,
        // truncated to an int. Example: a 48×48 star at scale 0.5 becomes 48×24, cut from (0,0).
        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();

        int nWidth = imageWidth;
        int nHeight = (int)(imageHeight * scale);

        int startX = 0, startY = 0;

        bmp = Bitmap.createBitmap(bmp, startX, startY, nWidth, nHeight, null, true);

        // The new drawable is a BitmapDrawable of the crop, and it is what the next cropToScale
        // call on this star will read.
        imageView.setImageBitmap(bmp);

    }

    private void initViews(Context context) {

        // Every id here is looked up by name in the app's package with getIdentifier, which
        // returns 0 when no resource of that name and type exists.
        int layout_id = getResources().getIdentifier("fsad_nast_layout", "layout", context.getPackageName());

        // Inflating with this view as root attaches the layout's views to it and returns this
        // view, so the lookups below search the inflated children.
        View layout = LayoutInflater.from(context).inflate(layout_id, this);
        int rid_id_close = getResources().getIdentifier("nast_view_close_button", "id", this.appContext.getPackageName());
        int rid_id_adbutton = getResources().getIdentifier("nast_view_ad_button", "id", this.appContext.getPackageName());
        int rid_id_repeat = getResources().getIdentifier("nast_view_finish_repeat", "id", this.appContext.getPackageName());

        ImageButton close = (ImageButton) layout.findViewById(rid_id_close);
        ImageButton adbutton = (ImageButton) layout.findViewById(rid_id_adbutton);
        ImageButton repeat = (ImageButton) layout.findViewById(rid_id_repeat);

        close.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onClose();
                        }
                    }
                });

        // The ad button and the banner both report the same action url, and neither reports
        // anything while no ad data has been set.
        adbutton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nastData != null && callback != null) {
                            callback.onAdClick(nastData.action.url);
                        }
                    }
                });

        // Close and repeat need only a callback, not ad data.
        repeat.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onRepeat();
                        }
                    }
                });

        int rid_id_text_title = getResources().getIdentifier("nast_view_title", "id", this.appContext.getPackageName());
        int rid_id_text_button = getResources().getIdentifier("nast_view_ad_button_text", "id", this.appContext.getPackageName());

        titleText = (TextView) layout.findViewById(rid_id_text_title);
        buttonText = (TextView) layout.findViewById(rid_id_text_button);

        int rid_id_image_icon = getResources().getIdentifier("nast_view_ad_icon", "id", this.appContext.getPackageName());
        int rid_id_image_banner = getResources().getIdentifier("nast_view_ad_banner", "id", this.appContext.getPackageName());

        iconView = (ImageView) layout.findViewById(rid_id_image_icon);
        bannerView = (ImageView) layout.findViewById(rid_id_image_banner);
        bannerView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nastData != null && callback != null) {
                            callback.onAdClick(nastData.action.url);
                        }
                    }
                });

        int rid_id_image_rate_01 = getResources().getIdentifier("nast_view_ad_rate_01", "id", this.appContext.getPackageName());
        int rid_id_image_rate_02 = getResources().getIdentifier("nast_view_ad_rate_02", "id", this.appContext.getPackageName());
        int rid_id_image_rate_03 = getResources().getIdentifier("nast_view_ad_rate_03", "id", this.appContext.getPackageName());
        int rid_id_image_rate_04 = getResources().getIdentifier("nast_view_ad_rate_04", "id", this.appContext.getPackageName());
        int rid_id_image_rate_05 = getResources().getIdentifier("nast_view_ad_rate_05", "id", this.appContext.getPackageName());

        starView1 = (ImageView) layout.findViewById(rid_id_image_rate_01);
        starView2 = (ImageView) layout.findViewById(rid_id_image_rate_02);
        starView3 = (ImageView) layout.findViewById(rid_id_image_rate_03);
        starView4 = (ImageView) layout.findViewById(rid_id_image_rate_04);
        starView5 = (ImageView) layout.findViewById(rid_id_image_rate_05);

        ButtonHelper.applyTouchColorFilter(getContext(), close);
        ButtonHelper.applyTouchColorFilter(getContext(), adbutton);
        int rid_id_texture = getResources().getIdentifier("nast_texture_view", "id", this.appContext.getPackageName());
        TextureView playView = (TextureView) layout.findViewById(rid_id_texture);
        // INVISIBLE keeps the texture view's space, and onMeasure still sizes it, so it shapes the
        // layout without being shown.
        playView.setVisibility(INVISIBLE);
    }

    /**
     * Fits the largest 16:9 box inside the given size and writes it into the texture view's layout
     * params before super.onMeasure, so the children are measured with the new size. Example:
     * 1920×800 has a ratio of 2.4, above 16/9, so the box is 1422×800; 1080×1920 gives 1080×607.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height would make the ratio infinite, so such passes measure normally and leave
        // the texture view's params unchanged.
        if (viewHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float viewRatio = (float) viewWidth / viewHeight;
        boolean useFullHeight = viewRatio > ((float) 16 / 9);

        int rid_id_texture = getResources().getIdentifier("nast_texture_view", "id", this.appContext.getPackageName());
        View textureView = findViewById(rid_id_texture);
        ViewGroup.LayoutParams param = textureView.getLayoutParams();
        param.height = useFullHeight ? viewHeight : (int) ((float) viewWidth * 9 / 16);
        param.width = useFullHeight ? (int) ((float) viewHeight * 16 / 9) : viewWidth;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A failed download is not reported; if the icon download fails, the banner is never
     * requested, since only onSuccess requests it.
     */
    @Override
    public void onFailure() {}

    /**
     * Implemented by the owner of the card; onAdClick receives nastData.action.url from either the
     * ad button or the banner.
     */
    public interface NastCallback {
        void onClose();
        void onAdClick(String link);
        void onRepeat();
    }
}
