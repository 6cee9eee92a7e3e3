// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (an outside ad service, not available here).
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAdLocal: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
