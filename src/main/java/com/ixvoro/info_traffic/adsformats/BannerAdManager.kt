package com.ixvoro.info_traffic.adsformats

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ixvoro.info_traffic.R

/**
 * Puts a banner at the bottom of a screen: a new banner view replaces whatever the container held.
 */
object BannerAdManager {

    fun showBannerAdmob(activity: Activity, container: FrameLayout) {
        val adView = AdView(activity)
        adView.setAdUnitId(activity.getString(R.string.banner_ad_id))
        adView.setAdSize(AdSize.BANNER)
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }
}
