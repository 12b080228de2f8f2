/*
 * Holds the display settings of a native ad: show mode, shade style and timing, close button size
 * and a placeholder string. Every field is set through a setter and defaults to FULL_SCREEN, zero
 * or null. UnitNativeActivity reads the shade start and stay times, in seconds, to show and hide
 * its shade view.
 */
package com.ad.sdk.ad.params;

/**
 * 原生广告参数类
 */
public class NativeParams extends AdParams {

    private AdShowType adShowType = AdShowType.FULL_SCREEN;// 广告的显示效果：全屏显示或不满屏
    private int shadeType;//蒙层展示形式
    private int shadeStartTime;// 蒙层开始时间
    /**
     * The default of 0 turns off shade scheduling in UnitNativeActivity, whatever the start time.
     */
    private int shadeStayTime;//蒙层停留时间

    private int closeButtonSize;

    private String adPlaceholder;
    private int shadeIntervalTime;//蒙板出现间隔时长
    private int shadeTime;//蒙板出现持续时长

    public String getAdPlaceholder() {
        return adPlaceholder;
    }

    public int getShadeType() {
        return shadeType;
    }

    /**
     * Read in seconds: UnitNativeActivity multiplies it by 1000 for the delay before showing the
     * shade, and adds the stay time for the hide.
     */
    public int getShadeStartTime() {
        return shadeStartTime;
    }

    public int getShadeStayTime() {
        return shadeStayTime;
    }

    public AdShowType getAdShowType() {
        return adShowType;
    }

    public int getShadeIntervalTime() {
        return shadeIntervalTime;
    }

    public int getShadeTime() {
        return shadeTime;
    }

    @Override
    public String toString() {
        return "NativeParams{" +
                "adShowType=" + adShowType +
                ", closeButtonSize=" + closeButtonSize +
                ", shadeType=" + shadeType +
                ", shadeStartTime=" + shadeStartTime +
                ", shadeStayTime=" + shadeStayTime +
                ", adPlaceholder='" + adPlaceholder + '\'' +
                ", shadeIntervalTime=" + shadeIntervalTime +
                ", shadeTime=" + shadeTime +
                '}';
    }

    public void setAdShowType(AdShowType adShowType) {
        this.adShowType = adShowType;
    }

    public void setCloseButtonSize(int closeButtonSize) {
        this.closeButtonSize = closeButtonSize;
    }

    public void setShadeType(int shadeType) {
        this.shadeType = shadeType;
    }

    public void setShadeStartTime(int shadeStartTime) {
        this.shadeStartTime = shadeStartTime;
    }

    public void setShadeStayTime(int shadeStayTime) {
        this.shadeStayTime = shadeStayTime;
    }

    public void setAdPlaceholder(String adPlaceholder) {
        this.adPlaceholder = adPlaceholder;
    }

    public void setShadeIntervalTime(int shadeIntervalTime) {
        this.shadeIntervalTime = shadeIntervalTime;
    }

    public void setShadeTime(int shadeTime) {
        this.shadeTime = shadeTime;
    }

    public enum AdShowType {
        FULL_SCREEN,
        SCREEEN;
    }
}
