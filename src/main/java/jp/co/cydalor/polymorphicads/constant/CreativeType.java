/*
 * Names the creative types by numeric id, with fromId for the reverse lookup.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * クリエイティブ種別
 */
public enum CreativeType {
    TEXT(1),
    HTML(2),
    JAVASCRIPT(3),
    IMAGE(4),
    MOVIE(5),
    NAST(8);

    /**
     * Ids run 1 to 5 and then jump to 8.
     */
    private int id;

    private CreativeType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * idから列挙型を取得する
     * @param id クリエイティブ種別ID
     * @return クリエイティブ種別
     */
    static public CreativeType fromId(int id) {
        // Ids 6 and 7 have no constant, so fromId(6) returns null just like any other unknown id.
        switch (id) {
            case 1:
                return TEXT;
            case 2:
                return HTML;
            case 3:
                return JAVASCRIPT;
            case 4:
                return IMAGE;
            case 5:
                return MOVIE;
            case 8:
                return NAST;
            default:
                return null;
        }
    }
}
