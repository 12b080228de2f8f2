package com.ad.sdk.ad.core.view;

import android.view.View;

/**
 * 提供广告视图接口
 */
public interface ViewProvider{
    /**广告View*/
    View getAdView();

    /**遮罩*/
    View getShadeView();
}
