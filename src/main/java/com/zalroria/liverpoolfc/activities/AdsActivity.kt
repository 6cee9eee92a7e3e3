/*
 * Base for screens that show a bottom banner and one interstitial on the way out. A subclass
 * passes its banner and interstitial unit ids as string resource ids. It calls loadAds() after
 * setContentView, because the banner is built into ad_view_container and adSize reads that view.
 * loadAds asks mApp whether ads and the interstitial are allowed. The load callback stores the ad
 * and clears adShown, so the next onBackPressed shows the ad instead of finishing. Dismissing the
 * ad calls onBackPressed again, which then finishes with the slide transition.
 */
package com.zalroria.liverpoolfc.activities

import android.util.DisplayMetrics
import android.view.View
import com.zalroria.liverpoolfc.BaseActivity
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.helpers.Utils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.android.synthetic.main.activity_gallery.*

/**
 * A screen with a banner in its ad_view_container and an interstitial shown on Back, with the slide back
 * transition (the gallery and the videos).
 */
open class AdsActivity(private val bannerUnitId: Int, private val interstitialUnitId: Int) : BaseActivity() {

    // Held from onAdLoaded until the screen closes. It is null when loading failed or never
    // started, and then Back exits normally.
    protected var interstitialAd: InterstitialAd? = null
    // Starts true so Back exits normally until an interstitial has loaded; onAdLoaded sets it
    // false, arming one ad per visit.
    protected var adShown: Boolean = true

    // Anchored adaptive banner size for the current orientation, worked out from the container's
    // width converted to dp.
    val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // The container's width is 0 until it has been laid out, so the full screen width is
            // used instead.
            var adWidthPixels = ad_view_container.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            // Adaptive banners take a width in dp, e.g. 1080 px at density 2.75 gives 392.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    // Loads one interstitial asynchronously. Only the callbacks change state, so until one of them
    // fires, Back behaves as usual.
    fun initInterstitialAd() {
        InterstitialAd.load(
            this, getString(interstitialUnitId),
            Utils.getAdRequest(mApp.location), object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Passing false tells mApp that this interstitial will not show; in the tests
                    // the visit counter then steps back.
                    mApp.shouldLoadInterstitialAds(false)
                    // With no ad held, onBackPressed falls through to a normal exit.
                    interstitialAd = null
                }

                override fun onAdLoaded(interstitialAdLocal: InterstitialAd) {
                    interstitialAd = interstitialAdLocal
                    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                        override fun onAdDismissedFullScreenContent() {
                            // Closing the ad re-enters onBackPressed; adShown is already true, so
                            // this time the activity finishes.
                            onBackPressed()
                        }
                    }
                    adShown = false
                }
            })
    }

    // Builds a fresh AdView in ad_view_container on each call, sized by adSize, and sends mApp's
    // location when it is known. The container stays hidden unless this runs, so it is hidden
    // whenever ads are off.
    fun loadBannerAd() {
        // Create a new ad view.
        val adView = AdView(this)
        ad_view_container.addView(adView)
        adView.adUnitId = getString(bannerUnitId)
        adView.setAdSize(adSize)

        // Start loading the ad in the background.
        adView.loadAd(Utils.getAdRequest(mApp.location))
        ad_view_container.visibility = View.VISIBLE
    }

    /**
     * The banner, and on every fourth visit the interstitial, when the API settings allow ads.
     */
    fun loadAds() {
        if (mApp.shouldLoadAds()) {
            loadBannerAd()
            // Interstitials are only considered when banner ads are allowed.
            if (mApp.shouldLoadInterstitialAds(true)) initInterstitialAd()
        }
    }

    override fun onBackPressed() {
        // The first Back press after an ad has loaded shows the ad instead of leaving.
        if (!adShown && interstitialAd != null) {
            interstitialAd?.show(this)
            adShown = true
        } else {
            super.onBackPressed()
            // The same slide-out pair runs whether or not an ad was shown first.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }
}
