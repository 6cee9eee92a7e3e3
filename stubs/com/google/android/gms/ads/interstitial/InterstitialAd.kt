// Stand-in for Google Mobile Ads' InterstitialAd (an outside ad service, not available here): there is no
// ad server, so load reports no fill through its callback. Only the members the app calls.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Calls back at once inside load; the real SDK answers later, asynchronously.
            callback.onAdFailedToLoad(LoadAdError.noFill())
        }
    }
}
