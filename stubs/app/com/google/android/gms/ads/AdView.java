// Stand-in for Google Mobile Ads' AdView (not served by any registry): shows the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xff, 0xe0, 0x82));
    }
}
