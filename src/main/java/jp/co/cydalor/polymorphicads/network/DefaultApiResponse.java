/*
 * Basic ApiResponse that stores the result code and raw text a parser sets.
 */
package jp.co.cydalor.polymorphicads.network;

import jp.co.cydalor.polymorphicads.constant.ResultCode;

public class DefaultApiResponse implements ApiResponse {

  /**
   * Starts as the UNKNOWN code, so a reply without a resultCode still reports a defined value.
   */
  private int resultCode = ResultCode.UNKNOWN.getCode();
  private String rawResponse;

  public int getResultCode() {

    return this.resultCode;
  }

  @Override
  public void setResultCode(int resultCode) {

    this.resultCode = resultCode;
  }

  @Override
  public String getRawResponse() {

    return this.rawResponse;
  }

  @Override
  public void setRawResponse(String rawResponse) {

    this.rawResponse = rawResponse;
  }
}
