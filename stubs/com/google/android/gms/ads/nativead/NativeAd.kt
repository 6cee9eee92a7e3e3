// Stand-in for Google Mobile Ads' NativeAd (an outside ad service, not available here): the fields the app
// shows. With no ad server none is ever loaded.
package com.google.android.gms.ads.nativead

import android.net.Uri

abstract class NativeAd {
    abstract val body: String?
    abstract val headline: String?
    abstract val callToAction: String?
    abstract val icon: Image?
    abstract val images: List<Image?>

    abstract class Image {
        abstract val uri: Uri?
    }
}
