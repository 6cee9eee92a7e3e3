/*
 * Shows the videos of the news item whose id came as NEWS_ID, one VideoFragment per page, plus the
 * videos banner and interstitial from AdsActivity. The item is looked up in mApp by id rather than
 * passed whole. When the lookup gives null, the screen leaves through onBackPressed before any
 * view or ad is set up.
 */
package com.zalroria.liverpoolfc.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.fragments.VideoFragment
import kotlinx.android.synthetic.main.activity_videos.*

/**
 * The videos of one news item ("single_news_id"), a page each. Without a known item it closes.
 */
class VideosActivity : AdsActivity(R.string.banner_videos, R.string.interstitial_videos) {

    /**
     * True while the interstitial is on screen: from its show() until the screen closes.
     */
    fun isAdShown(): Boolean = adShown && interstitialAd != null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videos)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // With no extras at all the id passed is null, while a missing key alone gives 0.
        val news = mApp.getNews(intent.extras?.getLong(NEWS_ID))
        if (news == null) {
            onBackPressed()
            return
        }
        // The pages still get setUserVisibleHint: page 0 loads at once, the others when first shown.
        view_pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {
            override fun getCount(): Int = news.videos.size

            override fun getItem(position: Int): Fragment = VideoFragment.newInstance(news.videos[position], position)
        }

        loadAds()
    }

    companion object {
        val TAG: String = VideosActivity::class.java.simpleName
    }
}
