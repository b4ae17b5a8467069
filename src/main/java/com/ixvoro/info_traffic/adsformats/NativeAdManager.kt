/*
 * Loads one native ad per call, fills a newly inflated ad layout with its assets and places it in
 * the given container, then hides the placeholders and reveals the main container. The forNativeAd
 * block receives the ad, swaps it into the shared field and attaches the view. The AdListener only
 * reacts to load success or failure. On failure nothing changes on screen, so the loading text and
 * shimmer stay visible.
 */
package com.ixvoro.info_traffic.adsformats

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.ixvoro.info_traffic.R

/**
 * Keeps one native ad so the previous one can be destroyed when a new one arrives, or when the
 * screen that shows it closes. The field is shared by all callers.
 */
object NativeAdManager {
    private var nativeAd: NativeAd? = null

    /**
     * Each call sends a new request. If an earlier ad is on screen, it is replaced, and it is
     * destroyed once the new ad arrives.
     */
    fun showNativeAdmob(
        adMainContainer: FrameLayout,
        adLoading: TextView,
        adloadContainer: FrameLayout,
        shimmerFrameLayout: ShimmerFrameLayout,
        activity: Activity,
    ) {
        val nativeAdId = activity.getString(R.string.native_ad_id)
        val builder = AdLoader.Builder(activity, nativeAdId)
        builder.forNativeAd {
            // Destroy the previous ad and keep the new one
            nativeAd?.destroy()
            nativeAd = it
            val inflater = activity.layoutInflater
            // Inflating with a null parent drops the root's layout params, so the container's
            // default params size the view.
            val adView =
                inflater.inflate(R.layout.layout_native_ad_design, null) as NativeAdView
            populateNativeAd(it, adView)
            // Closing the screen detaches the view: the ad is destroyed and no longer kept.
            adView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {}

                // The identity check leaves the field alone when a newer ad has already replaced
                // this one. For example, the old view may detach after the next ad has been
                // stored.
                override fun onViewDetachedFromWindow(view: View) {
                    it.destroy()
                    if (nativeAd === it) nativeAd = null
                }
            })
            // Replace ad container with new ad view.
            adloadContainer.removeAllViews()
            adloadContainer.addView(adView)
        }
        // Video assets start muted.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e("NativeAdTag", "onAdFailedToLoad: " + loadAdError.message)
            }

            // Runs only on a successful load. The placeholders are set to GONE, so they take up no
            // layout space.
            override fun onAdLoaded() {
                super.onAdLoaded()
                adLoading.gone()
                shimmerFrameLayout.gone()
                Log.e("NativeAdTag", "onAdLoaded")
                adMainContainer.visibility=View.VISIBLE
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun populateNativeAd(nativeAd: NativeAd, adView: NativeAdView) {
        // Any exception, such as a layout view whose type differs from the cast, skips the
        // remaining steps, including setNativeAd, and leaves the view unbound.
        try {
            // Each asset view is registered with the ad view by id so the SDK can track
            // interaction with it.
            adView.mediaView = adView.findViewById(R.id.ad_media)
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)


            (adView.headlineView as TextView?)?.text = nativeAd.headline

            // These assets aren't guaranteed to be in every NativeAd, so they are
            // checked before being displayed.
            if (nativeAd.body == null) {
                adView.bodyView?.gone()
            } else {
                adView.bodyView?.visible()
                (adView.bodyView as TextView?)?.text = nativeAd.body

            }
            if (nativeAd.callToAction == null) {
                adView.callToActionView?.gone()
            } else {
                adView.callToActionView?.visible()
                (adView.callToActionView as Button?)?.text = nativeAd.callToAction


            }
            if (nativeAd.icon == null) {
                adView.iconView?.gone()
            } else {
                (adView.iconView as ImageView?)?.setImageDrawable(
                    nativeAd.icon?.drawable
                )
                adView.iconView?.visible()
            }


            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAd)
        } catch (e: Exception) {
        }
    }
    /**
     * These extensions are members of the object, so they are in scope only inside it or where the
     * object is brought into scope.
     */
    fun View.visible() {
        this.visibility = View.VISIBLE
    }

    fun View.gone() {
        this.visibility = View.GONE
    }
}
