package jp.co.cydalor.polymorphicads.request.ad;

import android.support.annotation.Nullable;

import java.util.List;

import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.constant.BooleanFlag;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

/**
 * Parsed ad response, filled by AdCodec.parseResponse.
 */
public class AdResponse extends DefaultApiResponse {

    private List<FSAdDto> ads;
    /**
     * Raw "isp" value, which stays 0 when the key is absent.
     */
    private int singlePublisher;
    private int exclusive;
    private List<AdNetwork> mediationOrder;

    /**
     * @return the ads
     */
    public List<FSAdDto> getAds() {
        return ads;
    }

    /**
     * @param ads the ads to set
     */
    public void setAds(List<FSAdDto> ads) {
        this.ads = ads;
    }

    /**
     * @return true when single publisher is set, otherwise returns false
     */
    public boolean isSinglePublisher() {
        return singlePublisher == BooleanFlag.TRUE.getValue();
    }

    /**
     * @param singlePublisher the single publisher to set
     */
    public void setSinglePublisher(int singlePublisher) {
        this.singlePublisher = singlePublisher;
    }


    /**
     * @return the mediation order
     */
    @Nullable
    public List<AdNetwork> getMediationOrder() {
        return mediationOrder;
    }

    /**
     * Ids are mapped through AdNetwork.fromIds. The getter stays null when the response had no
     * "ntwmo".
     */
    public void setMediationOrder(List<Integer> adNetworkMediationOrder) {
        this.mediationOrder = AdNetwork.fromIds(adNetworkMediationOrder);
    }

    /**
     * @return the exclusive
     */
    public boolean isExclusive() {
        // Only the value 1 counts as exclusive.
        return exclusive == BooleanFlag.TRUE.getValue();
    }
}
