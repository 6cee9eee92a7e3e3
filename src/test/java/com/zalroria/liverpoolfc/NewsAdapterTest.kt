/*
 * Checks NewsAdapter's row rules under Robolectric on a fixed list of news: which positions become
 * ad rows and which ad unit each gets, which rows are laid out as wide headlines, and how comment
 * counts and photo or video icons show. Each check creates a holder with onCreateViewHolder, binds
 * it with onBindViewHolder, and reads its views directly. Settings change on the shared app
 * between bindings, so the order of steps matters: each test asserts the adapter first with
 * defaults and then after ads, location or comments are switched on.
 */
package com.zalroria.liverpoolfc

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.models.pojo.ApiSettings
import com.zalroria.liverpoolfc.services.NewsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NewsAdapterTest : AppTestBase() {

    /**
     * Eight items with ids 0 to 7 and titles n0 to n7; only item 3 is recommended, which the
     * headline test relies on.
     */
    private val news = (0 until 8).map {
        News(id = it.toLong(), title = "n$it", source = "a", date = Date(), image = "http://127.0.0.1/$it.png", recommended = it == 3)
    }

    /**
     * The position is also passed as the view type, and the bound holder is cast to NewsHolder, so
     * ad rows must bind into that class too.
     */
    private fun holder(adapter: NewsAdapter, position: Int) =
        adapter.onCreateViewHolder(FrameLayout(app), position).also { adapter.onBindViewHolder(it, position) } as NewsAdapter.NewsHolder

    /**
     * A headline row is recognised by its image card spanning the full width.
     */
    private fun isHeadline(holder: NewsAdapter.NewsHolder) = holder.mImageCardView.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT

    @Test
    fun adRowsAtAdPositionsOnlyWithAds() {
        val adapter = NewsAdapter(app, news)
        // Without ads enabled, position 2 is an ordinary news row showing its own title.
        assertFalse(adapter.isAdPosition(2))
        assertEquals("n2", holder(adapter, 2).mTitle.text.toString())

        app.setApiSettings(ApiSettings(adsEnabled = true))
        app.setUserLocation("53.43,-2.96")
        // With ads and a location set, positions 2 and 6 of the first eight are ad rows.
        assertEquals(listOf(2, 6), (0 until 8).filter { adapter.isAdPosition(it) })
        // getAdUnitId answers for any position, ad row or not: 6 gives the second banner unit and
        // 7 the first.
        assertEquals(app.getString(R.string.banner_news_list_2), adapter.getAdUnitId(6))
        assertEquals(app.getString(R.string.banner_news_list_1), adapter.getAdUnitId(7))
        val banner = holder(adapter, 2)
        // An ad row hides the news layout and appends an AdView as the card's last child, a medium
        // rectangle whose request carries the location set above.
        assertEquals(View.GONE, banner.mLayout.visibility)
        val adView = banner.mCardView.getChildAt(banner.mCardView.childCount - 1) as AdView
        assertEquals(AdSize.MEDIUM_RECTANGLE, adView.adSize)
        assertEquals(app.location, adView.lastRequest!!.location)

        app.setApiSettings(ApiSettings(adsEnabled = true, nativeAdsEnabled = true))
        // With native ads on, position 12 maps to the third native unit.
        assertEquals(app.getString(R.string.native_news_list_3), adapter.getAdUnitId(12))
        // no fill: the row stays hidden
        val native = holder(adapter, 6)
        assertEquals(View.GONE, native.mLayout.visibility)
        // With native ads on, no banner AdView is appended as the last child.
        assertFalse(native.mCardView.getChildAt(native.mCardView.childCount - 1) is AdView)
    }

    @Test
    fun headlineEveryFourthRowAndForRecommendedOnes() {
        val adapter = NewsAdapter(app, news)
        // Rows 0 and 4 are headlines by position, row 3 because it is recommended, and the rest
        // are not.
        assertEquals(listOf(true, false, false, true, true, false), (0 until 6).map { isHeadline(holder(adapter, it)) })
        // On a large screen, row 4 is no longer laid out as a headline.
        adapter.mLargeScreen = true
        assertFalse(isHeadline(holder(adapter, 4)))
    }

    @Test
    fun commentsAndImageRules() {
        val items = listOf(
            News(date = Date(), scCount = 3, vCount = 1, image = "http://images-one.example/a.png"),
            News(date = Date(), iCount = 2, image = "")
        )
        val adapter = NewsAdapter(app, items)
        // Comments stay hidden while commentsEnabled is off.
        assertEquals(View.GONE, holder(adapter, 1).mComments.visibility)
        app.setApiSettings(ApiSettings(commentsEnabled = true))
        val first = holder(adapter, 0)
        // The label ends with scCount in brackets, so 3 gives " (3)".
        assertEquals(app.getString(R.string.label_comments) + " (3)", first.mComments.text.toString())
        // The first item's image card stays hidden despite its URL, and with vCount 1 only the
        // video icon shows.
        assertEquals(View.GONE, first.mImageCardView.visibility)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(first.mPhotoIcon.visibility, first.mVideoIcon.visibility))
        val second = holder(adapter, 1)
        // An empty image also hides the card; with no scCount the comments stay hidden even when
        // enabled, and iCount 2 shows the photo icon.
        assertEquals(View.GONE, second.mImageCardView.visibility)
        assertEquals(View.GONE, second.mComments.visibility)
        assertTrue(second.mPhotoIcon.visibility == View.VISIBLE)
    }
}
