/*
 * Holds everything the init call sends: idfa, SDK and OS versions, OS type, untId, screen size,
 * device and app info, and carrier. InitRequestBuilder gathers the values, build() hands the
 * builder to the constructor, and InitProtocol.buildBody reads them back through the getters.
 */
package jp.co.cydalor.polymorphicads.network.init;

import jp.co.cydalor.polymorphicads.constant.OsType;
import jp.co.cydalor.polymorphicads.dto.info.AppInfo;
import jp.co.cydalor.polymorphicads.dto.info.DeviceInfo;
import jp.co.cydalor.polymorphicads.dto.info.ScreenSize;
import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class InitRequest extends BaseRequest {

  private String sdkVersion;
  /**
   * This initializer is always overwritten by the constructor, which copies the builder's osType.
   */
  private int osType = OsType.ANDROID.getValue();
  private String osVersion;
  private String untId;
  private ScreenSize display;
  private DeviceInfo device;
  private String carrier;
  private String reserved;
  private AppInfo app;

  /**
   * References are copied as they are, so the ScreenSize, DeviceInfo and AppInfo objects are
   * shared with the caller; fields the builder never set stay null.
   */
  public InitRequest(InitRequestBuilder builder) {
    this.idfa = builder.idfa;
    this.sdkVersion = builder.sdkVersion;
    this.osType = builder.osType;
    this.osVersion = builder.osVersion;
    this.untId = builder.untId;
    this.display = builder.display;
    this.device = builder.device;
    this.carrier = builder.carrier;
    this.reserved = builder.reserved;
    this.app = builder.app;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public int getOsType() {
    return osType;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getUntId() {
    return untId;
  }

  public ScreenSize getDisplay() {
    return display;
  }

  public DeviceInfo getDevice() {
    return device;
  }

  public String getCarrier() {
    return carrier;
  }

  public AppInfo getApp() {
    return app;
  }

  /**
   * Each setter returns the builder so calls can be chained before build(); a value set twice
   * keeps the last one.
   */
  public static class InitRequestBuilder {

    private String idfa;
    private String sdkVersion;
    private String osVersion;
    private String untId;
    private ScreenSize display;
    private DeviceInfo device;
    private String carrier;
    private String reserved;
    private AppInfo app;
    /**
     * The builder has no setter for osType, so every built request carries OsType.ANDROID's value.
     */
    private int osType = OsType.ANDROID.getValue();

    public InitRequestBuilder setIdfa(String idfa) {
      this.idfa = idfa;
      return this;
    }

    public InitRequestBuilder setSdkVersion(String sdkVersion) {
      this.sdkVersion = sdkVersion;
      return this;
    }

    public InitRequestBuilder setOsVersion(String osVersion) {
      this.osVersion = osVersion;
      return this;
    }

    public InitRequestBuilder setUntId(String adUnitId) {
      this.untId = adUnitId;
      return this;
    }

    public InitRequestBuilder setDisplay(ScreenSize display) {
      this.display = display;
      return this;
    }

    public InitRequestBuilder setDevice(DeviceInfo device) {
      this.device = device;
      return this;
    }

    public InitRequestBuilder setCarrier(String carrier) {
      this.carrier = carrier;
      return this;
    }

    public InitRequestBuilder setApp(AppInfo app) {
      this.app = app;
      return this;
    }

    public InitRequest build() {
      return new InitRequest(this);
    }
  }
}
