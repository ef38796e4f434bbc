/*
 * Holds a latitude and a longitude as strings, both empty rather than null until they are set.
 */
package jp.co.cydalor.polymorphicads.dto.ad;

public class GeoLocation {

    private String latitude = "";
    private String longitude = "";

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
