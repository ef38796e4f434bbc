/*
 * Gives each connection type a numeric id, skipping 1 and 3; no method maps an id back to a
 * constant.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * 通信種別
 */
public enum NetworkType {
    UNKNOWN(0),
    WIFI(2),
    TWO_G(4),
    THREE_G(5),
    FOUR_G(6),
    ;

    private int id;

    private NetworkType(int connectionType) {
        this.id = connectionType;
    }

    public int getId() {
        return id;
    }
}
