// Stand-in for an obfuscated Firebase start call (com.google.firebase.b_2): logs instead of starting Firebase.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class b_2 {
    private b_2() {
    }

    public static void a(Context context) {
        Log.d("Firebase", "Firebase started for " + (context != null ? context.getPackageName() : "null context"));
    }
}
