/*
 * Loads a standard-size banner ad into the activity's ad_view_container. Whatever that container
 * held before is replaced. The activity's layout must contain that view as a FrameLayout for the
 * lookup and cast to work.
 */
package org.melberia.android.tumbletail;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

public abstract class BannerAds {
    static void loadBannerAd(Activity context) {

        BaseAdView adView = new AdView(context);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        ViewGroup adContainerView = (FrameLayout) context.findViewById(R.id.ad_view_container);
        // Emptied first so that repeated calls leave one banner, not a stack of them.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
