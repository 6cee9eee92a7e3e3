// Stand-in for Google Mobile Ads' LoadAdError (an outside ad service, not available here).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String) {
    companion object {
        const val ERROR_CODE_NO_FILL = 3

        fun noFill() = LoadAdError(ERROR_CODE_NO_FILL, "No fill: there is no ad server here")
    }
}
