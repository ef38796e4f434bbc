/*
 * Carries a transaction id and a ViewRate for a view-confirm call; ViewConfirmRequestBuilder
 * collects them, build() passes the builder to the constructor, and ViewConfirmProtocol reads them
 * through the getters.
 */
package jp.co.cydalor.polymorphicads.network.viewconfirm;

import jp.co.cydalor.polymorphicads.constant.ViewRate;
import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class ViewConfirmRequest extends BaseRequest {

  private String transactionId;
  private ViewRate trackProgressType;

  public ViewConfirmRequest(ViewConfirmRequestBuilder builder) {
    this.idfa = builder.reserved;
    this.transactionId = builder.transactionId;
    this.trackProgressType = builder.trackProgressType;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public ViewRate getTrackProgressType() {
    return trackProgressType;
  }

  /**
   * Only the transaction id and track progress type have setters; trackProgressType must be set
   * before build(), since ViewConfirmProtocol calls getId on it.
   */
  public static class ViewConfirmRequestBuilder {

    private String reserved;
    private String transactionId;
    private ViewRate trackProgressType;

    public ViewConfirmRequestBuilder setTransactionId(String transactionId) {
      this.transactionId = transactionId;
      return this;
    }

    public ViewConfirmRequestBuilder setTrackProgressType(ViewRate trackProgressType) {
      this.trackProgressType = trackProgressType;
      return this;
    }

    public ViewConfirmRequest build() {
      return new ViewConfirmRequest(this);
    }
  }
}
