// Stand-in for Google Mobile Ads' FullScreenContentCallback (an outside ad service, not available here).
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
