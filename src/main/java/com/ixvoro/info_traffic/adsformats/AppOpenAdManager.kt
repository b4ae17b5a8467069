package com.ixvoro.info_traffic.adsformats

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ixvoro.info_traffic.R
import com.ixvoro.info_traffic.interfaces.AppOpenAdCallback
import java.util.Date

/**
 * Holds at most one preloaded app open ad. A new load starts only when none is loading and no
 * unexpired ad is held.
 */
class AppOpenAdManager {
    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false
    @JvmField
    var isShowingAd = false
    var isOpenAdLoadedOrNotForRemoteConfig = false

    /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.  */
    private var loadTime: Long = 0
    private val TAG = "TAG_AppOpenAd"

    /** Check if ad exists and can be shown.  */
    private fun isAdAvailable(): Boolean {
        // An ad counts as available only while it is held and was loaded under four hours ago.
        // After that it is treated as expired even though the reference remains.
        return appOpenAd != null&&wasLoadTimeLessThanNHoursAgo()
    }

    fun loadAdOpenApp(context: Context) {
        val idOpenAd = context.getString(R.string.app_open_ad_id)

        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return
        }
        // Set before the asynchronous load so that a second call made before either callback
        // returns early instead of starting a parallel request.
        isLoadingAd = true
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            context,
            idOpenAd,
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    // Called when an app open ad has loaded
                    appOpenAd = ad
                    isLoadingAd = false

                    // This timestamp is what the four-hour check measures against.
                    loadTime = Date().time
                    Log.d(TAG, "onAdLoaded: ")
                    isOpenAdLoadedOrNotForRemoteConfig = true
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Called when an app open ad has failed to load
                    isLoadingAd = false
                    isOpenAdLoadedOrNotForRemoteConfig = false
                    Log.d(TAG, "onAdFailedToLoad: "+loadAdError.message)
                }
            }
        )
    }


    /**
     * Check if ad was loaded less than 4 hours ago.
     */
    private fun wasLoadTimeLessThanNHoursAgo(): Boolean {
        // Example: an ad loaded 3 hours ago gives 10,800,000 ms, under the 14,400,000 ms limit, so
        // it is still shown.
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * 4
    }


    /**
     * Show the ad if one isn't already showing.
     */
    fun showAdIfAvailable(
        activity: Activity,
        appOpenAdCallback: AppOpenAdCallback = object : AppOpenAdCallback {
            override fun appOpenAdDismissedOrFailed() {
            }
        }
    ) {

        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            return
        }

        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!isAdAvailable()) {

            // With no ready ad the caller is told to continue at once, and a load is started for
            // the next call. The default callback does nothing.
            appOpenAdCallback.appOpenAdDismissedOrFailed()
            loadAdOpenApp(activity)
            return
        }
        // Dismissal and show failure are handled alike: clear the ad, reset isShowingAd, notify
        // the caller, then preload another.
        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Set the reference to null so isAdAvailable() returns false.

                appOpenAd = null
                isShowingAd = false
                appOpenAdCallback.appOpenAdDismissedOrFailed()
                loadAdOpenApp(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                appOpenAd = null
                isShowingAd = false

                appOpenAdCallback.appOpenAdDismissedOrFailed()
                loadAdOpenApp(activity)
                Log.d(TAG, "onAdFailedToShowFullScreenContent: "+adError.message)

            }

            override fun onAdShowedFullScreenContent() {
            }
        }
        // Set before show so that a call arriving while the ad is on screen returns early.
        isShowingAd = true
        appOpenAd?.show(activity)
    }

}
