/*
 * Holds one ad's data and makes it Parcelable, so the dialog fragments can pass it through their
 * argument bundles. The Parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them, ints and strings alike. The content type travels as its int id. The
 * other methods are plain getters and setters, and company, appearRange and mediaId are set here
 * and carried through the parcel.
 */
package jp.co.cydalor.polymorphicads.dto.ad;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.cydalor.polymorphicads.constant.CreativeType;

public class FSAdDto implements Parcelable {

    private int adId;
    /**
     * Stored as the enum and parceled as CreativeType's int id.
     */
    private CreativeType adContentType;
    private String transactionId;
    private String clickUrl;
    private String contentData;

    private String movieIcon;
    private String movieBanner;

    private int buttonType;
    private String buttonText;

    private String title;
    private String body;
    private String company;
    private int retentionFlag;

    private String urlSchema;
    private int reloadTime;

    private int appearRange;
    private int isInternal;
    private String mediaId;

    /**
     * The fields start as 0 or null until the setters fill them.
     */
    public FSAdDto() {}

    /**
     * Reads the values in the same order writeToParcel writes them. Adding or moving a field means
     * changing both methods the same way, or later values land in the wrong fields.
     */
    public FSAdDto(Parcel in) {
        this.adId = in.readInt();
        // The int id is turned back into the enum through CreativeType.fromId.
        this.adContentType = CreativeType.fromId(in.readInt());
        this.transactionId = in.readString();
        this.clickUrl = in.readString();
        this.contentData = in.readString();
        this.movieIcon = in.readString();
        this.movieBanner = in.readString();
        this.buttonType = in.readInt();
        this.buttonText = in.readString();
        this.title = in.readString();
        this.body = in.readString();
        this.company = in.readString();
        this.retentionFlag = in.readInt();
        this.urlSchema = in.readString();
        this.reloadTime = in.readInt();
        this.appearRange = in.readInt();
        this.isInternal = in.readInt();
        this.mediaId = in.readString();
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public CreativeType getAdContentType() {
        return adContentType;
    }

    public void setAdContentType(CreativeType adContentType) {
        this.adContentType = adContentType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionID) {
        this.transactionId = transactionID;
    }

    public String getContentData() {
        return contentData;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public int getRetentionFlag() {
        return retentionFlag;
    }

    public void setRetentionFlag(int retentionFlag) {
        this.retentionFlag = retentionFlag;
    }

    public String getUrlSchema() {
        return urlSchema;
    }

    public void setUrlSchema(String urlSchema) {
        this.urlSchema = urlSchema;
    }

    public int getReloadTime() {
        return reloadTime;
    }

    public void setReloadTime(int reloadTime) {
        this.reloadTime = reloadTime;
    }

    public void setAppearRange(int appearRange) {
        this.appearRange = appearRange;
    }

    public String getMovieIcon() {
        return movieIcon;
    }

    public void setMovieIcon(String movieIcon) {
        this.movieIcon = movieIcon;
    }

    public String getMovieBanner() {
        return movieBanner;
    }

    public void setMovieBanner(String movieBanner) {
        this.movieBanner = movieBanner;
    }

    public int getButtonType() {
        return buttonType;
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public int getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(int isInternal) {
        this.isInternal = isInternal;
    }

    public void setMediaId(String mediaId) { this.mediaId = mediaId; }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.adId);
        // adContentType must be set before parceling, because its id is read here.
        dest.writeInt(adContentType.getId());
        dest.writeString(transactionId);
        dest.writeString(clickUrl);
        dest.writeString(contentData);
        dest.writeString(movieIcon);
        dest.writeString(movieBanner);
        dest.writeInt(buttonType);
        dest.writeString(buttonText);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(company);
        dest.writeInt(retentionFlag);
        dest.writeString(urlSchema);
        dest.writeInt(reloadTime);
        dest.writeInt(appearRange);
        dest.writeInt(isInternal);
        dest.writeString(mediaId);
    }


    /**
     * Parcelable requires this static CREATOR. getParcelable in the dialog fragments uses it to
     * rebuild the ad through the Parcel constructor.
     */
    public static final Creator<FSAdDto> CREATOR = new Creator<FSAdDto>() {
        public FSAdDto createFromParcel(Parcel in) {
            return new FSAdDto(in);
        }

        // Makes an array of the given size with every slot null.
        public FSAdDto[] newArray(int size) {
            return new FSAdDto[size];
        }
    };
}
