/*
 * Encodes an ad request into a JSON body and decodes the server's JSON reply into an AdResponse
 * that holds a list of FSAdDto ads, a single-publisher flag and an optional mediation order.
 * buildBody starts from the base parser's body and adds the AdRequest fields under short keys,
 * with the in-feed layout settings nested inside an ext value. parseResponse lets the base parser
 * build the response object, then fills it from the isp, ads and ntwmo keys, reading each optional
 * key only when it is present and not JSON null. JSON errors are logged: encoding then returns
 * what was built so far, while decoding returns null.
 */
package jp.co.cydalor.polymorphicads.request.ad;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.constant.CreativeType;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.dto.ad.InfeedConfig;
import jp.co.cydalor.polymorphicads.dto.ad.InfeedHolder;
import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCodec extends JsonResponseParser {

    /**
     * Create API response
     *
     * @return ApiResponse
     */
    @Override
    public ApiResponse createResponse() {
        // parseResponse casts the result of super.parseResponse to AdResponse, so this factory has
        // to keep returning an AdResponse.
        return new AdResponse();
    }

    @Override
    public JSONObject buildBody(Request base) {
        JSONObject json = super.buildBody(base);
        JSONObject geoJson = new JSONObject();
        JSONObject extraJson = new JSONObject();
        JSONObject infeedJson = new JSONObject();
        JSONObject infeedSizeJson = new JSONObject();
        // The cast throws ClassCastException for any Request that is not an AdRequest, so this
        // codec only pairs with AdRequest.
        AdRequest request = (AdRequest) base;
        try {
            json.put("idfa", request.getIdfa());
            json.put("sdkv", request.getSdkVersion());
            json.put("untId", request.getAdUnitId());
            json.put("adTp", request.getAdType());
            json.put("ip", request.getIpAddress());
            // getGeo() is read without a null check, so an AdRequest needs a geo location before
            // it is encoded.
            geoJson.put("lat", request.getGeo().getLatitude());
            geoJson.put("lng", request.getGeo().getLongitude());
            json.put("geo", geoJson);
            json.put("scrOri", request.getScreenOrientation());
            json.put("lmt", request.getLmt());
            json.put("cnnTp", request.getConnectionType());
            json.put("tst", request.getTestMode());
            // The ext entry is added only when both the holder and its in-feed config are present;
            // otherwise the body has no ext key at all.
            InfeedHolder extra = request.getExtra();
            if (extra != null) {
                InfeedConfig infeed = extra.getInfeed();
                if (infeed != null) {
                    infeedJson.put("bcls", infeed.getDescription());
                    // Width and height go into a nested bsz object; for example, a 320 by 100 body
                    // becomes {"w":320,"h":100}.
                    infeedSizeJson.put("w", infeed.getBodySize().getWidth());
                    infeedSizeJson.put("h", infeed.getBodySize().getHeight());
                    infeedJson.put("bsz", infeedSizeJson);
                    infeedJson.put("isz", infeed.getImageSize());
                    infeedJson.put("lo", infeed.getViewType());
                    infeedJson.put("ipos", infeed.getPositionType());
                    extraJson.put("inf", infeedJson);
                    // ext is sent as the string form of {"inf":{...}}, not as a nested object, so
                    // the server receives it as a JSON-encoded string.
                    json.put("ext", extraJson.toString());
                }
            }
        } catch (JSONException e) {
            // On failure the partly filled body is still returned, and every key put before the
            // failing one stays in it.
            Log.e(getClass().toString(), e.getMessage());
        }
        return json;
    }

    @Override
    public ApiResponse parseResponse(JSONObject json) {
        AdResponse response = null;
        try {
            response = (AdResponse) super.parseResponse(json);
            // Starts empty so that setAds always receives a list, even when the reply has no ads
            // key.
            List<FSAdDto> fsAdDtoList = new ArrayList<>();
            // Response isSinglePublisher
            if (!json.isNull("isp")) {
                response.setSinglePublisher(json.getInt("isp"));
            }
            // Response ads
            if (!json.isNull("ads")) {
                JSONArray fsAdDtoJsonArray = json.getJSONArray("ads");
                // Every array element must be an object; a non-object element throws
                // JSONException, and the whole reply then decodes to null.
                for (int i = 0; i < fsAdDtoJsonArray.length(); i++) {
                    FSAdDto fsAdDto = new FSAdDto();
                    JSONObject fsAdJson = fsAdDtoJsonArray.getJSONObject(i);
                    // isNull is true both for a missing key and for an explicit null, so absent
                    // fields keep the FSAdDto defaults.
                    if (!fsAdJson.isNull("adId")) {
                        fsAdDto.setAdId(fsAdJson.getInt("adId"));
                    }
                    if (!fsAdJson.isNull("acttt")) {
                        fsAdDto.setAdContentType(CreativeType.fromId(fsAdJson.getInt("acttt")));
                    }
                    if (!fsAdJson.isNull("trnId")) {
                        fsAdDto.setTransactionId(fsAdJson.getString("trnId"));
                    }
                    if (!fsAdJson.isNull("cttDt")) {
                        fsAdDto.setContentData(fsAdJson.getString("cttDt"));
                    }
                    if (!fsAdJson.isNull("ttl")) {
                        fsAdDto.setTitle(fsAdJson.getString("ttl"));
                    }
                    if (!fsAdJson.isNull("bdy")) {
                        fsAdDto.setBody(fsAdJson.getString("bdy"));
                    }
                    if (!fsAdJson.isNull("cmpny")) {
                        fsAdDto.setCompany(fsAdJson.getString("cmpny"));
                    }
                    if (!fsAdJson.isNull("clcUrl")) {
                        fsAdDto.setClickUrl(fsAdJson.getString("clcUrl"));
                    }
                    if (!fsAdJson.isNull("rtntn")) {
                        fsAdDto.setRetentionFlag(fsAdJson.getInt("rtntn"));
                    }
                    if (!fsAdJson.isNull("urlScm")) {
                        fsAdDto.setUrlSchema(fsAdJson.getString("urlScm"));
                    }
                    if (!fsAdJson.isNull("rldTm")) {
                        fsAdDto.setReloadTime(fsAdJson.getInt("rldTm"));
                    }
                    if (!fsAdJson.isNull("aprRng")) {
                        fsAdDto.setAppearRange(fsAdJson.getInt("aprRng"));
                    }
                    if (!fsAdJson.isNull("miconUrl")) {
                        fsAdDto.setMovieIcon(fsAdJson.getString("miconUrl"));
                    }
                    if (!fsAdJson.isNull("mbrUrl")) {
                        fsAdDto.setMovieBanner(fsAdJson.getString("mbrUrl"));
                    }
                    if (!fsAdJson.isNull("btyp")) {
                        fsAdDto.setButtonType(fsAdJson.getInt("btyp"));
                    }
                    if (!fsAdJson.isNull("btxt")) {
                        fsAdDto.setButtonText(fsAdJson.getString("btxt"));
                    }
                    if (!fsAdJson.isNull("clcUrl")) {
                        fsAdDto.setClickUrl(fsAdJson.getString("clcUrl"));
                    }
                    if (!fsAdJson.isNull("isin")) {
                        fsAdDto.setIsInternal(fsAdJson.getInt("isin"));
                    }
                    if (!fsAdJson.isNull("mMediaId")) {
                        fsAdDto.setMediaId(fsAdJson.getString("mMediaId"));
                    }
                    // Ads are appended in array order, so index i of the list matches element i of
                    // the ads array.
                    fsAdDtoList.add(fsAdDto);
                }
            }

            // Response mediation order
            if (!json.isNull("ntwmo")) {
                JSONArray orders = json.getJSONArray("ntwmo");
                List<Integer> mediationOrder = new ArrayList<>();
                for (int i = 0; i < orders.length(); i++) {
                    // getInt throws JSONException for an element that is not a number, which turns
                    // the whole response into null.
                    Integer order = orders.getInt(i);
                    // Inserting at index i is the same as appending, because the list holds
                    // exactly i items at this point; for example, [3,1] yields [3,1].
                    mediationOrder.add(i, order);
                }
                // The raw ids are passed on, and AdResponse converts them with AdNetwork.fromIds;
                // without ntwmo the mediation order stays null.
                response.setMediationOrder(mediationOrder);
            }
            response.setAds(fsAdDtoList);
        } catch (JSONException e) {
            Log.e(getClass().toString(), e.getMessage());
            // Drops the partly filled response, so callers get null for any malformed reply rather
            // than an object with some fields missing.
            response = null;
        }
        return response;
    }
}
