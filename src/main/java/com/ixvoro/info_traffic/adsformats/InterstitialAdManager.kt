/*
 * Holds one interstitial ad shared by the whole process and shows it on every second request,
 * behind a short loading dialog. loadAdInterstitialAdmob stores the loaded ad in mInterstitialAd
 * and sets mAdIsLoading to true. showInterstitialAdWithClickCount shows an ad only when both are
 * set. The full-screen callbacks clear both again, and a dismissal also starts the next load.
 * Because the fields live in an object, an ad loaded from one screen can be shown on another, and
 * clickCount keeps counting across screens.
 */
package com.ixvoro.info_traffic.adsformats

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ixvoro.info_traffic.R
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback

object InterstitialAdManager {
    @JvmField
     var mInterstitialAd: InterstitialAd? = null
    @JvmField
    var mAdIsLoading = false
    /**
     * Loading dialog raised before a counted show. It is not cancelable, and here only the
     * full-screen callbacks dismiss it.
     */
    var dialog_count:Dialog? = null
    /**
     * A second dialog with the same layout, created by showDialog_nocountad.
     */
    var dialog_nocount:Dialog? = null
    /**
     * Number of show requests since the object was created. An even value means the current
     * request may show an ad.
     */
    private var clickCount = 0

    @JvmStatic
    fun loadAdInterstitialAdmob(context: Context) {
        // Each call starts a new request. Nothing here checks for a load already in progress or an
        // ad already held, so a later result overwrites mInterstitialAd.
        val interstitialAdId = context.getString(R.string.interstitial_ad_id)
        val adRequest = AdRequest.Builder().build()
        // Any exception thrown while starting the load is swallowed, and both fields keep their
        // previous values.
        try {
            InterstitialAd.load(context, interstitialAdId, adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d("TAG_1_ad", "onAdFailedToLoad: ")
                        mInterstitialAd = null
                        mAdIsLoading = false
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Log.d("TAG_1_ad", "onAdLoaded: ")
                        mInterstitialAd = interstitialAd
                        mAdIsLoading = true
                    }
                })
        } catch (e: Exception) {
        }
    }

    /**
     * Counts every call, and only an even count tries to show the ad. Calls 1, 2, 3 and 4 give
     * counts 1, 2, 3 and 4, so only calls 2 and 4 can show one. Every other path returns control
     * to the caller through onDismissedOrFailed.
     */
    @JvmStatic
    fun showInterstitialAdWithClickCount(
        activity: Activity,
        interstitialAdCallback: InterstitialAdCallback
    ) {
        // Increment the click count; an ad is shown on every second click
        clickCount++
        if (clickCount % 2 == 0) {
            // Check if there is a loaded interstitial ad
            if (mInterstitialAd != null && mAdIsLoading) {
                // The dialog covers the screen during the wait. If it fails to show, for example
                // on a finishing activity, the error is ignored and the ad still shows.
                try {

                    showDialog_countad(activity)
                } catch (e: Exception) {
                }

                // The show runs 750 ms later on the main looper. mInterstitialAd is read again at
                // that moment, so the show is skipped if the field was cleared in between.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Show the ad if it's not null
                    mInterstitialAd?.show(activity)

                    // Set the ad dismissed callback
                    mInterstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                Log.d("TAG_1_ad", "onAdDismissedFullScreenContent: ")
                                // Clearing both fields sends the next even request to the reload
                                // branch, unless the load started below finishes first.
                                mInterstitialAd = null
                                mAdIsLoading = false
                                loadAdInterstitialAdmob(activity)
                                try {

                                    dialog_count?.dismiss()
                                } catch (e: Exception) {
                                    // Do nothing.
                                }
                                // Notify the caller that the ad is dismissed
                                interstitialAdCallback.onDismissedOrFailed()


                            }
                            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                                super.onAdFailedToShowFullScreenContent(p0)
                                Log.d("TAG_1_ad", "onAdFailedToShowFullScreenContent: ")
                                // A show failure clears the ad in the same way as a dismissal but
                                // starts no load here. The next even request that finds no ad
                                // starts one.
                                mInterstitialAd = null
                                mAdIsLoading = false
                                try {
                                    dialog_count?.dismiss()
                                } catch (e: Exception) {
                                    // Do nothing.
                                }
                                // Notify the caller that the ad failed to show
                                interstitialAdCallback.onDismissedOrFailed()

                            }

                            override fun onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent()
                                Log.d("TAG_1_ad", "onAdShowedFullScreenContent: ")
                            }

                        }
                }, 750)
            } else {
                // No ready ad on an even request: a load starts and the caller continues at once.
                // The request still counts, so the next attempt comes two requests later.
                loadAdInterstitialAdmob(activity)
                interstitialAdCallback.onDismissedOrFailed()
            }
        } else {
            // Notify the caller without showing an ad
            interstitialAdCallback.onDismissedOrFailed()
        }
    }

    /**
     * Builds a new untitled, non-cancelable dialog with a transparent window from the
     * loading_dialog layout and stores it in dialog_count.
     */
    fun showDialog_countad(activity:Activity){
        dialog_count = Dialog(activity)
        dialog_count?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog_count?.setCancelable(false)
        dialog_count?.setContentView(R.layout.loading_dialog)
        dialog_count?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog_count?.show()
    }
    /**
     * Same dialog as showDialog_countad, but stored in dialog_nocount. Nothing in this object
     * dismisses it.
     */
    fun showDialog_nocountad(activity:Activity){
        dialog_nocount = Dialog(activity)
        dialog_nocount?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog_nocount?.setCancelable(false)
        dialog_nocount?.setContentView(R.layout.loading_dialog)
        dialog_nocount?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog_nocount?.show()
    }


}
