/*
 * Builds the view-confirm call's JSON body, holding the transaction id and the ViewRate id, and
 * names ViewConfirmResponse as its response type, while parsing stays with the parent.
 */
package jp.co.cydalor.polymorphicads.network.viewconfirm;

import android.util.Log;

import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewConfirmProtocol extends JsonResponseParser {

  @Override
  public ApiResponse createResponse() {
    return new ViewConfirmResponse();
  }

  @Override
  public JSONObject buildBody(Request request) {
    JSONObject bodyObj = super.buildBody(request);
    ViewConfirmRequest vcRequest = (ViewConfirmRequest)request;
    try {
      bodyObj.put("trnId", vcRequest.getTransactionId());
      // "tpt" carries the ViewRate's getId value, not the object itself, and a null
      // trackProgressType throws NullPointerException, which the catch does not cover.
      bodyObj.put("tpt", vcRequest.getTrackProgressType().getId());
    } catch (JSONException e) {
      Log.e(getClass().toString(), e.getMessage());
    }
    return bodyObj;
  }

  @Override
  public ApiResponse parseResponse(JSONObject object) {
    return super.parseResponse(object);
  }
}
