// Stand-in for Google Mobile Ads' AdRequest (an outside ad service, not available here): carries the
// user's location. Only the members the app calls.
package com.google.android.gms.ads

import android.location.Location

class AdRequest private constructor(val location: Location?) {
    class Builder {
        private var location: Location? = null

        fun setLocation(location: Location): Builder = apply { this.location = location }

        fun build() = AdRequest(location)
    }
}
