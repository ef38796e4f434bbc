/*
 * Lists the ad networks by numeric id, turns a single id or a mediation order of ids into
 * constants, and gives each network a display name.
 */
package jp.co.cydalor.polymorphicads.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 広告ネットワーク
 */
public enum AdNetwork {
    POLYMORPHICADS(1),
    AD_COLONY(2),
    APP_LOVIN(3),
    UNITY_ADS(4),
    APP_CM(5),
    APP_VADOR(6),
    VUNGLE(7),
    V_AD(8),
    ;

    private int id;

    private AdNetwork(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


    /**
     * idから列挙型を取得する
     *
     * @param id 広告ネットワークID
     * @return 広告ネットワーク
     */
    public static AdNetwork fromId(int id) {
        // Any id outside 1 to 8 returns null.
        switch (id) {
            case 1:
                return POLYMORPHICADS;
            case 2:
                return AD_COLONY;
            case 3:
                return APP_LOVIN;
            case 4:
                return UNITY_ADS;
            case 5:
                return APP_CM;
            case 6:
                return APP_VADOR;
            case 7:
                return VUNGLE;
            case 8:
                return V_AD;
            default:
                return null;
        }
    }

    /**
     * 広告ネットワークIDリストから広告ネットワークリストを取得する
     *
     * @param mediationOrder 広告ネットワークIDリスト
     * @return 広告ネットワークリスト
     */
    public static List<AdNetwork> fromIds(List<Integer> mediationOrder) {
        // Stays null when the input is null or empty, so callers get null rather than an empty
        // list.
        List<AdNetwork> orders = null;
        if (mediationOrder != null && mediationOrder.size() >= 1) {
            orders = new ArrayList<AdNetwork>();
            for (int i = 0; i < mediationOrder.size(); i++) {
                // Each id maps in place, keeping order and length; an unknown id adds a null
                // element, so [3, 9, 1] becomes [APP_LOVIN, null, POLYMORPHICADS]. A null Integer
                // in the list throws NullPointerException when unboxed for fromId.
                orders.add(fromId(mediationOrder.get(i)));
            }

        }
        return orders;
    }

    /**
     * 広告ネットワーク表示名を取得する
     *
     * @return 広告ネットワーク表示名
     */
    public String getDisplayName() {
        // Each constant has its own case, so adding a network needs a case here as well as in
        // fromId.
        switch (this) {
            case POLYMORPHICADS:
                return "Poly";
            case AD_COLONY:
                return "AdColony";
            case APP_LOVIN:
                return "AppLovin";
            case UNITY_ADS:
                return "UnityAds";
            case APP_CM:
                return "AppCM";
            case APP_VADOR:
                return "AppVador";
            case VUNGLE:
                return "Vungle";
            case V_AD:
                return "V-AD";
            default:
                return "";
        }
    }
}
