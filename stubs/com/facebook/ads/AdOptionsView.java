// Stand-in for Facebook Audience Network (com.facebook.ads.*): only the members this library calls.
package com.facebook.ads;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        // A plain text label, whereas Audience Network's view shows a clickable AdChoices icon.
        TextView label = new TextView(context);
        label.setText("AdChoices");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        addView(label);
    }
}
