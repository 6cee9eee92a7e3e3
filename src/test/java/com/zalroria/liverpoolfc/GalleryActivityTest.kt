/*
 * Drives GalleryActivity under Robolectric from an Intent carrying a parcelled News, as
 * NewsFragment.onClick sends for items without videos. The item has three images, and its cover
 * b.png is also one of them.
 */
package com.zalroria.liverpoolfc

import android.content.Intent
import android.view.View
import com.google.android.gms.ads.AdView
import com.zalroria.liverpoolfc.activities.GalleryActivity
import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.models.pojo.ApiSettings
import kotlinx.android.synthetic.main.activity_gallery.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest : AppTestBase() {

    private fun open(mainImage: Boolean = true): GalleryActivity {
        val news = News(id = 1, image = "b.png", images = mutableListOf("a.png", "b.png", "c.png"))
        val intent = Intent(app, GalleryActivity::class.java)
            .putExtra(BaseActivity.NEWS, news).putExtra(BaseActivity.IS_MAIN_IMAGE, mainImage)
        return Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
    }

    @Test
    fun swipesCountsAndSharesThePhotos() {
        val activity = open()
        // Three pages, so the cover is not added a second time.
        assertEquals(3, activity.view_pager.adapter!!.count)
        // The counter is 1-based, so page index 1 shows 2 / 3.
        assertEquals("1 / 3", activity.pagination.text.toString())
        activity.view_pager.currentItem = 1
        assertEquals("2 / 3", activity.pagination.text.toString())

        // the cover image comes first
        activity.view_pager.getChildAt(0).findViewById<View>(R.id.gallery_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent is wrapped in a chooser; its subject is the image url, and the text
        // adds the app name.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("b.png", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("b.png\n\nShared from " + app.getString(R.string.app_name)))
    }

    @Test
    fun theCoverImageGoesLastWithoutMainImage() {
        val activity = open(mainImage = false)
        // Without IS_MAIN_IMAGE the cover is the last page, index 2.
        activity.view_pager.currentItem = 2
        activity.view_pager.getChildAt(2).findViewById<View>(R.id.gallery_share).performClick()
        assertEquals("b.png", shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun bannerAndEveryFourthVisitsInterstitialOnlyWithAds() {
        // With ads off, the container stays GONE and no interstitial visit is counted.
        assertEquals(View.GONE, open().ad_view_container.visibility)
        assertEquals(0, app.interstitialAdsCounter)

        app.setApiSettings(ApiSettings(adsEnabled = true))
        // This location has to reach the banner's ad request.
        app.setUserLocation("53.43,-2.96")
        val activity = open()
        assertEquals(View.VISIBLE, activity.ad_view_container.visibility)
        val banner = activity.ad_view_container.getChildAt(0) as AdView
        assertEquals(app.getString(R.string.banner_gallery), banner.adUnitId)
        assertEquals(app.location, banner.lastRequest!!.location)
        open()
        open()
        // Each of the three visits counts one toward the interstitial.
        assertEquals(3, app.interstitialAdsCounter)
        // the fourth visit asks for an interstitial; there is no fill, so the count steps back
        open()
        assertEquals(3, app.interstitialAdsCounter)
    }
}
