/*
 * The result object a ResponseParser fills: a numeric result code and the raw response text.
 */
package jp.co.cydalor.polymorphicads.network;

public interface ApiResponse {

  public void setResultCode(int resultCode);

  void setRawResponse(String rawResponse);

  String getRawResponse();
}
