/*
 * Holds the settings for one ad type: interval time, skip count and display time, which start at
 * 0, 0 and 6. Each setter checks the ad type first. A type that cannot use the setting causes a
 * PolymorphicAdsRuntimeException, whose message comes from a string resource looked up by name.
 * The nested enums give the public ad types, and two infeed layout choices. Each infeed enum
 * converts between its int id and its constant, and from a constant to a class-name string.
 */
package jp.co.cydalor.polymorphicads;

import android.content.Context;

import jp.co.cydalor.polymorphicads.exception.PolymorphicAdsRuntimeException;

/**
 * AdViewの各種設定やカスタマイズ用のメソッドを持ったクラスです。
 *
 */
public class PolymorphicAdsCustomizer {

    private AdType adType;
    private int intervalTime;
    private int skipCount;
    private int displayTime;
    /**
     * Used only to resolve the error message when a setter refuses a value.
     */
    private Context context;

    public PolymorphicAdsCustomizer(Context context, AdType adType) {
        this.context = context;
        this.adType = adType;
        initDefaults();
    }

    public AdType getAdType() {
        return adType;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    /**
     * The value is not range-checked. For example, a POPUP customizer stores 30 from
     * setIntervalTime(30), while an INFEED one throws instead.
     */
    public void setIntervalTime(int intervalTime) {
        if (adType != AdType.INFEED) {
            this.intervalTime = intervalTime;
        } else {
            int id = context.getResources().getIdentifier("not_customizable_error_for_app_developer", "string",  context.getPackageName());
            throw new PolymorphicAdsRuntimeException(context.getString(id));
        }
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        if (adType != AdType.INFEED) {
            this.skipCount = skipCount;
        } else {
            int id = context.getResources().getIdentifier("not_customizable_error_for_app_developer", "string",  context.getPackageName());
            throw new PolymorphicAdsRuntimeException(context.getString(id));
        }
    }

    public int getDisplayTime() {
        return displayTime;
    }

    /**
     * Only SLIDE_IN accepts this setting. An INTERSTITIAL customizer throws, yet getDisplayTime
     * still returns the default 6.
     */
    public void setDisplayTime(int displayTime) {
        if (adType == AdType.SLIDE_IN) {
            this.displayTime = displayTime;
        } else {
            int id = context.getResources().getIdentifier("not_customizable_error_for_app_developer", "string",  context.getPackageName());
            throw new PolymorphicAdsRuntimeException(context.getString(id));
        }
    }

    /**
     * Called from the constructor, so the getters return these values for every type until a
     * setter changes them.
     */
    private void initDefaults() {
        intervalTime = 0;
        skipCount = 0;
        displayTime = 6;
    }

    //--- sdkのカスタマイズ系enum(パブリッシャーに公開) ---//

    public enum AdType {

        /**
         * The ids step by 10 and are not ordinals. getId returns these numbers.
         */
        INTERSTITIAL(10),
        POPUP(20),
        INFEED(30),
        SLIDE_IN(40);

        private int id;

        AdType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Infeed画像の位置変更用フラグ
     *
     */
    public enum InfeedImagePositionType {

        /**
         * 上揃え
         */
        ALIGN_TOP(0),
        /**
         * 中央揃え
         */
        ALIGN_MIDDLE(1),
        /**
         * 下揃え
         */
        ALIGN_BOTTOM(2);

        private int id;

        InfeedImagePositionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id other than 0, 1 or 2 returns null.
         */
        public static InfeedImagePositionType getType(int id) {

            InfeedImagePositionType type = null;

            switch(id) {
                case 0:
                    type = InfeedImagePositionType.ALIGN_TOP;
                    break;
                case 1:
                    type = InfeedImagePositionType.ALIGN_MIDDLE;
                    break;
                case 2:
                    type = InfeedImagePositionType.ALIGN_BOTTOM;
                    break;
            }

            return type;
        }

        /**
         * The type must not be null, because switching on a null enum throws a
         * NullPointerException. The default branch gives the same string as ALIGN_MIDDLE.
         */
        public static String getClassName(InfeedImagePositionType type) {
            String className = "";

            switch (type) {
                case ALIGN_TOP:
                    className = "img-pos-top";
                    break;
                case ALIGN_MIDDLE:
                    className = "img-pos-middle";
                    break;
                case ALIGN_BOTTOM:
                    className = "img-pos-bottom";
                    break;
                default:
                    className = "img-pos-middle";
                    break;
            }

            return className;
        }

    }

    /**
     * Infeed広告表示用のレイアウトタイプです。TEXT_ONLY, (default)LEFT_AD, RIGHT_ADの3種類を定義しています。<br>
     * 本メソッドは下記2つのメソッドで、Setされたレイアウトタイプを元にClassName分岐を利用しています。<br>
     */
    public enum InfeedViewType {

        /**
         * The infeed adapter converts a value to AdLayout through getId, so these ids must match
         * the ids that AdLayout.fromId accepts.
         */
        TEXT_ONLY(0),
        LEFT_AD(1),
        RIGHT_AD(2);

        private int id;

        InfeedViewType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id other than 0, 1 or 2 returns null.
         */
        public static InfeedViewType getType(int id) {

            InfeedViewType type = null;

            switch(id) {
                case 0:
                    type = InfeedViewType.TEXT_ONLY;
                    break;
                case 1:
                    type = InfeedViewType.LEFT_AD;
                    break;
                case 2:
                    type = InfeedViewType.RIGHT_AD;
                    break;
            }

            return type;
        }

        /**
         * The type must not be null for the switch to run. The default branch gives the same
         * string as LEFT_AD.
         */
        public static String getClassName(InfeedViewType type) {
            String className = "";

            switch (type) {
                case TEXT_ONLY:
                    className = "layout-textOnly";
                    break;
                case LEFT_AD:
                    className = "layout-left";
                    break;
                case RIGHT_AD:
                    className = "layout-right";
                    break;
                default:
                    className = "layout-left";
                    break;
            }

            return className;
        }

    }

}
