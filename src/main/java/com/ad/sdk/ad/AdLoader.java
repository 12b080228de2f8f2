/*
 * Tracks the ad unit names of one ad type, queues them, starts their loads and schedules a retry
 * after each failure. AdManager adds and removes names together with a loader name, so a unit
 * stays while any loader still references it; the BaseAd objects themselves are looked up by name
 * in UnitRegistry. queueAllUnits copies the registered names into pendingUnits and calls
 * loadPendingUnits, which starts each found unit that is neither displayed nor already in state 1.
 * Results come back through onUnitResult, which updates the unit, then onLoadResult notifies AdSdk
 * listeners and, on failure, posts retryLoad to the main thread after a delay.
 */
package com.ad.sdk.ad;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.BaseAd.AdType;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.base.ThreadUtils;
import com.ad.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 广告加载器
 */
public class AdLoader {

    public static final String TAG = "a";

    private List<String> unitNames = Collections.synchronizedList(new ArrayList<String>());// 单元名
    // 待处理，等待队列(下一个要加载的)
    private List<String> pendingUnits = Collections.synchronizedList(new ArrayList<String>());// 单元名
    // 一个unitName对应多个unitLoader
    private ConcurrentHashMap<String, CopyOnWriteArraySet<String>> unitLoaders = new ConcurrentHashMap<>();
    private AdType adType;

    private final int maxRetries = 3;
    private final int retryDelayMs = 20000;
    /**
     * Reset by queueAllUnits and by any success; it is only compared against maxRetries when
     * loadPendingUnits finds the queue empty.
     */
    private int retryCount = 0;
    private ConcurrentHashMap<String, Integer> failCounts = new ConcurrentHashMap<>();

    AdLoader(AdType adType) {
        this.adType = adType;
    }

    /**
     * Returns false when the name is already present; the loader name is still recorded, so the
     * unit stays until every loader that added it removes it.
     */
    public boolean addUnit(@NonNull String unitLoader, @NonNull String unitName) {
        boolean isAdded;
        // 添加新的广告单元
        if (!unitNames.contains(unitName)) {
            isAdded = unitNames.add(unitName);
            if (unitLoaders.containsKey(unitName)) {
                unitLoaders.get(unitName).add(unitLoader);
            } else {
                CopyOnWriteArraySet<String> loaderNames = new CopyOnWriteArraySet<>();
                loaderNames.add(unitLoader);
                unitLoaders.put(unitName, loaderNames);
            }
        } else {
            isAdded = false;
            unitLoaders.get(unitName).add(unitLoader);
            Logger.info(TAG, "AD_LOADER_PLAYER", " pushUnit: already existed ");
        }
        Logger.info(TAG, "AD_LOADER_PLAYER", " pushUnit: loader units " + unitNames.toString());
        return isAdded;
    }

    public boolean removeUnit(@NonNull String unitLoader, @NonNull String unitName) {
        boolean isRemoved = false;
        // A loader name that never added this unit leaves the set unchanged, so the call returns
        // false.
        if (unitNames.contains(unitName) && unitLoaders.containsKey(unitName)) {
            CopyOnWriteArraySet<String> loaderNames = unitLoaders.get(unitName);
            if (loaderNames != null) {
                loaderNames.remove(unitLoader);
                // 没有加载器引用时移除该单元
                if (loaderNames.isEmpty()) {
                    unitLoaders.remove(unitName);
                    isRemoved = unitNames.remove(unitName);
                    // The BaseAd leaves UnitRegistry only when the last loader reference goes, so
                    // a unit shared by two configs survives removal by one of them.
                    UnitRegistry.getInstance().removeUnit(unitName);
                }
            }
        }
        Logger.info(TAG, "AD_LOADER_PLAYER", "removeUnit after: loader list " + unitNames.toString());
        return isRemoved;
    }


    /**
     * 将所有单元加入待加载队列并开始加载
     */
    public void queueAllUnits() {
        // Every full queue, such as from reloadAll or each addUnits call, starts with a fresh
        // retry budget.
        retryCount = 0;
        failCounts.clear();
        if (unitNames.size() > 0) {
            for (int i = 0; i < unitNames.size(); i++) {
                String unitName = unitNames.get(i);
                if (!pendingUnits.contains(unitName)) {// 已在待加载队列中的不重复加入
                    pendingUnits.add(unitName);
                }
            }
            loadPendingUnits();
        } else {
            // With no units at all, listeners get one failure and no retry is scheduled.
            AdSdk.getInstance().notifyListeners(false, "loading... unit");
        }
    }


    public void loadPendingUnits() {
        if (pendingUnits.size() > 0) {
            for (String unitName : pendingUnits) {
                // 取对应单元对象
                BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
                // Displayed units and units already in state 1 are skipped, so the repeated
                // queueAllUnits calls AdManager makes while adding units do not restart a load in
                // progress.
                if (baseAd != null && !baseAd.isDisplayed() && !baseAd.hasState(1)) {
                    failCounts.put(unitName, 0);
                    Logger.info(TAG, "ADVERTISING", "loadTaskWorking: unit:" + unitName + " mAdType:" + adType +
                            " loading.");
                    baseAd.setState(1);
                    baseAd.markLoadStart();
                }
            }
        } else {
            if (retryCount < maxRetries) {
                // An empty queue is reported as a failure for the first registered name, which
                // also schedules a retry for it; once retryCount reaches 3 this branch stops
                // reporting.
                onLoadResult(false, unitNames.size() > 0 ? unitNames.get(0) : "", "all no ads found.");
            }
        }
    }

    /**
     * Restarts a unit without the displayed and state checks of loadPendingUnits; a unit no longer
     * registered when the delay runs out is ignored.
     */
    private static void retryLoad(String unitName) {
        BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
        if (baseAd != null) {
            baseAd.setState(1);
            baseAd.markLoadStart();
        }
    }

    public void onLoadResult(boolean result, String unitName, String msg) {
        if (result) {
            Logger.info(TAG, "ADVERTISING", "loaded: mAdType:" + this.adType + " [success]");
            AdSdk.getInstance().notifyListeners(true, msg);
            retryCount = 0;
        } else {
            Logger.warn(TAG, "ADVERTISING", "loaded: mAdType:" + this.adType + " [unsuccessful]");
            AdSdk.getInstance().notifyListeners(false, msg);
            retryCount++;
            // failCount only feeds the log; an unknown unit shows maxRetries.
            int failCount = failCounts.containsKey(unitName) ? failCounts.get(unitName) : maxRetries;
            // The 20000 ms default applies only to an unregistered name; a registered unit's own
            // retry delay replaces it.
            long delayTime = retryDelayMs;
            // 拿最新的时间
            BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
            if (baseAd != null) {
                delayTime = baseAd.getRetryDelayMillis();
            }
            Logger.info(TAG, "ADVERTISING", "loaded: mAdType:" + this.adType + " =>重新加载！"
                    + failCount + " delayTime: " + delayTime);
            // A retry is posted on each failure whatever retryCount is, so a failing unit is
            // retried after every delay.
            ThreadUtils.runOnMainThreadDelayed(()->retryLoad(unitName), delayTime);
        }
    }


    public void onUnitResult(boolean result, String unitName) {
        BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
        // A unit missing from UnitRegistry gets no state change and no listener callback.
        if (baseAd != null) {
            if (result) {
                // Marking the unit displayed makes later loadPendingUnits passes skip it until
                // stopAllUnits clears the flag.
                baseAd.setState(2);
                baseAd.setDisplayed(true);
                onLoadResult(true, unitName, "");
            } else {
                baseAd.setDisplayed(false);
                baseAd.setState(16);
                onLoadResult(false, unitName, "");
            }
        }
    }


    public void stopAllUnits() {
        // Clearing the displayed flag makes each unit eligible again for loadPendingUnits;
        // reloadAll calls this just before queueAllUnits.
        for (int i = 0; i < unitNames.size(); i++) {
            String unitName = unitNames.get(i);
            // 取对应单元对象
            BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
            if (baseAd != null) {
                baseAd.setDisplayed(false);
            }
        }
    }
}
