/*
 * Exercises App's stored state directly, calling its setters and reading back SettingsManager and
 * App fields. Only the analytics check starts a screen, NewsListActivity, against the test server
 * that AppTestBase runs. All tests share the one Robolectric application.
 */
package com.zalroria.liverpoolfc

import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalroria.liverpoolfc.activities.NewsListActivity
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.models.pojo.ApiSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest : AppTestBase() {

    @Test
    fun checkSourcesSelectsAllFirstThenPrunes() {
        // With no sources known, nothing is selected.
        app.checkSources()
        assertTrue(SettingsManager.getMySources(app).isEmpty())
        app.setSources("""[{"source":"a"},{"source":"b"}]""")
        // The first check after sources arrive selects all of them.
        app.checkSources()
        assertEquals(setOf("a", "b"), SettingsManager.getMySources(app))
        SettingsManager.removeSource(app, "a")
        SettingsManager.addSource(app, "gone")
        // Later checks drop keys that are no longer known and do not re-add ones the user removed.
        app.checkSources()
        assertEquals(setOf("b"), SettingsManager.getMySources(app))
    }

    @Test
    fun sourcesLoadFromTheSavedJsonAndMergeByKey() {
        SettingsManager.setSourcesJson(app, """[{"source":"a","display":"A"},{"source":"b","display":"B"}]""")
        // Unparseable JSON leaves the sources loaded from the saved JSON.
        app.setSources("{not json")
        assertEquals(setOf("a", "b"), app.sourcesMap.keys)
        // New entries replace old ones by source key, and the rest are kept.
        app.setSources("""[{"source":"a","display":"A2"}]""")
        assertEquals(mapOf("a" to "A2", "b" to "B"), app.sourcesMap.mapValues { it.value.display })
    }

    @Test
    fun sourceDetailsOnlyForTheLatestVersion() {
        app.setSources("""[{"source":"a","display":"A","icon":"a.png"}]""")
        // Until the settings carry a matching versionCode, sources show under the app name. Here
        // only 1 passes, while 0 and 2 do not.
        assertFalse(app.isLatestVersion)
        assertEquals(app.getString(R.string.app_name), app.getDisplaySource("a"))
        app.setApiSettings(ApiSettings(versionCode = 1))
        assertEquals("A", app.getDisplaySource("a"))
        assertEquals("a.png", app.getSourceIcon("a"))
        assertEquals(app.getString(R.string.app_name), app.getDisplaySource("unknown"))
        app.setApiSettings(ApiSettings(versionCode = 2))
        assertEquals("", app.getSourceIcon("a"))
    }

    @Test
    fun setUserLocationKeepsTheLastGoodOne() {
        app.setUserLocation("53.43,-2.96")
        // A word, a single number and an empty string are all ignored, so 53.43,-2.96 is kept.
        app.setUserLocation("north")
        app.setUserLocation("12.5")
        app.setUserLocation("")
        assertEquals(53.43, app.location!!.latitude, 0.0)
        assertEquals(-2.96, app.location!!.longitude, 0.0)
    }

    @Test
    fun interstitialOnEveryFourthViewWithAds() {
        // With ads off, no visit asks for an interstitial.
        assertEquals(listOf(false, false, false, false), (1..4).map { app.shouldLoadInterstitialAds(true) })
        app.setApiSettings(ApiSettings(adsEnabled = true))
        // With ads on, the fourth call is the first to return true.
        assertEquals(listOf(false, false, false, true), (1..4).map { app.shouldLoadInterstitialAds(true) })
        // However many failures are reported, the counter ends at 0 and not below.
        repeat(10) { app.shouldLoadInterstitialAds(false) }
        assertEquals(0, app.interstitialAdsCounter)
    }

    @Test
    fun eventsReachAnalyticsNamedAsLogEventSays() {
        // Names are lowercased, spaces become underscores and each part ends in an underscore, so
        // Open News with Top logs action_open_news_top_.
        app.logEvent("Open News", "Top")
        val intent = Intent(app, NewsListActivity::class.java).putExtra("news_tag", "transfers")
        // Starting the screen logs its own class name and, through NewsFragment.startLoading, the
        // fragment name with its tag.
        Robolectric.buildActivity(NewsListActivity::class.java, intent).setup()
        val events = ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).map { it.msg }
        assertTrue(events.containsAll(listOf("action_open_news_top_", "action_newslistactivity_", "action_newsfragment_transfers_")))
    }
}
