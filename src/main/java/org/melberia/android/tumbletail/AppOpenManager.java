/*
 * Shows a full-screen app-open ad whenever the whole app comes to the foreground. The constructor
 * registers it for activity callbacks and for process lifecycle events. The activity callbacks
 * track which activity the ad is shown in, and process ON_START calls showAdIfAvailable. A loaded
 * ad counts as usable for four hours. When none is usable, or after one is dismissed, loadAd
 * requests a new one. isShowingAd is static, so it is shared by all instances.
 */
package org.melberia.android.tumbletail;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private static String adUnitId = "YOUR_APP_OPEN_AD_UNIT_ID";
    private final App app;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    /**
     * Set true once the ad is on screen and false when it is dismissed, so a foreground event
     * during a visible ad doesn't show a second one.
     */
    private static boolean isShowingAd = false;
    /**
     * Wall-clock milliseconds of the last successful load; 0 until an ad loads.
     */
    private long loadTime = 0;

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Example: with numHours 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago passes and
     * one loaded 5 hours ago fails. Because it uses Date, changing the device clock shifts the
     * result.
     */
    private boolean isLoadedWithin(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void loadAd() {
        // Skips a new request while a fresh ad is held, so repeated calls don't load twice.
        if (isAdAvailable())
            return;
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(Object o) {
                        // The callback receives an untyped object, which is cast to AppOpenAd
                        // before being stored.
                        handleAdLoaded((AppOpenAd)o);
                    }

                    public void handleAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // The timestamp is recorded with the ad so that isAdAvailable can expire
                        // it.
                        loadTime = (new Date()).getTime();
                        super.onAdLoaded(ad);
                    }
                };
        AdRequest request = createAdRequest();
        AppOpenAd.load(
                this.app,
                adUnitId,
                request,
                1,
                this.loadCallback);
    }

    /** Check whether an ad is loaded and was loaded within the last four hours. */
    public boolean isAdAvailable() {
        return appOpenAd != null && isLoadedWithin(4);
    }

    public void showAdIfAvailable() {
        // When an ad is already showing or none is fresh, the else branch requests another. loadAd
        // itself returns early if a fresh one is held.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The used ad is dropped so isAdAvailable turns false and loadAd fetches a
                    // replacement.
                    appOpenAd = null;
                    AppOpenManager.isShowingAd = false;
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    AppOpenManager.isShowingAd = true;
                }
            });
            // Shown over the activity that was last started or resumed.
            appOpenAd.show(currentActivity);
        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
        }
    }

    public AppOpenManager(App myApplication) {
        this.app = myApplication;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Fires when the process as a whole enters the foreground, not on every activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared whenever any activity is destroyed. The next activity to start or resume sets it
        // again.
        currentActivity = null;
    }
}
