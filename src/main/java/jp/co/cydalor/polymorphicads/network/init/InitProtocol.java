/*
 * Handles the init call: buildBody flattens an InitRequest into a JSON body with nested "disp",
 * "dvc" and "app" objects, and parseResponse reads the server's URL schemes, an active flag and a
 * list of ad network settings into an InitResponse. Unlike the other protocols here, a
 * JSONException in either method makes it return null instead of a partly filled result.
 */
package jp.co.cydalor.polymorphicads.network.init;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitProtocol extends JsonResponseParser {

  @Override
  public ApiResponse createResponse() {
    return new InitResponse();
  }

  @Override
  public JSONObject buildBody(Request request) {
    JSONObject allBodyObject = super.buildBody(request);

    JSONObject dispObject = new JSONObject();
    JSONObject devObject = new JSONObject();
    JSONObject appObject = new JSONObject();

    // getDisplay, getDevice and getApp must be non-null, since each is dereferenced below and a
    // NullPointerException is not caught by the JSONException handler.
    InitRequest initRequest = (InitRequest)request;
    try {
      allBodyObject.put("idfa", initRequest.getIdfa());
      allBodyObject.put("sdkv", initRequest.getSdkVersion());
      allBodyObject.put("os", initRequest.getOsType());
      allBodyObject.put("osv", initRequest.getOsVersion());
      allBodyObject.put("untId", initRequest.getUntId());
      dispObject.put("w", initRequest.getDisplay().getWidth());
      dispObject.put("h", initRequest.getDisplay().getHeight());
      allBodyObject.put("disp", dispObject);
      devObject.put("mkr", initRequest.getDevice().getMaker());
      devObject.put("name", initRequest.getDevice().getName());
      devObject.put("hardv", initRequest.getDevice().getHardwareVersion());
      devObject.put("lang", initRequest.getDevice().getLanguage());
      allBodyObject.put("dvc", devObject);
      appObject.put("bunId", initRequest.getApp().getBundleId());
      appObject.put("appv", initRequest.getApp().getAppVersion());
      allBodyObject.put("app", appObject);
      allBodyObject.put("car", initRequest.getCarrier());
    } catch (JSONException e) {
      Log.e(getClass().toString(), e.getMessage());
      allBodyObject = null;
    }
    return allBodyObject;
  }

  @Override
  public ApiResponse parseResponse(JSONObject object) {
    InitResponse response = null;
    try {
      // The cast requires the parent to return an InitResponse, such as the one createResponse
      // builds; any other type throws ClassCastException.
      response = (InitResponse)super.parseResponse(object);
      List<String> urlSchemas = new ArrayList<>();
      // isNull is true for a missing key as well as an explicit JSON null, so an absent field
      // leaves its response setter uncalled.
      if (!object.isNull("urlScm")) {
        JSONArray urlSchemaArr = object.getJSONArray("urlScm");
        for (int i = 0; i < urlSchemaArr.length(); i++) {
          String urlSchema = urlSchemaArr.getString(i);
          // Index i always equals the list's current size, so add(i, ...) appends; ["a","b"]
          // becomes [a, b].
          urlSchemas.add(i, urlSchema);
        }
        response.setUrlSchemas(urlSchemas);
      }

      if (!object.isNull("auaf")) {
        response.setAdUnitActiveFlag(object.getInt("auaf"));
      }

      if (!object.isNull("adns")) {
        JSONArray adArr = object.getJSONArray("adns");
        List<AdSetting> adNetworks = new ArrayList<>();
      for (int i = 0; i < adArr.length(); i++) {
          AdSetting adDto = new AdSetting();
          // Each array element must be an object; any other element, or a present key whose value
          // cannot be read as the requested type, throws JSONException and the whole response
          // becomes null.
          JSONObject jsonObject = adArr.getJSONObject(i);
          if (!jsonObject.isNull("adnId"))
            adDto.setAdNetwork(jsonObject.getInt("adnId"));

          if (!jsonObject.isNull("medId"))
            adDto.setMediaId(jsonObject.getString("medId"));

          if (!jsonObject.isNull("untId"))
          adDto.setUnitId(jsonObject.getString("untId"));

          if (!jsonObject.isNull("status"))
            adDto.setStatus(jsonObject.getInt("status"));

          adNetworks.add(i, adDto);
        }
        response.setAdNetworks(adNetworks);
      }
    } catch (JSONException e) {
      Log.e(getClass().toString(), e.getMessage());
      response = null;
    }

    return response;
  }
}
