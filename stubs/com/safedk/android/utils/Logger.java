// Stand-in for SafeDK (com.safedk.android.utils.Logger): only the members this library calls.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
