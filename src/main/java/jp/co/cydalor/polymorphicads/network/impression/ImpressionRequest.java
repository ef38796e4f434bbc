/*
 * Carries the idfa, untId, adId, trnId and ext of an impression call; ImpressionRequestBuilder
 * collects them, build() passes the builder to the constructor, and ImpressionProtocol reads the
 * values back through the getters.
 */
package jp.co.cydalor.polymorphicads.network.impression;

import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class ImpressionRequest extends BaseRequest {

  private String untId;
  private int adId;
  private String trnId;
  private String ext;

  /**
   * Takes every value from the builder at build time, so setter calls on the builder afterwards do
   * not change this request.
   */
  public ImpressionRequest(ImpressionRequestBuilder builder) {
    this.idfa = builder.idfa;
    this.untId = builder.untId;
    this.adId = builder.adId;
    this.trnId = builder.trnId;
    this.ext = builder.ext;
  }

  public String getUntId() {
    return untId;
  }

  public int getAdId() {
    return adId;
  }

  public String getTrnId() {
    return trnId;
  }

  public String getExt() {
    return ext;
  }
  
  public static class ImpressionRequestBuilder {
    private String idfa;
    private String untId;
    /**
     * Stays 0 unless setAdId is called, since an int field cannot be null like the String fields.
     */
    private int adId;
    private String trnId;
    private String ext;

    public ImpressionRequestBuilder setIdfa(String idfa) {
      this.idfa = idfa;
      return this;
    }

    public ImpressionRequestBuilder setUntId(String adUnitId) {
      this.untId = adUnitId;
      return this;
    }

    public ImpressionRequestBuilder setAdId(int adId) {
      this.adId = adId;
      return this;
    }

    public ImpressionRequestBuilder setTrnId(String transactionId) {
      this.trnId = transactionId;
      return this;
    }

    public ImpressionRequestBuilder setExt(String ext) {
      this.ext = ext;
      return this;
    }

    public ImpressionRequest build() {
      return new ImpressionRequest(this);
    }
  }
}
