/*
 * Carries a transaction id, an ad id and an optional value of any type for AmdCodec to encode. A
 * nested Builder collects these values, and its build() passes the Builder to the constructor,
 * which copies the fields.
 */
package jp.co.cydalor.polymorphicads.request.amd;

import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class AmdRequest extends BaseRequest {

    private String transactionId;
    private int adId;
    /**
     * Any object; AmdCodec puts it under opt exactly as given.
     */
    private Object optional;

    public AmdRequest(Builder builder) {
        this.idfa = builder.idfa;
        this.transactionId = builder.transactionId;
        this.adId = builder.adId;
        this.optional = builder.optional;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getAdId() {
        return adId;
    }

    public Object getOptional() {
        return optional;
    }

    public static class Builder {

        private String idfa;
        private String transactionId;
        private int adId;
        private Object optional;

        public Builder() {
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        /**
         * An ad id that is never set stays 0.
         */
        public Builder setAdId(int adId) {
            this.adId = adId;
            return this;
        }

        public Builder setOptional(Object optional) {
            this.optional = optional;
            return this;
        }

        public AmdRequest build() {
            // Each call creates a separate request holding the Builder's current values.
            return new AmdRequest(this);
        }
    }
}
