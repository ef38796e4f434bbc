/*
 * Codes the operating system as 1 for iOS and 2 for Android, read through getValue.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * OS種別
 *
 */
public enum OsType {
    /** iOS */
    IOS(1),

    /** Android */
    ANDROID(2);

    private int value;

    private OsType(int osType) {
        this.value = osType;
    }

    public int getValue() {
        return value;
    }
}
