/*
 * Single-method callback that treats an app-open ad's dismissal and its failure as one event.
 */
package com.ixvoro.info_traffic.interfaces

interface AppOpenAdCallback {
    fun appOpenAdDismissedOrFailed()
}
