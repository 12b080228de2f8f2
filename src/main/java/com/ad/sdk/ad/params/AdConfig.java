/*
 * Banner settings read by BannerAd; the no-argument constructor leaves every value 0.
 */
package com.ad.sdk.ad.params;

/**
 * 横幅广告参数，时间单位为秒
 */
public class AdConfig extends AdParams {
    /**
     * 1 puts the banner at the top, any other value at the bottom.
     */
    private int placeType;
    /**
     * In dp; 0 or less means 50.
     */
    private int adHeight;
    private int startDelay;
    /**
     * A positive value hides the banner that many seconds after the start delay.
     */
    private int showTime;
    /**
     * A positive value reloads the banner at this interval.
     */
    private int refreshTime;

    public AdConfig() {
    }

    public AdConfig(int placeType, int adHeight, int startDelay, int showTime, int refreshTime) {
        this.placeType = placeType;
        this.adHeight = adHeight;
        this.startDelay = startDelay;
        this.showTime = showTime;
        this.refreshTime = refreshTime;
    }

    public int getPlaceType() {
        return placeType;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public int getShowTime() {
        return showTime;
    }

    public int getRefreshTime() {
        return refreshTime;
    }
}
