/*
 * Names the vertical image alignments by id and maps each alignment to a CSS class name.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * 画像配置(縦）
 */
public enum ImageAlign {
    ALIGN_TOP(0),
    ALIGN_MIDDLE(1),
    ALIGN_BOTTOM(2);

    private int id;

    private ImageAlign(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * idから列挙型を取得する
     *
     * @param id 画像位置ID
     * @return 画像配置
     */
    public static ImageAlign fromId(int id) {
        // Any id other than 0, 1 or 2 returns null.
        switch (id) {
            case 0:
                return ALIGN_TOP;
            case 1:
                return ALIGN_MIDDLE;
            case 2:
                return ALIGN_BOTTOM;
            default:
                return null;
        }
    }

    /**
     * 画像配置からcssのclass名を取得する
     *
     * @param type 画像配置
     * @return CSS class
     */
    public static String toCssClass(ImageAlign type) {
        // ALIGN_MIDDLE shares the default branch, so "img-pos-middle" is also the fallback; a null
        // argument throws NullPointerException when the switch dereferences it.
        switch (type) {
            case ALIGN_TOP:
                return "img-pos-top";
            case ALIGN_BOTTOM:
                return "img-pos-bottom";
            case ALIGN_MIDDLE:
            default:
                return "img-pos-middle";
        }
    }
}
