/*
 * Holds fixed web strings, two page URLs plus a MIME type and a character set; getUri parses the
 * stored text into an android Uri on each call.
 */
package jp.co.cydalor.polymorphicads.constant;

import android.net.Uri;

public enum WebConstant {
    OFFLINE_AD_URL("https://ad.adnetwork.example/off/android.html"),
    INFO_ICON_URL("https://www.adnetwork.example/privacy.html"),
    MIME_TYPE("text/html; charset=utf-8"),
    CHARACTER_SET("utf-8");

    private String value;

    WebConstant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Uri getUri() {
        return Uri.parse(getValue());
    }
}
