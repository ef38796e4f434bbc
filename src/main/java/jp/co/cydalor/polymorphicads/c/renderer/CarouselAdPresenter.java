/*
 * Builds the carousel for a carousel ad unit. updateHeader shows a title header only for a single
 * ad. showCarousel then creates a new pager over the ad list and inserts it as the second child of
 * the carousel_layout container, replacing any pager that an earlier call added there. The pager
 * gets an adapter built from the same unit and list, and every layout id is resolved by name from
 * the unit's context package.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.cydalor.polymorphicads.adapter.AdPagerAdapter;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.CarouselAdUnit;
import jp.co.cydalor.polymorphicads.view.common.AdCarouselPager;

public class CarouselAdPresenter extends DelayedMessageSender {
    public CarouselAdPresenter(MessageCallback messageCallback) {
        super(messageCallback);
    }

    /**
     * カルーセル広告を表示する為にviewの編集を行う
     *
     * @param adUnit   広告view
     * @param ads      広告データを格納した{@code FSAdDto}のリスト
     * @param isSingle 広告が一件の場合はtrue,二件以上はfalse
     */
    public void showCarousel(CarouselAdUnit adUnit, List<FSAdDto> ads, boolean isSingle) {
        // The header is updated before the pager is built; for a single ad it reads ads.get(0), so
        // the list must not be empty in that case.
        updateHeader(adUnit, ads, isSingle);
        Context context = adUnit.getContext();
        int rid_id = context.getResources().getIdentifier("carousel_layout", "id", context.getPackageName());
        AdCarouselPager pager = new AdCarouselPager(context, ads);
        RelativeLayout layout = (RelativeLayout) adUnit.getFsAdViewLayout()
                .findViewById(rid_id);
        // Each call inserts its pager at index 1, so removing that child first keeps only one
        // pager; addView at index 1 also needs at least one child already at index 0.
        if (layout.getChildAt(1) != null) {
            // 既に追加されているpagerを削除する
            layout.removeViewAt(1);
        }
        // The pager's own layout params are cast to RelativeLayout.LayoutParams and used directly,
        // so the pager must already carry params of that type.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pager.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(pager, 1, params);
        AdPagerAdapter adapter = new AdPagerAdapter(adUnit, ads);
        pager.setAdapter(adapter);
    }

    /**
     * 一件の場合はヘッダーを表示して案件の概要を記載し、複数広告の場合はヘッダーを隠す
     *
     * @param adUnit   広告view
     * @param ads      広告データを格納した{@code FSAdDto}のリスト
     * @param isSingle 広告が一件の場合はtrue,二件以上はfalse
     */
    private void updateHeader(CarouselAdUnit adUnit, List<FSAdDto> ads, boolean isSingle) {
        Context context = adUnit.getContext();
        int rid_id_container = context.getResources().getIdentifier("carousel_header_container", "id", context.getPackageName());
        int rid_id_text = context.getResources().getIdentifier("carousel_header_text", "id", context.getPackageName());
        // INVISIBLE, unlike GONE, keeps the header's space in the layout when several ads are
        // shown.
        adUnit.getFsAdViewLayout().findViewById(rid_id_container)
                .setVisibility(isSingle ? View.VISIBLE : View.INVISIBLE);

        if (isSingle) {
            ((TextView) (adUnit.getFsAdViewLayout().findViewById(rid_id_text))).setText(ads.get(0).getTitle());
        }
    }


}
