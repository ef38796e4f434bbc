/*
 * Encodes the app-installed state as 0 or 1 through getValue, with no lookup from a value back to
 * a constant.
 */
package jp.co.cydalor.polymorphicads.constant;

/**
 * アプリインストール済ステータス
 *
 */
public enum InstallStatus {
    /** 未インストール */
    NOT_INSTALL(0),

    /** インストール済 */
    INSTALLED(1);

    private int value;

    private InstallStatus(int install) {
        this.value = install;
    }

    public int getValue() {
        return value;
    }
}
