/*
 * Holds an app's URL scheme and an int installed value, set and read through plain accessors.
 */
package jp.co.cydalor.polymorphicads.dto.app;

public class AppInfo {

    private String urlScheme;
    private int installed;

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String urlSchema) {
        this.urlScheme = urlSchema;
    }

    public int getInstalled() {
        return installed;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }
}
