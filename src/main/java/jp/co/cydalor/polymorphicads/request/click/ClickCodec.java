/*
 * Encodes a ClickRequest into a JSON body by adding transactionId, adId and pos to the base
 * parser's body. Replies are decoded into a ClickResponse by the base parser alone.
 */
package jp.co.cydalor.polymorphicads.request.click;

import android.util.Log;

import jp.co.cydalor.polymorphicads.network.ApiResponse;
import jp.co.cydalor.polymorphicads.network.JsonResponseParser;
import jp.co.cydalor.polymorphicads.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickCodec extends JsonResponseParser {

    /**
     * Create API response
     *
     * @return ApiResponse
     */
    @Override
    public ApiResponse createResponse() {
        return new ClickResponse();
    }

    @Override
    public JSONObject buildBody(Request base) {
        JSONObject json = super.buildBody(base);
        // Throws ClassCastException for any Request that is not a ClickRequest.
        ClickRequest request = (ClickRequest) base;
        try {
            json.put("transactionId", request.getTransactionId());
            json.put("adId", request.getAdId());
            json.put("pos", request.getPos());
        } catch (JSONException e) {
            // The partly filled body is still returned after the error is logged.
            Log.e(getClass().toString(), e.getMessage());
        }
        return json;
    }

    @Override
    public ApiResponse parseResponse(JSONObject json) {
        return super.parseResponse(json);
    }
}
