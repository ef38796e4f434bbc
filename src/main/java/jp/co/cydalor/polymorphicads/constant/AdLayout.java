/*
 * Names the horizontal ad layouts by id and maps each layout to a CSS class name.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * 広告レイアウト(横）
 */
public enum AdLayout {
    TEXT_ONLY(0),
    LEFT_AD(1),
    RIGHT_AD(2);

    private int id;

    private AdLayout(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * idから列挙型を取得する
     *
     * @param id レイアウトID
     * @return 広告レイアウト
     */
    public static AdLayout fromId(int id) {
        // Any id other than 0, 1 or 2 returns null.
        switch (id) {
            case 0:
                return TEXT_ONLY;
            case 1:
                return LEFT_AD;
            case 2:
                return RIGHT_AD;
            default:
                return null;
        }
    }

    /**
     * 広告レイアウトからcssのclass名を取得する
     *
     * @param type 広告レイアウト
     * @return CSS class
     */
    public static String toCssClass(AdLayout type) {
        // LEFT_AD shares the default branch, so "layout-left" is also the fallback; a null
        // argument throws NullPointerException because a switch on an enum dereferences it.
        switch (type) {
            case TEXT_ONLY:
                return "layout-textOnly";
            case RIGHT_AD:
                return "layout-right";
            case LEFT_AD:
            default:
                return "layout-left";
        }
    }
}
