/*
 * ResponseParser that sends an empty JSON body for every request. It maps a reply's resultCode and
 * indented text into the object that createResponse supplies.
 */
package jp.co.cydalor.polymorphicads.network;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser implements ResponseParser {

  @Override
  public JSONObject buildBody(Request request) {

    return new JSONObject();
  }

  @Override
  public ApiResponse parseResponse(JSONObject response) {

    return toResponse(response);
  }

  public ApiResponse createResponse() {

    return null;
  }

  private ApiResponse toResponse(JSONObject response) {

    ApiResponse responseBase = createResponse();
    try {
      // isNull is also true for an absent key, so the code is set only when the key is present and
      // non-null. A non-numeric value throws JSONException, and the method then returns null.
      if (!response.isNull("resultCode")) {
        responseBase.setResultCode(response.getInt("resultCode"));
      }
      responseBase.setRawResponse(response.toString(4));
    } catch (JSONException e) {
      e.printStackTrace();
      responseBase = null;
    }

    return responseBase;
  }
}
