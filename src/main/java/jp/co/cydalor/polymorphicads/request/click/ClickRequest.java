/*
 * Holds a click's transaction id, ad id and position, built through a nested Builder. ClickCodec
 * encodes it as JSON, and toQueryString renders it as a URL query string. The constructor copies
 * the Builder's fields, and the request has getters only.
 */
package jp.co.cydalor.polymorphicads.request.click;

import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class ClickRequest extends BaseRequest {

    private String transactionId;
    private int adId;
    private int pos;

    public ClickRequest(Builder builder) {
        this.idfa = builder.idfa;
        this.transactionId = builder.transactionId;
        this.adId = builder.adId;
        this.pos = builder.pos;
    }

    // --------------------------------------------------
    // Getter
    // --------------------------------------------------
    public String getTransactionId() {
        return transactionId;
    }

    public int getAdId() {
        return adId;
    }

    public int getPos() {
        return pos;
    }

    /**
     * Builds "?transactionId=...&adId=...&pos=..."; for example, id "t1", ad 5 and pos 0 give
     * "?transactionId=t1&adId=5&pos=0", and a null transaction id appears as "null".
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("?")
                .append("transactionId").append("=").append(getTransactionId())
                .append("&")
                .append("adId").append("=").append(getAdId())
                .append("&")
                .append("pos").append("=").append(getPos());
        return sb.toString();
    }

    // --------------------------------------------------
    // Builder
    // --------------------------------------------------
    public static class Builder {

        private String idfa;
        private String transactionId;
        private int adId;
        /**
         * The Builder has no pos setter, so every built request has pos 0.
         */
        private int pos = 0;

        public Builder() {
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setAdId(int adId) {
            this.adId = adId;
            return this;
        }

        public ClickRequest build() {
            // Copies the current values, so later setter calls do not affect requests already
            // built.
            return new ClickRequest(this);
        }

    }
}
