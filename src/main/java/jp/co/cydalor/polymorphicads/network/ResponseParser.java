/*
 * Turns a Request into the JSON POST body and a JSON reply into an ApiResponse for ApiRequestTask.
 */
package jp.co.cydalor.polymorphicads.network;

import org.json.JSONObject;

public interface ResponseParser {
  public JSONObject buildBody(Request request);
  public ApiResponse parseResponse(JSONObject response);
}
