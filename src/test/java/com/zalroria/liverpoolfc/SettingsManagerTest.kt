/*
 * Tests SettingsManager's saved settings: favourite tags, rules that depend on how often the app
 * has been started, the archive, intros and clean. It also tests DeviceInfo's network, phone and
 * screen helpers. The start count is read from the app's private SharedPreferences and raised with
 * incrementAppOnCounter, so the counted rules are checked by stepping the count up in order, each
 * step building on the one before.
 */
package com.zalroria.liverpoolfc

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.zalroria.liverpoolfc.activities.NewsListActivity
import com.zalroria.liverpoolfc.helpers.DeviceInfo
import com.zalroria.liverpoolfc.helpers.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest : AppTestBase() {

    /**
     * Passed to getAppOnCounter, which reads the start count from it.
     */
    private val preferences: SharedPreferences
        get() = app.getSharedPreferences("com.example.liverpoolfc", Context.MODE_PRIVATE)

    /** App.onCreate counted this start as 1. */
    private fun countStartsTo(n: Int) = repeat(n - SettingsManager.getAppOnCounter(preferences)) { SettingsManager.incrementAppOnCounter(app) }

    @Test
    fun favouriteTagsNewestFirstTenAtMostPopularOnly() {
        // Twelve tags, a to l, all made popular first.
        val tags = ('a'..'l').map { it.toString() }
        SettingsManager.setPopularTags(app, ArrayList(tags))
        SettingsManager.addFavouriteTag(app, "a")
        SettingsManager.addFavouriteTag(app, "b")
        SettingsManager.addFavouriteTag(app, "a")
        SettingsManager.addFavouriteTag(app, "unpopular")
        // Adding a again moves it to the front instead of duplicating it, the unpopular tag is
        // ignored, and each stored tag carries a trailing star.
        assertEquals(listOf("a*", "b*"), SettingsManager.getFavouriteTags(app))
        tags.forEach { SettingsManager.addFavouriteTag(app, it) }
        // After all twelve are added, only the newest ten remain, l down to c.
        assertEquals(tags.reversed().take(10).map { "$it*" }, SettingsManager.getFavouriteTags(app))
    }

    @Test
    fun countedRules() {
        // On the first start there is no share dialog, setRated does not yet count, and the
        // website is withheld when asked with true.
        assertFalse(SettingsManager.shouldShowShareAppDialog(app))
        SettingsManager.setRated(app)
        assertFalse(SettingsManager.isRated(app))
        SettingsManager.setWebsite(app, "http://site.example")
        assertEquals("", SettingsManager.getWebsite(app, true))
        assertEquals("http://site.example", SettingsManager.getWebsite(app, false))
        // By three starts the website is given, by five the share dialog is due, and by eleven the
        // rated flag holds.
        countStartsTo(3)
        assertEquals("http://site.example", SettingsManager.getWebsite(app, true))
        countStartsTo(5)
        assertTrue(SettingsManager.shouldShowShareAppDialog(app))
        countStartsTo(11)
        assertTrue(SettingsManager.isRated(app))
    }

    @Test
    fun archiveIntrosAndClean() {
        // addToArchive reports true only the first time an id is added.
        assertTrue(SettingsManager.addToArchive(app, 42))
        assertFalse(SettingsManager.addToArchive(app, 42))
        assertTrue(SettingsManager.shouldLoadIntro(app, "x"))
        // setIntroLoaded takes several names at once.
        SettingsManager.setIntroLoaded(app, "x", "y")
        assertFalse(SettingsManager.shouldLoadIntro(app, "y"))
        SettingsManager.setLastKnownVersion(app, 7)
        // clean resets the last version to 0, forgets loaded intros and empties the user id.
        SettingsManager.clean(app)
        assertEquals(0L, SettingsManager.getLastKnownVersion(app))
        assertTrue(SettingsManager.shouldLoadIntro(app, "x"))
        assertEquals("", SettingsManager.getUserId(app))
    }

    @Test
    fun deviceInfo() {
        assertTrue(DeviceInfo.isNetworkAvailable(app))
        setOnline(false)
        assertFalse(DeviceInfo.isNetworkAvailable(app))
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, DeviceInfo.PhoneInfo.model)
        assertEquals(Build.VERSION.SDK_INT.toString(), DeviceInfo.PhoneInfo.sdk)
        val activity = Robolectric.buildActivity(NewsListActivity::class.java).get()
        val metrics = app.resources.displayMetrics
        // The width is in dp, pixels divided by density and truncated, so 720 px at density 2
        // gives 360.
        assertEquals((metrics.widthPixels / metrics.density).toInt(), DeviceInfo.getDisplayWidth(activity))
    }
}
