/*
 * A ViewPager for carousel ads whose width is fixed in the constructor, so AdPagerAdapter can read
 * it through getResizedWidth before any layout pass has measured the view.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import java.util.List;

import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;

/**
 * カルーセル広告のページを並べるViewPager。<br/>
 * 幅はレイアウト前に決まるので、AdPagerAdapterがページ幅の比率に使える。
 */
public class AdCarouselPager extends ViewPager {

    private final int resizedWidth;

    /**
     * 広告が一件ならページ幅、二件以上なら画面幅で作る。
     * @param context Context
     * @param ads 表示する広告
     */
    public AdCarouselPager(Context context, List<FSAdDto> ads) {
        super(context);
        setId(getResources().getIdentifier("carousel_view_pager", "id", context.getPackageName()));
        int pageWidth = getResources().getDimensionPixelSize(
                getResources().getIdentifier("carousel_page_width", "dimen", context.getPackageName()));
        // One ad, or an empty list, takes the carousel_page_width dimension in pixels. Two or more
        // ads take the display width: on a 1080-pixel display, three ads give a 1080-pixel pager.
        resizedWidth = ads.size() > 1 ? getResources().getDisplayMetrics().widthPixels : pageWidth;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resizedWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The pager sits under the view with id carousel_header_container, and this rule applies
        // only inside a RelativeLayout.
        params.addRule(RelativeLayout.BELOW, getResources().getIdentifier("carousel_header_container", "id", context.getPackageName()));
        setLayoutParams(params);
    }

    public int getResizedWidth() {
        return resizedWidth;
    }
}
