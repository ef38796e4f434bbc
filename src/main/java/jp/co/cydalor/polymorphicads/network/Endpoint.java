package jp.co.cydalor.polymorphicads.network;

import jp.co.cydalor.polymorphicads.media.UrlCompat;

public enum Endpoint {

  INIT("/init"),
  DETECT("/init/detect"),
  AD("/ad/request"),
  IMP("/measure/imp"),
  CLICK("/measure/click"),
  VC("/measure/vc"),
  AMD("/measure/amd");

  private String path;

  Endpoint(String path) {

    this.path = path;
  }

  /**
   * Appends the path to the base for the chosen scheme, so AD ends in /ad/request. UrlCompat may
   * still adjust the scheme. The system property polymorphicads.api.base, when set, replaces the
   * base for both schemes.
   */
  public final String buildUrl(boolean isSecure) {

    StringBuilder tmp = new StringBuilder(System.getProperty("polymorphicads.api.base",
        isSecure ? "https://ad.adserver.example/api" : "http://ad.adserver.example/api"));
    tmp.append(this.path);

    return UrlCompat.adjustUrlScheme(tmp.toString());
  }
}
