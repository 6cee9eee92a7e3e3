// Stand-in for Google Mobile Ads' NativeAdView (an outside ad service, not available here): a plain frame
// that holds the views a native ad is shown in.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var bodyView: View? = null
    var headlineView: View? = null
    var iconView: View? = null
    var imageView: View? = null
    var callToActionView: View? = null
    /**
     * Only stored here; the real view registers the ad for tracking.
     */
    var nativeAd: NativeAd? = null
}
