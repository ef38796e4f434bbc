/*
 * Codes the publisher kind as 0 or 1 through getValue, with no lookup from a code back to a
 * constant.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * パブリッシャー種別
 *
 */
public enum PublisherType {
    /**
     * その他
     */
    OTHER(0),

    /**
     * 弊社
     */
    FS(1);

    private int value;

    private PublisherType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
