/*
 * Checks whether a package is installed by asking PackageManager for its info; only
 * NameNotFoundException means absent, any other exception propagates.
 */
package com.ad.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class NetworkUtils {

    /**
     * 是否安装了指定包名的应用
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
