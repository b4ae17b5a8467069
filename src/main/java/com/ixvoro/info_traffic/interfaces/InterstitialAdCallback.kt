/*
 * Single-method callback that reports an interstitial ad's dismissal or failure through one shared
 * method.
 */
package com.ixvoro.info_traffic.interfaces

interface InterstitialAdCallback {
    fun onDismissedOrFailed()
}
