/*
 * Names the ad formats and pairs each with a numeric id; fromId turns an id back into its
 * constant.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * 広告フォーマット
 */
public enum AdFormat {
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

    /**
     * The id given in the constructor; the ids are not contiguous, running 1, then tens up to 100,
     * then 120.
     */
    private int id;

    private AdFormat(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * idから列挙型を取得する
     * @param id 広告フォーマットID
     * @return 広告フォーマット
     */
    static public AdFormat fromId(int id) {
        // The cases repeat the constructor ids, so a new constant also needs a case here; an id
        // without one, such as 110 or 0, returns null, which callers must handle.
        switch (id) {
            case 1:
                return BANNER;
            case 10:
                return INTERSTITIAL;
            case 20:
                return POPUP;
            case 30:
                return INFEED;
            case 40:
                return SLIDE_IN;
            case 50:
                return CAROUSEL;
            case 60:
                return FORCE_MOVIE;
            case 70:
                return PICTURE_IN_PICTURE_MOVIE;
            case 80:
                return RECTANGLE_MOVIE;
            case 90:
                return TWIN_PANEL;
            case 100:
                return DOUBLE_SIZE_BANNER;
            case 120:
                return RECTANGLE_BANNER;
            default:
                return null;
        }
    }
}
