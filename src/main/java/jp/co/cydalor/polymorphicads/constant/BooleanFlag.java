/*
 * Pairs false and true with the integer codes 0 and 1, read through getValue.
 */
package jp.co.cydalor.polymorphicads.constant;

public enum BooleanFlag {
    FALSE(0),
    TRUE(1);

    private int value;

    private BooleanFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
