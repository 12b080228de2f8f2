// Stand-in for AppLovin MAX (com.applovin.*): the ad object handed to listeners by the stand-in ads.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;

final class StubMaxAd implements MaxAd {
    /**
     * Every ad names this network, whereas real MAX ads name the network that served them.
     */
    static final String NETWORK = "AppLovin";

    private final String adUnitId;
    private final MaxAdFormat format;

    StubMaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    @Override
    public String getNetworkName() {
        return NETWORK;
    }

    @Override
    public String toString() {
        return "MaxAd{" + NETWORK + ", " + format.getLabel() + ", " + adUnitId + "}";
    }
}
