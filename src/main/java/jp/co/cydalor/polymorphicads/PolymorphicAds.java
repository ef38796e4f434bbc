/*
 * Holds static, process-wide registries of ad fragments and their containers, keyed by ad unit id,
 * and routes app calls to them. Overlay (modal) types are set up through the four-argument init
 * and keep one AdFragment and one PolymorphicAdsContainer per unit in adViews and containers.
 * Other types go through the container-based inits and keep lists in adViewLists and
 * containerLists. Each init records the unit's AdType in adTypes and stores the context that error
 * messages are built from. Later calls such as load, show, pause or isReady look that type up
 * first and only log when the unit was never initialised.
 */
package jp.co.cydalor.polymorphicads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.exception.PolymorphicAdsException;
import jp.co.cydalor.polymorphicads.exception.PolymorphicAdsRuntimeException;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.AdFragment;

/**
 * ads API公開用クラス
 */
public class PolymorphicAds {
    // fields --------------------------------------------------------------------------------------
    /**
     * このSDKで取り扱う広告タイプ（アドユニット）
     */
    private static Map<String, AdType> adTypes = new HashMap<>();
    /**
     * このSDKで取り扱う広告フラグメント（アドユニット）
     */
    private static Map<String, AdFragment> adViews = new HashMap<>();
    /**
     * このSDKで取り扱う広告フラグメント（アドユニット）リスト
     */
    private static Map<String, List<AdFragment>> adViewLists = new HashMap<>();
    /**
     * このSDKで取り扱う広告コンテナ（アドユニット）
     */
    private static Map<String, PolymorphicAdsContainer> containers = new HashMap<>();
    /**
     * このSDKで取り扱う広告コンテナ（アドユニット）リスト
     */
    private static Map<String, List<PolymorphicAdsContainer>> containerLists = new HashMap<>();
    /**
     * このSDKで取り扱うコンテキスト
     */
    private static Context appContext;
    /**
     * テストモードを設定する値を保持
     */
    private static boolean testMode = true;
    /**
     * ロガーモードを設定する値を保持
     */
    private static boolean loggingMode = false;
    /**
     * 初期化されたかのフラグ
     */
    private static boolean initialized = false;
    /**
     * 有効フラグ
     */
    private static boolean enabled = false;
    /**
     * コールバッククラス
     */
    private static PolymorphicAdsCallback.Callbackable callback;
    /**
     * ピクチャーインピクチャーの表示座標タイプの設定値
     */
    private static AdPiPPositionType pipPosition;
    
    /**
     * ピクチャーインピクチャーの表示座標タイプの定義
     */
    public enum AdPiPPositionType {
        /**
         * Ids run 0 to 3, and getType must stay in step with them.
         */
        LEFTTOP(0), RIGHTTOP(1), LEFTBOTTOM(2), RIGHTBOTTOM(3);

        private int id;

        AdPiPPositionType(int id) {
            this.id = id;
        }

        /**
         * Reverse lookup by id. Any id outside 0–3 returns null, so callers passing raw integers
         * must handle null.
         */
        public static AdPiPPositionType getType(int id) {
            AdPiPPositionType type = null;
            switch (id) {
                case 0:
                    type = LEFTTOP;
                    break;
                case 1:
                    type = RIGHTTOP;
                    break;
                case 2:
                    type = LEFTBOTTOM;
                    break;
                case 3:
                    type = RIGHTBOTTOM;
                    break;
            }
            return type;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * 有効フラグを取得します
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 有効フラグを設定します
     */
    public static void setEnabled(boolean enable) {
        PolymorphicAds.enabled = enable;
    }

    public static AdPiPPositionType getPiPPosition() {
        return PolymorphicAds.pipPosition;
    }

    /**
     * 取り扱うPiP型広告表示ポインションを設定します
     */
    public static void setPiPPosition(AdPiPPositionType type) {
        // One value shared by every unit. show(adUnitId, type) overwrites it before resuming a
        // modal ad.
        PolymorphicAds.pipPosition = type;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Allowed only while the initialized flag is false. Otherwise it throws with a message looked
     * up by resource name, which needs appContext to be set.
     */
    public static void setTestMode(boolean isTest) {
        if(PolymorphicAds.initialized){
            int str_id = appContext.getResources().getIdentifier("required_set_test_mode_before_init", "string", appContext.getPackageName());
            throw new PolymorphicAdsRuntimeException(appContext.getString(str_id));
        } else {
            testMode = isTest;
        }
    }

    public static boolean isLoggingMode() {
        return loggingMode;
    }

    public static void setLoggingMode(boolean canLogging) {
        PolymorphicAds.loggingMode = canLogging;
    }

    /**
     * オーバーレイ型広告を初期化します
     */
    public static void init(final Context context, final String adUnitId, final AdType adType) {
        // Passes no customizer, so the builder keeps its own interval, skip and display defaults.
        init(context, adUnitId, adType, null);
    }

    /**
     * オーバーレイ型広告を初期化します
     */
    public static void init(final Context context, final String adUnitId, final AdType adType, final PolymorphicAdsCustomizer polymorphicAdsCustomizer) {
        // The context is stored before the type check so the error message below can be resolved
        // from it.
        appContext = context;
        // Only modal types are accepted here. Non-modal types need a container and must use
        // initWithContainer or the containerId overload.
        if (!AdType.isModal(adType)) {
            int str_id = appContext.getResources().getIdentifier("required_layout_error_for_app_developer", "string", appContext.getPackageName());
            throw new PolymorphicAdsRuntimeException(context.getString(str_id));
        }

        PolymorphicAds.adTypes.put(adUnitId, adType);

        // Unlike the container-based inits, the customizer here is applied without comparing its
        // ad type to adType.
        final AdFragment.Builder adBuilder = new AdFragment.Builder(adUnitId, AdFormat.fromId(adType.getId()));
        if (polymorphicAdsCustomizer != null) {
            adBuilder.setIntervalTime(polymorphicAdsCustomizer.getIntervalTime()).setSkipCount(polymorphicAdsCustomizer.getSkipCount()).setDisplayTime(polymorphicAdsCustomizer.getDisplayTime());
        }

        // findAdView returns null instead of throwing when nothing is stored for the unit.
        AdFragment existingAdView = findAdView(adUnitId);

        /**
         * AdViewがnullの場合、または、取扱い広告種別が変わった場合は、AdViewを新造して保持する
         */
        if (existingAdView == null || existingAdView.getAdUnitType().getId() != adType.getId()) {
            // A fragment is built when none exists or the stored one has a different type. For
            // example, a unit first set up as INTERSTITIAL (10) and then as POPUP (20) gets a new
            // fragment.
            existingAdView = adBuilder.build();
            // 取扱い広告種別を設定
            existingAdView.setAdUnitType(adType);
            PolymorphicAds.adViews.put(adUnitId, existingAdView);
        }

        // These flags are read from whichever fragment is current, which is a fresh one if it was
        // rebuilt just above.
        boolean isInitFinished = existingAdView.isResponded();
        boolean isInitSuccess  = existingAdView.isInitSucceeded();
        boolean adLoad = existingAdView.isAdLoaded();
        // Reward playback counts only for FORCE_MOVIE and PiP playback only for
        // PICTURE_IN_PICTURE_MOVIE. Any other loaded type therefore always meets the rebuild
        // condition below.
        boolean rewardPlay = (adType == AdType.FORCE_MOVIE) && existingAdView.isRewarded();
        boolean pinpPlay = (adType == AdType.PICTURE_IN_PICTURE_MOVIE) && existingAdView.isPictureInPictureOpen();

        /**
         * AdViewの初期化が失敗した場合、またはリワード・PiP再生中でない読み込み済みの場合は、
         * 新造して保持する
         */
        if ((isInitFinished && !isInitSuccess) || (adLoad && !rewardPlay && !pinpPlay)) {
            // A fragment is rebuilt when its init finished but failed, or when it is loaded and
            // not mid reward or PiP playback. A loaded INTERSTITIAL gives adLoad true and both
            // playback flags false, so it is replaced. A loaded FORCE_MOVIE that is rewarding
            // keeps its fragment.
            existingAdView = adBuilder.build();
            // 取扱い広告種別を設定
            existingAdView.setAdUnitType(adType);
            PolymorphicAds.adViews.put(adUnitId, existingAdView);
        }

        PolymorphicAdsContainer container = PolymorphicAds.containers.get(adUnitId);
        // containerがnullの場合、または読み込み済みの場合は、新造して保持する
        if (container == null || adLoad) {
            // A new container is made when none exists or adLoad was true. adLoad comes from the
            // fragment before any rebuild, so a loaded FORCE_MOVIE still in reward playback keeps
            // its fragment but gets a new container.
            container = new PolymorphicAdsContainer(context);
            containers.put(adUnitId, container);
        }
        // The second argument here is the type id, whereas the container-based inits pass the
        // container's list position.
        container.addAdView(existingAdView, adType.getId());
    }

    /**
     * コンテナIDを指定して広告を初期化します
     */
    public static void init(final Context context, final String adUnitId, final AdType adType, final int containerId) {
        // 初期化プロセス
        PolymorphicAds.initWithContainerId(context, adUnitId, adType, containerId, null);
    }

    /**
     * 初期化プロセス
     */
    private static void initWithContainerId(
            final Context context,
            final String adUnitId,
            final AdType adType,
            final int containerId,
            final PolymorphicAdsCustomizer polymorphicAdsCustomizer
    ){
        // The context must be an Activity, because it is cast below to look up the container view.
        PolymorphicAds.appContext = context;

        if (adType == AdType.RECTANGLE_MOVIE) {
            // For RECTANGLE_MOVIE every registry entry of the unit is dropped first, so the
            // fragment list and container list start empty.
            PolymorphicAds.removeAdUnit(adUnitId);
        }
        // オーバーレイ型ならエラー
        if (AdType.isModal(adType)) {
            // Modal types are rejected, since they are shown as overlays without a container.
            int str_id = appContext.getResources().getIdentifier("not_required_layout_error_for_app_developer", "string", appContext.getPackageName());
            throw new PolymorphicAdsRuntimeException(context.getString(str_id));
        }

        PolymorphicAds.adTypes.put(adUnitId, adType);

        final AdFragment.Builder adBuilder = new AdFragment.Builder(adUnitId, AdFormat.fromId(adType.getId()));
        // The customizer applies only when its ad type id equals adType's. The public overload
        // passes null, so builder defaults are used.
        if (polymorphicAdsCustomizer != null && polymorphicAdsCustomizer.getAdType().getId() == adType.getId()) {
            adBuilder.setIntervalTime(polymorphicAdsCustomizer.getIntervalTime()).setSkipCount(polymorphicAdsCustomizer.getSkipCount()).setDisplayTime(polymorphicAdsCustomizer.getDisplayTime());
        }
        // Each call builds a new fragment and adds it to the unit's list. load, pause, resume and
        // setCallback later act on every fragment in that list.
        List<AdFragment> existingAdViews = findAdViews(adUnitId);
        AdFragment adView = adBuilder.build();
        // 取扱い広告種別を設定
        adView.setAdUnitType(adType);
        // An empty stored list is handled the same way as a missing one.
        if (existingAdViews == null || existingAdViews.size() < 1) {
            existingAdViews = new ArrayList<>();
        }
        if (!existingAdViews.contains(adView)) {
            existingAdViews.add(adView);
        }
        PolymorphicAds.adViewLists.put(adUnitId, existingAdViews);

            //=========================================================================================
        List<PolymorphicAdsContainer> existingContainers = PolymorphicAds.containerLists.get(adUnitId);
        // The view with containerId in this Activity must be a PolymorphicAdsContainer, or the
        // assignment fails with a ClassCastException.
        PolymorphicAdsContainer container = ((Activity) context).findViewById(containerId);

        // 同じコンテナ配置の場合は初期化処理しない
        boolean isAddWork = false;
        // The first container for a unit is always added.
        if (existingContainers == null || existingContainers.size() < 1) {
            isAddWork = true;
            existingContainers = new ArrayList<>();
        }
        // The container is added as soon as any stored container has a different view id or
        // belongs to an Activity class with a different simple name. Only when all stored
        // containers match on both does isAddWork stay false. For example, id X in MainActivity
        // already stored and id X in another Activity class gives a mismatch, so the container is
        // added. The same id in MainActivity again is only logged.
        for (PolymorphicAdsContainer exstPolyAdsContainer : existingContainers) {
            if (exstPolyAdsContainer.getId() != container.getId()) {
                isAddWork = true;
                break;
            }

            // Each stored container's context is cast to Activity, so containers must have been
            // created from an Activity.
            String ownerClsName = ((Activity) exstPolyAdsContainer.getContext()).getClass().getSimpleName();
            String newOwnerClsName = ((Activity) container.getContext()).getClass().getSimpleName();

            if (!ownerClsName.equals(newOwnerClsName)) {
                isAddWork = true;
                break;
            }
        }
        //=========================================================================================

        if (isAddWork) {
            existingContainers.add(container);
            // indexOf returns the first equal element. For a newly appended container that is size
            // minus one.
            int currentPosition = existingContainers.indexOf(container);
            // インスタンスのビュー追加
            container.addAdView(adView, currentPosition);
            // The list is stored again because a new list may have been created above.
            PolymorphicAds.containerLists.put(adUnitId, existingContainers);
        } else {
            // On this path no container receives the new fragment, but it stays in adViewLists
            // from the step above.
            LogUtil.logInfo(appContext, "++ PolymorphicAds AdType : " + adType.name());
            int str_id = appContext.getResources().getIdentifier("already_finished_init_for_developer", "string", appContext.getPackageName());
            LogUtil.logInfo(appContext, str_id);
        }

    }


    /**
     * コンテナを指定して広告を初期化します
     */
    public static void initWithContainer(final Context context, final String adUnitId, final AdType adType, final PolymorphicAdsContainer container) {
            // 初期化プロセス
            PolymorphicAds.initWithContainer(context, adUnitId, adType, container, null);
    }

    /**
     * 初期化プロセス
     */
    private static void initWithContainer(
            final Context context,
            final String adUnitId,
            final AdType adType,
            final PolymorphicAdsContainer container,
            final PolymorphicAdsCustomizer polymorphicAdsCustomizer
    ){
        // Same flow as initWithContainerId, but the caller supplies the container, so no
        // findViewById lookup is needed.
        PolymorphicAds.appContext = context;

        if (adType == AdType.RECTANGLE_MOVIE) {
            PolymorphicAds.removeAdUnit(adUnitId);
        }
        // オーバーレイ型ならエラー
        if (AdType.isModal(adType)) {
            // context and appContext are the same object at this point, so either can resolve the
            // message.
            int str_id = context.getResources().getIdentifier("not_required_layout_error_for_app_developer", "string", context.getPackageName());
            throw new PolymorphicAdsRuntimeException(context.getString(str_id));
        }

        PolymorphicAds.adTypes.put(adUnitId, adType);

        final AdFragment.Builder adBuilder = new AdFragment.Builder(adUnitId, AdFormat.fromId(adType.getId()));
        if (polymorphicAdsCustomizer != null && polymorphicAdsCustomizer.getAdType().getId() == adType.getId()) {
            adBuilder.setIntervalTime(polymorphicAdsCustomizer.getIntervalTime()).setSkipCount(polymorphicAdsCustomizer.getSkipCount()).setDisplayTime(polymorphicAdsCustomizer.getDisplayTime());
        }
        List<AdFragment> existingAdViews = findAdViews(adUnitId);
        AdFragment adView = adBuilder.build();
        // 取扱い広告種別を設定
        adView.setAdUnitType(adType);
        if (existingAdViews == null || existingAdViews.size() < 1) {
            existingAdViews = new ArrayList<>();
        }
        if (!existingAdViews.contains(adView)) {
            existingAdViews.add(adView);
        }
        PolymorphicAds.adViewLists.put(adUnitId, existingAdViews);

        //=========================================================================================
        List<PolymorphicAdsContainer> existingContainers = PolymorphicAds.containerLists.get(adUnitId);

        // 同じコンテナ配置の場合は初期化処理しない
        boolean isAddWork = false;
        if (existingContainers == null || existingContainers.size() < 1) {
            isAddWork = true;
            existingContainers = new ArrayList<>();
        }

        // Same rule as the containerId variant: add unless every stored container has this view id
        // and the same Activity class name.
        for (PolymorphicAdsContainer exstPolyAdsContainer : existingContainers) {
            if (exstPolyAdsContainer.getId() != container.getId()) {
                isAddWork = true;
                break;
            }

            String ownerClsName = ((Activity) exstPolyAdsContainer.getContext()).getClass().getSimpleName();
            String newOwnerClsName = ((Activity) container.getContext()).getClass().getSimpleName();

            if (!ownerClsName.equals(newOwnerClsName)) {
                isAddWork = true;
                break;
            }
        }
        //=========================================================================================

        if (isAddWork) {
            // The container receives the fragment at its position in the unit's container list.
            existingContainers.add(container);
            int currentPosition = existingContainers.indexOf(container);
            // インスタンスのビュー追加
            container.addAdView(adView, currentPosition);
            PolymorphicAds.containerLists.put(adUnitId, existingContainers);
        } else {
            int str_id = appContext.getResources().getIdentifier("already_finished_init_for_developer", "string", appContext.getPackageName());
            LogUtil.logInfo(appContext, str_id);
        }

    }

    /**
     * Order of use is init, then load. Modal units start their single fragment. Container units
     * start and resume every fragment, so they display without a separate show.
     */
    public static void load(final String adUnitId) {
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if(isLoggingMode()){
                // With logging mode off, an uninitialised unit is ignored silently.
                Log.d("ERROR", "PolyLog: load 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isModal(adType)) {
                AdFragment adView = null;
                try {
                    // A missing fragment is printed and the call returns, so load never throws for
                    // it.
                    adView = requireAdView(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                adView.startController();
            } else {
                List<AdFragment> adViews = null;
                try {
                    adViews = requireAdViews(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                for (AdFragment adFragment : adViews) {
                    adFragment.startController();
                    // 再開プロセス
                    adFragment.resumeController();
                }
            }
        }
    }

    /**
     * Only modal units can be shown, by resuming their fragment after load. Non-modal units throw
     * here because load already resumes them.
     */
    public static void show(final String adUnitId) {
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: show 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isModal(adType)) {
                AdFragment adView = null;
                try {
                    adView = requireAdView(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                // 再開プロセス
                adView.resumeController();
            } else {
                int str_id = appContext.getResources().getIdentifier("not_make_sense_call_show_error_for_app_developer", "string", appContext.getPackageName());
                throw new PolymorphicAdsRuntimeException(appContext.getString(str_id));
            }
        }
    }

    /**
     * PiP表示位置を指定して表示します
     */
    public static void show(final String adUnitId, final AdPiPPositionType type) {
        // Besides resuming the ad, this sets the shared PiP position, which affects every modal
        // unit read afterwards.
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: show 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isModal(adType)) {
                setPiPPosition(type);
                AdFragment adView = null;
                try {
                    adView = requireAdView(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                // 再開プロセス
                adView.resumeController();
            } else {
                int str_id = appContext.getResources().getIdentifier("not_make_sense_call_show_error_for_app_developer", "string", appContext.getPackageName());
                throw new PolymorphicAdsRuntimeException(appContext.getString(str_id));
            }
        }

    }

    /**
     * Only rotatable types (BANNER, TWIN_PANEL, DOUBLE_SIZE_BANNER, RECTANGLE_BANNER) are
     * accepted. Other initialised types, such as INFEED or modal ones, throw a runtime exception.
     */
    public static void pause(final String adUnitId) {
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: pause 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isRotatable(adType)) {
                List<AdFragment> adViews = null;
                try {
                    adViews = requireAdViews(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                for (AdFragment adFragment : adViews) {
                    adFragment.pauseRotation();
                }
            } else {
                int str_id = appContext.getResources().getIdentifier("not_make_sense_call_pause_error_for_app_developer", "string", appContext.getPackageName());
                throw new PolymorphicAdsRuntimeException(appContext.getString(str_id));
            }
        }
    }

    /**
     * The counterpart of pause, resuming rotation on every fragment of a rotatable unit. It has
     * the same type rule and the same exception for other types.
     */
    public static void resume(final String adUnitId) {
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: resume 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isRotatable(adType)) {
                List<AdFragment> adViews = null;
                try {
                    adViews = requireAdViews(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                for (AdFragment adFragment : adViews) {
                    adFragment.resumeRotation();
                }
            } else {
                int str_id = appContext.getResources().getIdentifier("not_make_sense_call_resume_error_for_app_developer", "string", appContext.getPackageName());
                throw new PolymorphicAdsRuntimeException(appContext.getString(str_id));
            }
        }
    }

    /**
     * Returns false when the unit is unknown or its fragment is missing, and otherwise the
     * fragment's own result. Non-modal units throw.
     */
    public static boolean forceClose(final String adUnitId) {
        boolean result = false;
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: forceClose 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isModal(adType)) {
                AdFragment adView = null;
                try {
                    adView = requireAdView(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return result;
                }
                result = adView.forceClose();
            } else {
                int str_id = appContext.getResources().getIdentifier("not_make_sense_call_force_close_error_for_app_developer", "string", appContext.getPackageName());
                throw new PolymorphicAdsRuntimeException(appContext.getString(str_id));
            }
        }

        return result;
    }

    /**
     * Non-modal units report true without checking their fragments. Modal units defer to the
     * fragment, and an unknown unit gives false.
     */
    public static boolean isReady(final String adUnitId) {
        boolean result = false;
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: isReady 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isModal(adType)) {

                AdFragment adView = null;
                try {
                    adView = requireAdView(adUnitId);
                    // This null check is only a guard, since requireAdView throws instead of
                    // returning null.
                    if (adView == null) {
                        return result;
                    }
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return result;
                }
                result = adView.isReady();
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same pattern as isReady: true for any initialised non-modal unit, the fragment's display
     * state for modal ones, and false when unknown.
     */
    public static boolean isDisplay(final String adUnitId) {
        boolean result = false;
        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: isDisplay 初期化がされていません。 : " + adUnitId);
            }
        } else {
            if (AdType.isModal(adType)) {

                AdFragment adView = null;
                try {
                    adView = requireAdView(adUnitId);
                    if (adView == null) {
                        return result;
                    }
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return result;
                }
                result = adView.isDisplayed();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 広告コールバックリスナークラスをセットします
     */
    public static void setCallback(final String adUnitId, final PolymorphicAdsCallback.Callbackable callbackable, PolymorphicAdsCallback.CallbackType... types) {
        // The callback is stored globally before the unit check, so the last call wins even for an
        // unknown unit.
        PolymorphicAds.callback = callbackable;

        AdType adType = PolymorphicAds.adTypes.get(adUnitId);
        if (adType == null) {
            if (isLoggingMode()) {
                Log.d("ERROR", "PolyLog: setCallback 初期化がされていません。 : " + adUnitId);
            }
        } else {
            // Registration reaches only fragments that exist now, so this must be called after
            // init. A fragment rebuilt by a later init does not receive it.
            if (AdType.isModal(adType)) {
                AdFragment adView = null;
                try {
                    adView = requireAdView(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                adView.registerCallback(adUnitId, adType, callbackable, types);
            } else {
                List<AdFragment> adViews = null;
                try {
                    adViews = requireAdViews(adUnitId);
                } catch (PolymorphicAdsException e) {
                    e.printStackTrace();
                    return;
                }
                for (AdFragment adFragment : adViews) {
                    adFragment.registerCallback(adUnitId, adType, callbackable, types);
                }
            }
        }
    }

    /**
     * 広告配置ビューを破棄します
     */
    public static void destroy(final String adUnitId) {
        // Units with no fragment list, such as modal or never-initialised ones, take the
        // single-container path. Otherwise every fragment is detached and the registry entries are
        // dropped.
        List<AdFragment> adViews = findAdViews(adUnitId);
        if (adViews == null || adViews.size() < 1) {
            destroyContainerView(adUnitId);
        } else {
            for (AdFragment adView : adViews) {
                // Every fragment is removed from every container of the unit, not only from the
                // container it was added to.
                List<PolymorphicAdsContainer> containers = PolymorphicAds.containerLists.get(adUnitId);
                if (containers != null && containers.size() >= 1) {
                    for (PolymorphicAdsContainer exstPolyAdsContainer : containers) {
                        exstPolyAdsContainer.removeAdView(adView);
                    }
                }
            }
            removeAdUnit(adUnitId);
        }
    }


    /**
     * 広告配置ビューを破棄します
     */
    private static void destroyContainerView(final String adUnitId) {
        // Registry entries are removed only when both a fragment and a container exist. Otherwise
        // nothing changes.
        AdFragment adView = findAdView(adUnitId);
        if (adView != null) {
            PolymorphicAdsContainer container = PolymorphicAds.containers.get(adUnitId);
            if (container != null) {
                container.removeAdView(adView);
                removeAdUnit(adUnitId);
            }
        }
    }

    /**
     * 広告ユニット（コレクション）から指定の管理項目を破棄します
     */
    public static void removeAdUnit(final String adUnitId) {
        // adTypes is left untouched, so later calls still treat the unit as initialised and then
        // fail to find its fragment, which they print and ignore.
        PolymorphicAds.adViews.remove(adUnitId);
        PolymorphicAds.adViewLists.remove(adUnitId);
        PolymorphicAds.containers.remove(adUnitId);
        PolymorphicAds.containerLists.remove(adUnitId);
    }

    /**
     * アドビューを取得します
     *
     * @return AdFragment インスタンス
     */
    private static AdFragment findAdView(final String adUnitId) {
        // requireAdView builds its not-found message from appContext, so an init must have run
        // before this is reached.
        AdFragment adView = null;
        try {
            adView = requireAdView(adUnitId);
        } catch (PolymorphicAdsException e) {
            // 見つからない場合はnullを返す
        }

        return adView;
    }

    /**
     * アドビューリストを取得します
     *
     * @return AdFragment インスタンスリスト
     */
    private static List<AdFragment> findAdViews(final String adUnitId) {
        List<AdFragment> adViews = null;
        try {
            adViews = requireAdViews(adUnitId);
        } catch (PolymorphicAdsException e) {
            // 見つからない場合はnullを返す
        }

        return adViews;
    }

    /**
     * 広告表示フラグメントを確保します
     */
    private static AdFragment requireAdView(final String adUnitId) throws PolymorphicAdsException {
        // A missing entry becomes a checked exception. findAdView turns it back into null.
        AdFragment adView = adViews.get(adUnitId);
        if (adView == null) {
            int str_id = appContext.getResources().getIdentifier("not_found_ad_view", "string", appContext.getPackageName());
            throw new PolymorphicAdsException(appContext.getString(str_id));
        }

        return adView;
    }

    /**
     * 広告表示フラグメントリストを確保します
     */
    private static List<AdFragment> requireAdViews(final String adUnitId) throws PolymorphicAdsException {
        List<AdFragment> adViews = adViewLists.get(adUnitId);
        // An empty list counts as missing, the same rule the inits use.
        if (adViews == null || adViews.size() < 1) {
            int str_id = appContext.getResources().getIdentifier("not_found_ad_view", "string", appContext.getPackageName());
            throw new PolymorphicAdsException(appContext.getString(str_id));
        }

        return adViews;
    }

    /**
     * このSDKで取り扱う広告タイプの定義
     */
    public enum AdType {
        /**
         * getType must be kept in step with these ids, which are passed to AdFormat.fromId when
         * fragments are built.
         */
        BANNER(1),
        INTERSTITIAL(10),
        POPUP(20),
        INFEED(30),
        SLIDE_IN(40),
        CAROUSEL(50),
        FORCE_MOVIE(60),
        PICTURE_IN_PICTURE_MOVIE(70),
        RECTANGLE_MOVIE(80),
        TWIN_PANEL(90),
        DOUBLE_SIZE_BANNER(100),
        RECTANGLE_BANNER(120);

        private int id;

        AdType(int id) {
            this.id = id;
        }

        /**
         * Any id not listed returns null.
         */
        public static AdType getType(int id) {
            AdType type = null;
            switch (id) {
                case 1:
                    type = BANNER;
                    break;
                case 10:
                    type = INTERSTITIAL;
                    break;
                case 20:
                    type = POPUP;
                    break;
                case 30:
                    type = INFEED;
                    break;
                case 40:
                    type = SLIDE_IN;
                    break;
                case 50:
                    type = CAROUSEL;
                    break;
                case 60:
                    type = FORCE_MOVIE;
                    break;
                case 70:
                    type = PICTURE_IN_PICTURE_MOVIE;
                    break;
                case 80:
                    type = RECTANGLE_MOVIE;
                    break;
                case 90:
                    type = TWIN_PANEL;
                    break;
                case 100:
                    type = DOUBLE_SIZE_BANNER;
                    break;
                case 120:
                    type = RECTANGLE_BANNER;
                    break;
            }
            return type;
        }

        /**
         * Exactly four types are rotatable. A null argument makes the switch throw
         * NullPointerException.
         */
        public static boolean isRotatable(AdType adType) {
            boolean result = false;
            switch (adType) {
                case BANNER:
                    result = true;
                    break;
                case TWIN_PANEL:
                    result = true;
                    break;
                case DOUBLE_SIZE_BANNER:
                    result = true;
                    break;
                case RECTANGLE_BANNER:
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * Exactly five types are modal and use the four-argument init. All others, RECTANGLE_MOVIE
         * included, need a container. A null argument makes the switch throw NullPointerException.
         */
        public static boolean isModal(AdType adType) {
            boolean result = false;
            switch (adType) {
                case INTERSTITIAL:
                    result = true;
                    break;
                case POPUP:
                    result = true;
                    break;
                case SLIDE_IN:
                    result = true;
                    break;
                case FORCE_MOVIE:
                    result = true;
                    break;
                case PICTURE_IN_PICTURE_MOVIE:
                    result = true;
                    break;
            }
            return result;
        }

        public int getId() {
            return id;
        }
    }// end of enum

}
