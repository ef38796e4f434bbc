/*
 * Result of the init call, filled field by field by InitProtocol.parseResponse on top of what
 * DefaultApiResponse holds.
 */
package jp.co.cydalor.polymorphicads.network.init;

import java.util.List;

import jp.co.cydalor.polymorphicads.constant.BooleanFlag;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

public class InitResponse extends DefaultApiResponse {

  private List<String> urlSchemas;
  private int adUnitActiveFlag;
  private List<AdSetting> adNetworks;

  public List<String> getUrlSchemas() {
    return urlSchemas;
  }

  public void setUrlSchemas(List<String> urlSchemas) {
    this.urlSchemas = urlSchemas;
  }

  /**
   * True only when the stored flag equals BooleanFlag.TRUE's value; if "auaf" was absent, the flag
   * keeps its int default of 0.
   */
  public boolean isAdUnitActive() {
    return adUnitActiveFlag == BooleanFlag.TRUE.getValue();
  }

  public void setAdUnitActiveFlag(int adUnitActiveFlag) {
    this.adUnitActiveFlag = adUnitActiveFlag;
  }

  public List<AdSetting> getAdNetworks() {
    return adNetworks;
  }

  public void setAdNetworks(List<AdSetting> adNetworks) {
    this.adNetworks = adNetworks;
  }
}
