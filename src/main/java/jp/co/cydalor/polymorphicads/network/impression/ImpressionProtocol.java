/*
 * Builds the impression call's JSON body from an ImpressionRequest and names ImpressionResponse as
 * its response type, while parsing stays with the parent.
 */
package jp.co.cydalor.polymorphicads.network.impression;

import android.util.Log;

import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionProtocol extends JsonResponseParser {

  @Override
  public ApiResponse createResponse() {
    return new ImpressionResponse();
  }

  @Override
  public JSONObject buildBody(Request request) {
    // The five keys below are added to the parent's body; adId is an int, so it is always present
    // and is 0 if the builder never set it.
    JSONObject bodyObj = super.buildBody(request);
    ImpressionRequest impRequest = (ImpressionRequest)request;
    try {
      bodyObj.put("idfa", impRequest.getIdfa());
      bodyObj.put("untId", impRequest.getUntId());
      bodyObj.put("adId", impRequest.getAdId());
      bodyObj.put("trnId", impRequest.getTrnId());
      bodyObj.put("ext", impRequest.getExt());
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
