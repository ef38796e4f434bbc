package jp.co.cydalor.polymorphicads.media;

/**
 * 読み込み対象のURLを扱う。<br/>
 */

public class UrlCompat {

    /**
     * 読み込み対象のURL文字列を返却する。スキームは変更しない。<br/>
     * @param url 対象URL文字列
     * @return 読み込みに使用するURL文字列
     */
    public static String adjustUrlScheme(String url) {
        // Identity: the input, null included, is returned unchanged.
        return url;
    }
}
