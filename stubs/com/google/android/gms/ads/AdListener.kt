// Stand-in for Google Mobile Ads' AdListener (an outside ad service, not available here).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(errorCode: LoadAdError) {}
    open fun onAdLoaded() {}
}
