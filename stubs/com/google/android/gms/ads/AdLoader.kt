// Stand-in for Google Mobile Ads' AdLoader (an outside ad service, not available here): there is no ad
// server, so every load reports no fill through the listener. Only the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdRequest) {
        listener?.onAdFailedToLoad(LoadAdError.noFill())
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        /**
         * The callback is dropped here, so no native ad is delivered, unlike the real builder.
         */
        fun forNativeAd(onLoaded: (NativeAd) -> Unit): Builder = this

        fun withAdListener(listener: AdListener): Builder = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}
