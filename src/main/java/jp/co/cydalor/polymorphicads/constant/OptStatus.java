/*
 * Encodes opt-in as 0 and opt-out as 1 through getValue, with no reverse lookup.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * オプトインオプトアウトステータス
 *
 */
public enum OptStatus {
    /**
     * オプトイン
     */
    OPT_IN(0),

    /**
     * オプトアウト
     */
    OPT_OUT(1);

    private int value;

    private OptStatus(int optType) {
        this.value = optType;
    }

    public int getValue() {
        return value;
    }
}
