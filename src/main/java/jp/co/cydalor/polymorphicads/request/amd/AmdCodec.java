/*
 * Encodes an AmdRequest into a JSON body by adding its transaction id, ad id and optional value to
 * the base parser's body under trnId, adId and opt. Replies are decoded into an AmdResponse by the
 * base parser alone.
 */
package jp.co.cydalor.polymorphicads.request.amd;

import android.util.Log;

import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AmdCodec extends JsonResponseParser {

    /**
     * Create API response
     *
     * @return ApiResponse
     */
    @Override
    public ApiResponse createResponse() {
        return new AmdResponse();
    }

    @Override
    public JSONObject buildBody(Request base) {
        JSONObject json = super.buildBody(base);
        // Throws ClassCastException for any Request that is not an AmdRequest.
        AmdRequest request = (AmdRequest) base;
        try {
            json.put("trnId", request.getTransactionId());
            json.put("adId", request.getAdId());
            json.put("opt", request.getOptional());
        } catch (JSONException e) {
            // The body is still returned, without the key from the failing put or any key after
            // it.
            Log.e(getClass().toString(), e.getMessage());
        }
        return json;
    }

    @Override
    public ApiResponse parseResponse(JSONObject json) {
        return super.parseResponse(json);
    }
}
