/*
 * Holds one ad network's settings: the network, resolved from its numeric id through
 * AdNetwork.fromId, plus media and unit ids and a status code in which 0 means success.
 */
package jp.co.cydalor.polymorphicads.dto.info;

import jp.co.cydalor.polymorphicads.constant.AdNetwork;

public class AdSetting {

  private AdNetwork adNetwork;

  private String mediaId;
  private String unitId;
  private int status;

  public AdNetwork getAdNetwork() {

    return this.adNetwork;
  }

  public void setAdNetwork(int adNetworkId) {

    this.adNetwork = AdNetwork.fromId(adNetworkId);
  }

  public String getMediaId() {

    return this.mediaId;
  }

  public void setMediaId(String mediaId) {

    this.mediaId = mediaId;
  }

  public String getUnitId() {

    return this.unitId;
  }

  public void setUnitId(String unitId) {

    this.unitId = unitId;
  }

  /**
   * status defaults to 0, so this returns true until setStatus stores a nonzero code.
   */
  public boolean isSuccess() {

    return status == 0;
  }

  public void setStatus(int status) {

    this.status = status;
  }
}
