/*
 * Builds the pages of a carousel ad: one CarouselFragment per FSAdDto, created up front in list
 * order and handed to FragmentStatePagerAdapter, which hosts them under the ad view's child
 * fragment manager. The constructor measures a page width and the pager width once, and every page
 * reports their ratio as its width, so a ratio below 1 lets neighbouring pages show beside the
 * current one.
 */
package jp.co.cydalor.polymorphicads.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.dialog.CarouselFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.CarouselAdUnit;
import jp.co.cydalor.polymorphicads.view.common.AdCarouselPager;

public class AdPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled only by loadFragments; a fragment's index here equals its page position and the index
     * it was created with.
     */
    private List<CarouselFragment> fragments = new ArrayList<CarouselFragment>();
    private int pageWidth;
    private int viewWidth;
    private CarouselAdUnit adView;

    public AdPagerAdapter(CarouselAdUnit carouselAdUnit, List<FSAdDto> fsAdDtos) {
        super(carouselAdUnit.getFsAdView().getChildFragmentManager());

        // Must be assigned before loadFragments runs, because every new fragment is given this
        // unit.
        this.adView = carouselAdUnit;
        initSizes(carouselAdUnit);
        loadFragments(fsAdDtos);
    }


    private void initSizes(CarouselAdUnit view) {
        this.pageWidth = measurePageWidth(view);
        this.viewWidth = measureViewPagerWidth(view);
    }

    private int measureViewPagerWidth(CarouselAdUnit view) {
        Activity activity = view.getActivity();
        // Looked up by resource name; getIdentifier returns 0 when the app package has no such id.
        int carouselViewPagerId = activity.getResources().getIdentifier(
                "carousel_view_pager", "id", activity.getPackageName());
        AdCarouselPager carouselPager = view.getFsAdViewLayout()
                .findViewById(carouselViewPagerId);
        return carouselPager.getResizedWidth();
    }

    private int measurePageWidth(CarouselAdUnit view) {
        Activity activity = view.getActivity();
        int carouselPageWidthDimenId = activity.getResources().getIdentifier(
                "carousel_page_width", "dimen", activity.getPackageName());
        // getDimensionPixelSize turns the dimension into whole pixels for the current screen
        // density.
        return view.getResources().getDimensionPixelSize(carouselPageWidthDimenId);
    }

    private void loadFragments(List<FSAdDto> fsAdDtos) {
        fragments.clear();
        for (int i = 0; i < fsAdDtos.size(); i++) {
            CarouselFragment fragment = CarouselFragment.newInstance(adView, fsAdDtos.get(i), i);
            fragments.add(i, fragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public float getPageWidth(int position) {
        return getPageRatio();
    }

    /**
     * Example: a 300 px page in a 400 px pager gives 0.75, so each page fills three quarters of
     * the pager and part of the next one shows. Both widths are fixed at construction, so a later
     * pager resize does not change the ratio.
     */
    private float getPageRatio() {
        // ページ幅 / ViewPagerの幅
        return (float) pageWidth / (float) viewWidth;
    }
}
