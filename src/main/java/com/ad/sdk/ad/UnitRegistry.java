/*
 * Keeps the process-wide list of BaseAd objects, found by their ad unit id, so loaders and the ad
 * activity share the same instances by name. Every method is synchronized on the single instance,
 * and lookups scan the list in insertion order.
 */
package com.ad.sdk.ad;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UnitRegistry {
    private final String TAG = UnitRegistry.class.getSimpleName();

    @NonNull
    private List<BaseAd> units = Collections.synchronizedList(new ArrayList<BaseAd>());// 单位对象
    private ConcurrentHashMap<String, ViewGroup> viewContainers = new ConcurrentHashMap<>();

    private static UnitRegistry instance;

    /**
     * Synchronized so two first callers cannot create two registries.
     */
    public static synchronized UnitRegistry getInstance() {
        if (null == instance) {
            instance = new UnitRegistry();
        }
        return instance;
    }

    @Nullable
    public synchronized BaseAd findUnit(String id) {
        if (id != null) {
            for (int i = 0; i < units.size(); i++) {
                BaseAd unit = units.get(i);
                if (unit.getAdUnitId().equals(id)) return unit;
            }
        }
        return null;
    }

    public synchronized boolean hasUnit(@NonNull String id) {
        for (BaseAd unit : units) {
            if (unit.getAdUnitId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean addUnit(@Nullable BaseAd unit) {
        boolean isAdded;
        // Duplicate ids are refused, so at most one object is stored per id; the nested hasUnit
        // call reenters the same lock.
        if (unit != null && !hasUnit(unit.getAdUnitId())) {
            isAdded = units.add(unit);
        } else {
            isAdded = false;
        }
        Logger.info(TAG, "AD_LOADER_PLAYER", "pushUnitObject: unitObject list push " + isAdded + " " + units.toString());
        return isAdded;
    }

    public synchronized void removeUnit(@NonNull String id) {
        Iterator<BaseAd> iterator = units.iterator();
        while (iterator.hasNext()) {
            BaseAd unit = iterator.next();
            if (unit != null && unit.getAdUnitId().equals(id)) {
                iterator.remove();
                // Stopping at the first match is enough because addUnit keeps ids unique.
                break;
            }
        }
        Logger.info(TAG, "AD_LOADER_PLAYER", "removeUnitObjects after: unitObject list " + units.toString());
    }
}
