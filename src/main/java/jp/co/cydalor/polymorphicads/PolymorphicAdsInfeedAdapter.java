/*
 * Provides an abstract ListView adapter that mixes the subclass's data rows with ad rows at the
 * list positions returned by getInfeedPosition. getCount adds the ad positions to the item count.
 * getDataPosition maps a list position back to a data index by subtracting the ad positions up to
 * and including it. For an ad row, getView builds an AdFragment from the shared builder and the
 * per-position hooks, then attaches it through a PolymorphicAdsContainer, starts it and may
 * register callbacks. The adapter also acts as the list's scroll listener. onScroll removes the
 * fragments of rows that have left the visible range, using the adViews map that getView fills.
 */
package jp.co.cydalor.polymorphicads;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.AdLayout;
import jp.co.cydalor.polymorphicads.constant.ImageAlign;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.AdFragment;

/**
 * infeed型ネイティブ広告アダプタです。ListViewに対応したインフィード用のアダプタはこのクラスを継承していただきます。
 * @param <T> listのデータ型
 */
public abstract class PolymorphicAdsInfeedAdapter<T> extends BaseAdapter
        implements AbsListView.OnScrollListener {

    /**
     * These static ids are resolved by the first constructor and shared by every instance.
     */
    private static int itemLayoutId;
    private static int holderViewId;

    private FragmentManager fragmentManager;

    private List<T> items = new ArrayList<>();
    /**
     * Maps a list position to the fragment last built for it. getView adds entries and onScroll
     * removes those that scroll out of view.
     */
    private Map<Integer, AdFragment> adViews = new HashMap<>();

    private Activity activity;
    private LayoutInflater inflater;
    private AdFragment.Builder adViewBuilder;
    private String adUnitId;

    public PolymorphicAdsInfeedAdapter(Activity activity, final String adUnitId,
                                       ListView listView, List<T> list) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.adViewBuilder = new AdFragment.Builder(adUnitId, AdFormat.INFEED);
        this.adUnitId = adUnitId;
        // Copies the references into a new list, so later changes to the caller's list are not
        // seen by this adapter.
        items.addAll(list);

        // Zero means not yet resolved. getIdentifier also returns 0 for a missing resource, so in
        // that case the lookup runs again on the next construction.
        if (itemLayoutId == 0) {
            itemLayoutId = activity.getResources().getIdentifier("fsad_infeed_item_layout", "layout", activity.getPackageName());
            holderViewId = activity.getResources().getIdentifier("infeed_layout", "id", activity.getPackageName());
        }

        // A ListView holds one scroll listener, so this replaces any listener set before.
        listView.setOnScrollListener(this);
    }

    /**
     * listView内インフィード枠の広告表示やoverrideする場合は、このGetViewの中で処理します。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Data rows go to the subclass with their data index, not their list position.
        if (!isInfeedPosition(position)) {

            //データ枠の通常処理を行う
            return getOriginalView(getDataPosition(position), convertView, parent);
        }

        //広告枠
        ViewHolder holder;

        // A recycled view from a data row carries no ViewHolder tag, so a fresh ad row layout is
        // inflated.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            //新規作成
            convertView = inflater.inflate(itemLayoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            //再利用
            holder = (ViewHolder)convertView.getTag();
        }

        PolymorphicAdsContainer container;

        // Creates the container once per row view and reuses it when the row is recycled. The
        // generated id gives the fragment transaction a unique parent id.
        if (holder.frame.getChildCount() == 0) {
            container = new PolymorphicAdsContainer(activity);
            container.setId(DeviceUtil.DeviceInfoHelper.generateViewId());
            holder.frame.addView(container);

        } else {
            container = (PolymorphicAdsContainer) holder.frame.getChildAt(0);
        }

        applyRowHeight(holder.frame, getInfeedRowDpHeight(position));

        // Converts the customizer enums to the builder's types by numeric id.
        AdLayout adLayout = AdLayout.fromId(getInfeedViewType(position).getId());
        ImageAlign imageAlign = ImageAlign.fromId(getInfeedImagePositionType(position).getId());

        // The same builder serves every row, so each build uses the values set just before it.
        AdFragment fsAdView = adViewBuilder
                .setViewType(adLayout)
                .setPositionType(imageAlign)
                .setImageHeight(getInfeedImageDpHeight(position))
                .setRowHeight(getInfeedRowDpHeight(position))
                .build();
        fsAdView.setAdUnitType(PolymorphicAds.AdType.INFEED);
        // INFEED counts as an inline format in the container, so a fragment already tagged for
        // this position is replaced.
        container.addAdView(fsAdView, position);

        fsAdView.startController();
        fsAdView.resumeController();

        // Callbacks are registered only when the activity implements Callbackable and
        // getCallbackTypes returns a set, and that set is read three times here.
        if (activity instanceof PolymorphicAdsCallback.Callbackable && getCallbackTypes() != null) {
            PolymorphicAdsCallback.CallbackType[] callbackTypes = new PolymorphicAdsCallback.CallbackType[getCallbackTypes().size()];
            getCallbackTypes().toArray(callbackTypes);
            fsAdView.registerCallback(adUnitId, PolymorphicAds.AdType.INFEED, (PolymorphicAdsCallback.Callbackable) activity, callbackTypes);
        }

        // Overwrites any earlier fragment stored for this position.
        adViews.put(position, fsAdView);

        return convertView;
    }

    @Override
    public int getCount() {
        // For example, 10 items with ad positions {2, 5} give a count of 12. getInfeedPosition
        // must not return null here.
        return items.size() + getInfeedPosition().size();
    }

    @Override
    public T getItem(int position) {
        return items.get(getDataPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return getDataPosition(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Collects every position outside the visible window. For example, firstVisibleItem 3,
        // visibleItemCount 4 and totalItemCount 10 give {0, 1, 2, 7, 8, 9}.
        Set<Integer> filter = new HashSet<>();

        for (int i = 0; i < totalItemCount; i++) {
            if (i < firstVisibleItem || i >= firstVisibleItem + visibleItemCount) {
                filter.add(i);
            }
        }

        // The fragment manager is fetched once, on the first scroll event.
        if (fragmentManager == null) {
            fragmentManager = activity.getFragmentManager();
        }

        for (Map.Entry<Integer, AdFragment> item : adViews.entrySet()) {
            if (filter.contains(item.getKey())) {
                AdFragment fsAdView = item.getValue();

                if (fsAdView == null) {
                    adViews.remove(item.getKey());
                    continue;
                }

                try {
                    // If the removal fails, the error is logged and a FAILURE_SHOW_AD event is
                    // dispatched for this ad unit.
                    fragmentManager.beginTransaction().remove(fsAdView).commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    LogUtil.logError(view.getContext(), e.getMessage());
                    AdCallbackDispatcher.dispatchEvent(view.getContext(),
                            AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
                } finally {
                    // Runs for each off-screen fragment, whether or not its removal succeeded.
                    PolymorphicAds.removeAdUnit(adUnitId);
                }
            }
        }

        // Dropping the off-screen entries means that getView builds a new fragment when such a row
        // scrolls back into view.
        for (final Integer position : filter) {
            if (adViews.containsKey(position)) {
                adViews.remove(position);
            }
        }
    }

    /**
     * The position passed in is a data index, already adjusted for the ad rows before it.
     */
    public abstract View getOriginalView(int position, View convertView, ViewGroup parent);

    /**
     * Returns the list positions of the ad rows. getCount and getDataPosition use this set without
     * a null check.
     */
    public abstract Set<Integer> getInfeedPosition();

    /**
     * Returning null means no callbacks are registered for the fragments.
     */
    public abstract Set<PolymorphicAdsCallback.CallbackType> getCallbackTypes();

    /**
     * 初期表示の広告枠に設定する際などにこのメソッドをoverrideしてください。
     */
    public PolymorphicAdsCustomizer.InfeedViewType getInfeedViewType(int position) {
        return PolymorphicAdsCustomizer.InfeedViewType.LEFT_AD;
    }

    /**
     * 初期表示の広告枠に設定する際などにこのメソッドをoverrideしてください。
     */
    public PolymorphicAdsCustomizer.InfeedImagePositionType getInfeedImagePositionType(int position) {
        return PolymorphicAdsCustomizer.InfeedImagePositionType.ALIGN_MIDDLE;
    }

    /**
     * 初期表示の広告枠に設定する際などにこのメソッドをoverrideしてください。
     */
    public int getInfeedImageDpHeight(int position) {
        return 90;
    }

    /**
     * 初期表示の広告枠に設定する際などにこのメソッドをoverrideしてください。
     */
    public int getInfeedRowDpHeight(int position) {
        // applyRowHeight converts this dp value to pixels for the row frame, and the builder also
        // receives it as the row height.
        return 120;
    }

    /**
     * 指定インデックスがインフィード枠か否かを返します。<br>
     *
     * @param position インデックス
     * @return trueだとインフィード枠
     */
    private boolean isInfeedPosition(int position) {
        // A null set is treated as having no ad rows.
        return getInfeedPosition() != null && getInfeedPosition().contains(position);
    }

    private void applyRowHeight(FrameLayout frame, int rowDpHeight) {
        // The frame needs layout params already, which it gets because the row is inflated with
        // its parent.
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        params.height = DeviceUtil.DisplayUtil.dpToPx(activity, rowDpHeight);
        frame.setLayoutParams(params);
    }

    /**
     * 表示インデックスから、それ以前のインフィード枠の数を引いて、dataの実インデックスを返すメソッドです。<br>
     * @param viewPosition viewの表示インデックス
     */
    private int getDataPosition(int viewPosition) {
        // Builds a sorted copy on every call. headSet(viewPosition + 1) counts the ad positions at
        // or before viewPosition. For example, with ads at {2, 5}, list position 6 gives 6 - 2 =
        // 4, and position 4 gives 4 - 1 = 3.
        SortedSet<Integer> infeedPositions = new TreeSet<>();

        infeedPositions.addAll(getInfeedPosition());

        if (infeedPositions.size() != 0) {
            return viewPosition - infeedPositions.headSet(viewPosition + 1).size();
        } else {
            return viewPosition;
        }
    }

    /**
     * Finds the ad frame through the static holderViewId, so that id must already be resolved by a
     * constructor.
     */
    private static class ViewHolder {
        FrameLayout frame;

        ViewHolder(View itemView) {
            frame = itemView.findViewById(holderViewId);
        }
    }

}
