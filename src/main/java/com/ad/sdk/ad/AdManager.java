/*
 * Holds one AdLoader per supported ad type and routes unit configuration and load outcomes to
 * them. addUnits registers each unit name with its type's loader under the config's name, creates
 * and registers the BaseAd in UnitRegistry if none exists yet, then queues that loader;
 * removeUnits releases those references. markLoaded and markFailed forward results to the matching
 * loader, while reloadAll and reloadLoader restart queuing.
 */
package com.ad.sdk.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.ad.core.AdFactory;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.BaseAd.AdType;
import com.ad.sdk.ad.params.UnitConfig;
import com.ad.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 加载器管理器
 */
public class AdManager {

    private static final String TAG = "b";
    /**
     * volatile together with the double check in getInstance stops other threads from seeing a
     * partly built manager; only the first caller constructs it.
     */
    private static volatile AdManager instance;
    @NonNull
    private ConcurrentHashMap<AdType, AdLoader> loaders = new ConcurrentHashMap<>();

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only these four types get a loader, so getLoader returns null for any other AdType and the
     * callers below skip it.
     */
    private AdManager() {
        loaders.put(AdType.REWARDED_VIDEO, new AdLoader(AdType.REWARDED_VIDEO));
        loaders.put(AdType.INTERSTITIAL, new AdLoader(AdType.INTERSTITIAL));
        loaders.put(AdType.NATIVE, new AdLoader(AdType.NATIVE));
        loaders.put(AdType.BANNER, new AdLoader(AdType.BANNER));
    }

    @Nullable
    public AdLoader getLoader(@NonNull AdType adType) {
        return loaders.get(adType);
    }

    public void addUnits(@NonNull UnitConfig config) {
        HashMap<String, AdType> units = config.getUnitTypes();
        if (units.size() > 0) {
            for (Map.Entry<String, AdType> entry : units.entrySet()) {
                if (entry == null) {
                    continue;
                }
                // 取key和对应的value
                AdType adType = entry.getValue();
                String unitName = entry.getKey();
                // Entries with a null type or an empty name are skipped silently; a type without a
                // loader falls through to the log line below.
                if (null != adType && !unitName.isEmpty()) {
                    if (loaders.containsKey(adType)) {
                        AdLoader loader = loaders.get(adType);
                        // 将 unit 放进对应的 Loader 中
                        if (loader != null) {
                            // The config name is stored as the loader reference, so removeUnits
                            // must later pass the same name to release it.
                            loader.addUnit(config.getName(), unitName);
                            // 单元对象不存在时创建并登记
                            BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
                            // An existing BaseAd is reused, so a second config naming the same
                            // unit does not replace its params.
                            if (baseAd == null) {
                                baseAd = AdFactory.createAd(adType, unitName, config.findParams(adType));
                                UnitRegistry.getInstance().addUnit(baseAd);
                            }
                            // 添加完每一个 unit 就处理一次
                            loader.queueAllUnits();
                            continue;
                        }
                    }
                    Logger.info(TAG, "AD_LOADER_PLAYER", " UnitLoader is null");
                }
            }
        } else {
            // An empty unit map only logs; nothing is queued.
            Logger.info(TAG, "AD_LOADER_PLAYER", " setLoaderUnit error");
        }
    }

    /**
     * 从对应的加载器中移除该配置的单元
     */
    public void removeUnits(@NonNull String unitLoader, @NonNull HashMap<String, AdType> units) {
        for (Map.Entry<String, AdType> entry : units.entrySet()) {
            if (entry == null) {
                continue;
            }
            String unitName = entry.getKey();
            AdType adType = entry.getValue();
            AdLoader loader = loaders.get(adType);
            if (loader != null) {
                // Each entry drops only this config's reference; the unit leaves UnitRegistry once
                // no config references it.
                loader.removeUnit(unitLoader, unitName);
            }
        }
    }


    public void reloadAll() {
        for (AdType type :
                loaders.keySet()) {
            AdLoader loader = loaders.get(type);
            if (loader != null) {
                // Clearing displayed flags first lets units that already succeeded load again;
                // reloadLoader skips this step, so its displayed units stay skipped.
                loader.stopAllUnits();
                loader.queueAllUnits();
            }
        }
    }

    public void reloadLoader(AdType adType) {
        if (null != adType) {
            AdLoader loader = loaders.get(adType);
            if (loader != null) {
                loader.queueAllUnits();
            }
        }
    }

    /**
     * 当广告加载成功后会回调此方法
     */
    public void markLoaded(String unitName, @NonNull AdType adType) {
        AdLoader loader = getLoader(adType);
        // A null name or an unsupported type is ignored, and no listener is notified.
        if (unitName != null && loader != null) {
            loader.onUnitResult(true, unitName);
        }
    }

    /**
     * 当广告加载失败后会回调此方法
     */
    public void markFailed(String unitName, @NonNull AdType adType) {
        AdLoader loader = getLoader(adType);
        if (unitName != null && loader != null) {
            loader.onUnitResult(false, unitName);
        }
    }
}
