package com.ad.sdk.ad.core;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * 核心广告封装
 */
public abstract class BaseAd {

    public enum AdType {
        NATIVE("native"),
        BANNER("banner"),
        INTERSTITIAL("interstitial"),
        REWARDED_VIDEO("rewarded_video");

        private String typeName;

        AdType(String typeName) {
            this.typeName = typeName;
        }

        @NonNull
        public String toString() {
            return typeName;
        }
    }

    public final String logTag = this.getClass().getSimpleName();

    //广告状态位
    private int state = 0;
    private long loadingTimeMillis = 0;
    private boolean displayed = false;
    protected long requestTimeMillis = 0;
    protected String extraData = "";

    protected String adSource;
    private String adUnitId = null;   //广告aid，主要用于上报
    protected int retryCount;

    @Nullable
    private WeakReference<Activity> activityRef = null; //显示广告的activity的弱引用

    private int priority = -1;

    /**
     * Only a weak reference is held, so the ad does not keep the activity alive; getActivity
     * returns null once it is collected.
     */
    public BaseAd(@NonNull Activity activity, @NonNull String adUnitId) {
        this.adUnitId = adUnitId;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Accepts exactly the strings returned by AdType.toString; any other name gives null. A null
     * name throws, because switch on a null String does.
     */
    @Nullable
    public static AdType parseAdType(String adTypeName) {
        AdType type = null;
        switch (adTypeName) {
            case "native":
                type = AdType.NATIVE;
                break;
            case "banner":
                type = AdType.BANNER;
                break;
            case "interstitial":
                type = AdType.INTERSTITIAL;
                break;
            case "rewarded_video":
                type = AdType.REWARDED_VIDEO;
                break;
        }
        return type;
    }

    /**
     * 返回广告类型
     */
    public abstract BaseAd.AdType getAdType();

    /**
     * 显示广告
     *
     * @return  是否显示成功
     */
    public abstract boolean show();

    /**销毁广告*/
    public abstract void destroy();

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * True if any bit of compareState is set. setState replaces the whole value, so only the last
     * state passed in is kept, e.g. setState(8) clears 4.
     */
    public boolean hasState(int compareState) {
        return (state & compareState) != 0;
    }

    /**
     * Clears state bits and the displayed flag only; timing fields and retryCount are kept.
     */
    public void reset() {
        this.state = 0;
        setDisplayed(false);
    }

    /**
     * Zeroing requestTimeMillis makes getRequestElapsed return "0" until markRequestStart.
     * loadingTimeMillis holds a start timestamp until recordLoadingTime turns it into a duration.
     */
    public void markLoadStart() {
        this.requestTimeMillis = 0;
        this.loadingTimeMillis = System.currentTimeMillis();
    }

    public String recordLoadingTime() {
        // Overwrites the start time with the duration, so this must run once per markLoadStart; a
        // second call would subtract a duration, not a start time.
        this.loadingTimeMillis = System.currentTimeMillis() - loadingTimeMillis;
        Logger.info(logTag, "loadingTime", String.valueOf(loadingTimeMillis));
        return String.valueOf(loadingTimeMillis);
    }

    public String getLoadingTime() {
        return String.valueOf(loadingTimeMillis);
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    /**
     * 重新请求延时时间
     */
    public long getRetryDelayMillis() {
        // 2^min(6, retryCount) seconds: 0 -> 1000 ms, 3 -> 8000 ms, 6 or more -> 64000 ms.
        return TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
    }

    public String getAdSource() {
        return adSource;
    }

    public void markRequestStart() {
        this.requestTimeMillis = System.currentTimeMillis();
    }

    /**
     * 请求流程总耗时
     */
    public String getRequestElapsed() {
        if (requestTimeMillis <= 0) {
            return String.valueOf(requestTimeMillis);
        } else {
            return String.valueOf(System.currentTimeMillis() - requestTimeMillis);
        }
    }

    /**
     * 播广告时携带的扩展信息
     */
    public @NonNull String getExtraData() {
        return extraData;
    }

    public void setExtraData(@NonNull String info) {
        this.extraData = info;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    public Activity getActivity() {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        return activity;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
