/*
 * Holds the parameters of an ad request, built once through the nested Builder and read by AdCodec
 * when it writes the JSON body. The Builder gathers values through chained setters and turns the
 * AdFormat and ScreenOrientation enums into int ids. build() hands the Builder to the constructor,
 * which copies every field. The request has getters only, so its values stay as they were at build
 * time.
 */
package jp.co.cydalor.polymorphicads.request.ad;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.ScreenOrientation;
import jp.co.cydalor.polymorphicads.dto.ad.GeoLocation;
import jp.co.cydalor.polymorphicads.dto.ad.InfeedHolder;
import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class AdRequest extends BaseRequest {

    private String sdkVersion;
    private String adUnitId;
    /**
     * Holds the AdFormat id from Builder.setAdType, not the enum itself.
     */
    private int adType;
    private String ipAddress;
    private int lmt;
    private int connectionType;
    /**
     * Holds the ScreenOrientation value as an int.
     */
    private int screenOrientation;
    /**
     * 1 if the SDK was in test mode when the Builder was created, otherwise 0.
     */
    private int testMode;
    /**
     * AdCodec reads latitude and longitude from this without a null check, so it must be set
     * before encoding.
     */
    private GeoLocation geo;
    /**
     * Optional; null leaves the ext key out of the request body.
     */
    private InfeedHolder extra;

    /**
     * Copies every builder field, so later builder changes do not affect this request. The
     * builder's idfa goes into the inherited idfa field.
     */
    public AdRequest(Builder builder) {
        this.idfa = builder.idfa;
        this.sdkVersion = builder.sdkVersion;
        this.adUnitId = builder.adUnitId;
        this.adType = builder.adType;
        this.ipAddress = builder.ipAddress;
        this.geo = builder.geo;
        this.lmt = builder.lmt;
        this.connectionType = builder.connectionType;
        this.screenOrientation = builder.screenOrientation;
        this.testMode = builder.testMode;
        this.extra = builder.extra;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getAdType() {
        return adType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getLmt() {
        return lmt;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public int getTestMode() {
        return testMode;
    }

    public GeoLocation getGeo() {
        return geo;
    }

    public InfeedHolder getExtra() {
        return extra;
    }

    public static class Builder {

        private String idfa;
        private String sdkVersion;
        private String adUnitId;
        private int adType;
        private String ipAddress;
        /**
         * Int fields that are never set, such as lmt and connectionType, default to 0.
         */
        private int lmt;
        private int connectionType;
        private int screenOrientation;
        private GeoLocation geo;
        private int testMode;
        private InfeedHolder extra;

        public Builder() {
            // Test mode is sampled once here and has no setter, so toggling it after the builder
            // is created does not change this request.
            testMode = PolymorphicAds.isTestMode() ? 1 : 0;
        }

        public Builder setIdfa(String idfa) {
            this.idfa = idfa;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setAdType(AdFormat adUnitType) {
            // Only the id is kept; passing a null format throws NullPointerException.
            this.adType = adUnitType.getId();
            return this;
        }

        public Builder setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder setGeo(GeoLocation geo) {
            this.geo = geo;
            return this;
        }

        public Builder setLmt(int lmt) {
            this.lmt = lmt;
            return this;
        }

        public Builder setConnectionType(int connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder setScreenOrientation(ScreenOrientation screenOrientation) {
            // Stores getValue(); passing a null orientation throws NullPointerException.
            this.screenOrientation = screenOrientation.getValue();
            return this;
        }

        public Builder setExtra(InfeedHolder extra) {
            this.extra = extra;
            return this;
        }

        public AdRequest build() {
            // Each call creates a new AdRequest, so one builder can produce several requests.
            return new AdRequest(this);
        }
    }
}
