/*
 * Turns a DetectRequest into a JSON body and supplies DetectResponse as the response type for the
 * detect call. buildBody starts from the parent's body and adds the request's fields, while
 * parseResponse leaves all parsing to the parent.
 */
package jp.co.cydalor.polymorphicads.network.detect;

import android.util.Log;

import jp.co.cydalor.polymorphicads.dto.app.AppInfo;
import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the detect body: the idfa plus one {urlScm, ins} entry per AppInfo
 * under "rslt".
 */
public class DetectProtocol extends JsonResponseParser {

  @Override
  public ApiResponse createResponse() {
    return new DetectResponse();
  }

  @Override
  public JSONObject buildBody(Request request) {
    // Keys added below go into the object the parent returned, so they sit beside whatever fields
    // it already put there.
    JSONObject bodyObj = super.buildBody(request);
    JSONArray resultArr = new JSONArray();
    DetectRequest detectRequest = (DetectRequest) request;
    try {
      bodyObj.put("idfa", detectRequest.getIdfa());
      // Entries keep the list's order, and an empty list still yields an empty "rslt" array; a
      // null list throws NullPointerException here, which the JSONException handler does not
      // catch.
      for (AppInfo result : detectRequest.getResults()) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("urlScm", result.getUrlScheme());
        dataObj.put("ins", result.getInstalled());
        resultArr.put(dataObj);
      }
      bodyObj.put("rslt", resultArr);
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
