/*
 * Codes the screen orientation as 1 for vertical and 2 for horizontal, read through getValue;
 * there is no reverse lookup.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * 画面の向き
 *
 */
public enum ScreenOrientation {
    /**
     * 縦向き
     */
    VERTICAL(1),

    /**
     * 横向き
     */
    HORIZONTAL(2);

    private int value;

    private ScreenOrientation(int screenOrientation) {
        this.value = screenOrientation;
    }

    public int getValue() {
        return value;
    }
}
