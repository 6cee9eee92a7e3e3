// Stand-in for Google Mobile Ads' AdView (an outside ad service, not available here): a plain view of its
// ad size. There is no ad server, so loadAd brings nothing; it keeps the request it was given.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
        @JvmName("assignAdSize") set

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /**
     * The real AdView has no such property; this one lets tests read the request.
     */
    var lastRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        lastRequest = request
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }
}
