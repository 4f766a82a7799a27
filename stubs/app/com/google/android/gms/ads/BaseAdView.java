// Stand-in for Google Mobile Ads' BaseAdView (not served by any registry): a plain view, no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public abstract class BaseAdView extends TextView {
    private String adUnitId;

    protected BaseAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.width * density));
        setMinimumHeight(Math.round(adSize.height * density));
    }

    /**
     * Shows the view; a load needs an ad unit id.
     */
    public void loadAd(AdRequest request) {
        // With no id it stays hidden here; the library throws.
        if (adUnitId != null) {
            setVisibility(VISIBLE);
        }
    }
}
