// Stand-in for MoPub (com.mopub.common.*): only the members this library calls.
package com.mopub.common;

import android.app.Activity;

public class MoPub {
    private MoPub() {
    }

    public static void onCreate(Activity activity) {
        MoPubLifecycleManager.getInstance(activity).onCreate(activity);
    }
}
