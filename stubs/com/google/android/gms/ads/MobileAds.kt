// Stand-in for Google Mobile Ads (an outside ad service, not available here): there is nothing to set up.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
