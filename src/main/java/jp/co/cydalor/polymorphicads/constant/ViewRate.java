/*
 * Buckets how much of an ad is visible into quarter steps, each with an id.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * 広告視認率
 */
public enum ViewRate {
    NONE(0),
    QUARTER(1),
    HALF(2),
    THREE_QUARTER(3),
    COMPLETE(4),
    ;

    private int id;

    private ViewRate(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * 視認率(%/100)から広告視認率を取得する
     * @param ratio 視認率
     * @return 広告視認率
     */
    public static ViewRate fromRatio(double ratio) {
        // Each lower bound is inclusive: 0.25 gives QUARTER, 0.6 gives HALF, and anything from 1
        // up, such as 1.2, gives COMPLETE; a ratio below 0.25 returns null, not NONE.
        if (ratio < 0.25) {
            return null;
        } else if (ratio < 0.5) {
            return QUARTER;
        } else if (ratio < 0.75) {
            return HALF;
        } else if (ratio < 1) {
            return THREE_QUARTER;
        } else {
            return COMPLETE;
        }
    }
}
