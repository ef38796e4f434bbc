/*
 * Plain holder for an app's bundle id and version string; the no-argument constructor leaves both
 * null until their setters run.
 */
package jp.co.cydalor.polymorphicads.dto.info;

public class AppInfo {

  private String bundleId;
  private String appVersion;

  public AppInfo() {

  }

  public String getBundleId() {

    return this.bundleId;
  }

  public void setBundleId(String bundleId) {

    this.bundleId = bundleId;
  }

  public String getAppVersion() {

    return this.appVersion;
  }

  public void setAppVersion(String applicationVersion) {

    this.appVersion = applicationVersion;
  }
}
