/*
 * Groups one configuration's name, its unit names with their ad types, and per-type parameter
 * objects; AdManager uses the name as the loader reference and findParams to build each new ad.
 */
package com.ad.sdk.ad.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.ad.core.BaseAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnitConfig {
    @NonNull
    private String name;
    @NonNull
    private HashMap<String, BaseAd.AdType> unitTypes;//<unitName,unitType>
    @Nullable
    private List<AdParams> params = new ArrayList<>();

    public UnitConfig(String name, HashMap<String, BaseAd.AdType> unitTypes, List<AdParams> params) {
        this.name = name;
        this.unitTypes = unitTypes;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, BaseAd.AdType> getUnitTypes() {
        return unitTypes;
    }

    @Nullable
    public AdParams findParams(BaseAd.AdType adType) {
        for (AdParams param :
                params) {
            if (adType == BaseAd.AdType.NATIVE && param instanceof NativeParams) {
                return param;
            }
            if (adType == BaseAd.AdType.BANNER && param instanceof AdConfig) {
                return param;
            }
        }
        return null;
    }
}
