/*
 * Ties each processing result to an integer code; matchesCode compares a raw code with a constant
 * without converting it first, so a code with no constant, such as 3, matches none.
 */
package jp.co.cydalor.polymorphicads.constant;

/** 処理結果を示すコード */
public enum ResultCode {
    /** 正常 */
    NORMAL(0),

    /** エラー */
    ERROR(1),

    /** バリデーションエラー */
    VALIDATION_ERROR(2),

    /** 不明 */
    UNKNOWN(999);

    private int code;

    private ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean matchesCode(int code) {
        return this.code == code;
    }
}
