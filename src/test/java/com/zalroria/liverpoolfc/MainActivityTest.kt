/*
 * Starts MainActivity under Robolectric against the test server. Through waitFor, each test waits
 * for the start-up requests to finish and the pager adapter to appear before checking anything.
 * Connectivity and the base url property are switched between starts to reach the offline and
 * unreachable paths.
 */
package com.zalroria.liverpoolfc

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.zalroria.liverpoolfc.activities.MainActivity
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.services.ServiceGenerator
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    @Test
    fun onlineShowsSixTabsOnTabTwo() {
        val activity = start()
        assertEquals(6, activity.tab_layout.tabCount)
        // The screen opens on position 2, not on settings at 0.
        assertEquals(2, activity.view_pager.currentItem)
        val titles = (0 until 6).map { (activity.tab_layout.getTabAt(it)!!.customView as TextView).text.toString() }
        assertEquals(listOf("Settings", "Football News", "Liverpool", "Premier League", "Transfers", "England Football Team"), titles)
    }

    @Test
    fun offlineShowsMessageAndTryAgainChecksAgain() {
        setOnline(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Offline, the screen shows the message and the retry button and never builds the pager.
        assertEquals(app.getString(R.string.message_no_internet), activity.screen_message.text.toString())
        assertEquals(View.VISIBLE, activity.reload_btn.visibility)
        assertEquals(null, activity.view_pager.adapter)

        setOnline(true)
        activity.reload_btn.performClick()
        // recreate() gives a new activity, which checks again
        waitFor { controller.get().view_pager.adapter != null }
        assertEquals(6, controller.get().tab_layout.tabCount)
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.view_pager.adapter != null }
        return activity
    }

    @Suppress("DEPRECATION")
    @Test
    fun startUpDataIsStoredAndApplied() {
        start()
        // The server's settings turn ads on and mark this build as the latest.
        assertTrue(app.shouldLoadAds())
        assertTrue(app.isLatestVersion)
        assertEquals("http://fans.redsdaily.example", SettingsManager.getWebsite(app, false))
        // The keys are compared as a set, so their order does not matter.
        assertEquals(setOf("kopwatch", "matchreport", "pitchside", "redsdaily", "threelions"), app.sourcesMap.keys)
        assertTrue(SettingsManager.getSourcesJson(app).contains("Kop Watch"))
        // the first start selects every source
        assertEquals(app.sourcesMap.keys, SettingsManager.getMySources(app))
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // The location is saved as lat,lng under lat_lng once fetchUser answers, which can happen
        // after the pager appears.
        waitFor { preferences.getString("lat_lng", "") == "53.4308,-2.9608" }
        assertEquals(53.4308, app.location!!.latitude, 0.0)

        // the next start applies the saved location, even when the server can't be reached
        preferences.edit().putString("lat_lng", "1.5,2.5").apply()
        app.location = null
        // An address that nothing answers on, so every request fails.
        System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, "http://127.0.0.1:9/")
        try {
            start()
        } finally {
            // Restored even if start fails, so later tests reach the server.
            System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, server.url)
        }
        // The saved 1.5,2.5 was applied from preferences.
        assertEquals(2.5, app.location!!.longitude, 0.0)
    }

    @Test
    fun theWebsiteShowsOnEveryThirdStart() {
        SettingsManager.setWebsite(app, "http://fans.redsdaily.example")
        // On the first start the link is hidden.
        assertEquals(View.GONE, start().website_url.visibility)
        // The two increments count as starts, so the next start shows the link.
        SettingsManager.incrementAppOnCounter(app)
        SettingsManager.incrementAppOnCounter(app)
        val activity = start()
        assertEquals("http://fans.redsdaily.example", activity.website_url.text.toString())
        activity.website_url.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://fans.redsdaily.example", browser.dataString)
    }

    @Test
    fun backStepsTowardsTabOneWhichCloses() {
        val activity = start()
        // Back from tab 2 moves one tab left.
        activity.onBackPressed()
        assertEquals(1, activity.view_pager.currentItem)
        activity.view_pager.currentItem = 0
        // From settings, Back goes to tab 1 rather than closing.
        activity.onBackPressed()
        assertEquals(1, activity.view_pager.currentItem)
        // Only Back on tab 1 finishes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
