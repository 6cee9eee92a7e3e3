/*
 * Exercises the settings page, the first page of MainActivity's view pager: one switch per news
 * source, the notifications checkbox, the privacy policy link, and the analytics event the tab
 * logs. openSettings waits until the pager has an adapter and the app's source map is loaded,
 * selects page 0, and then waits for the source rows to be built. One test holds the start-up
 * requests on a local socket until the activity is laid out, then relays them to the news server,
 * to check that the tab still logs its event when its data arrives late.
 */
package com.zalroria.liverpoolfc

import android.content.Intent
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalroria.liverpoolfc.activities.MainActivity
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.services.ServiceGenerator
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest : AppTestBase() {

    /**
     * The default argument starts a fresh MainActivity; passing one lets a test prepare the
     * activity first.
     */
    private fun openSettings(activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): MainActivity {
        waitFor { activity.view_pager.adapter != null && app.sourcesMap.isNotEmpty() }
        activity.view_pager.currentItem = 0
        waitFor { activity.findViewById<LinearLayout>(R.id.settings_sources).childCount > 0 }
        return activity
    }

    @Test
    fun aSwitchPerSourceSavesTheSelection() {
        SettingsManager.addSource(app, "pitchside")
        val sources = openSettings().findViewById<LinearLayout>(R.id.settings_sources)
        val switches = (0 until sources.childCount).map { sources.getChildAt(it).findViewById<SwitchCompat>(R.id.switch_text) }
        // Rows follow this order of display names, and only the pre-selected pitchside is checked.
        assertEquals(listOf("Kop Watch", "Match Report", "Pitchside", "Reds Daily", "Three Lions Times"), switches.map { it.text.toString() })
        assertEquals(listOf(false, false, true, false, false), switches.map { it.isChecked })

        // Clicking the first switch adds kopwatch to the saved set; clicking the third removes
        // pitchside again, leaving kopwatch with a trailing comma.
        switches[0].performClick()
        assertEquals(setOf("kopwatch", "pitchside"), SettingsManager.getMySources(app))
        switches[2].performClick()
        assertEquals("kopwatch,", SettingsManager.getMySourcesString(app))
    }

    @Test
    fun theTabLogsItsEventWhenTheStartupAnswersComeAfterTheFirstLayout() {
        // As on a phone: the start-up answers wait on a local port until the pager is laid out,
        // then go on to the news server.
        val held = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Port 0 lets the system pick a free port. The base URL points at it only while the
        // activity is built, so the start-up requests go to the held socket, and the URL is
        // restored straight after.
        System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, "http://" + held.inetAddress.hostAddress + ":" + held.localPort + "/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, server.url)
        // Setup has already laid out the pager, while nothing has yet accepted on the held socket.
        assertTrue(activity.view_pager.isLaidOut)
        // Each accepted connection is piped both ways to the news server's port on two daemon
        // threads. runCatching ends a pump quietly when either side closes, and it ends the accept
        // loop once held.close makes accept throw.
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val call = held.accept()
                    val news = Socket(held.inetAddress, URL(server.url).port)
                    thread(isDaemon = true) { runCatching { call.inputStream.copyTo(news.outputStream) } }
                    thread(isDaemon = true) { runCatching { news.inputStream.copyTo(call.outputStream) } }
                }
            }
        }
        openSettings(activity)
        // Closing stops the relay once openSettings has seen the source rows.
        held.close()
        // Analytics here writes each event name to the log under its tag, so the event is found by
        // its message.
        assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).any { it.msg == "action_settingsfragment_" })
    }

    @Test
    fun notificationsAndPrivacyPolicy() {
        val activity = openSettings()
        val notifications = activity.findViewById<CheckBox>(R.id.settings_notifications_checkbox)
        // Notifications start enabled, and one click turns them off in the saved settings.
        assertEquals(true, notifications.isChecked)
        notifications.performClick()
        assertFalse(SettingsManager.shouldShowNotifications(app))

        // Online, the privacy policy opens as a VIEW intent; offline, the same click shows the
        // no-internet toast instead.
        activity.findViewById<android.view.View>(R.id.settings_privacy_policy_title).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        setOnline(false)
        activity.findViewById<android.view.View>(R.id.settings_privacy_policy_title).performClick()
        assertEquals(app.getString(R.string.message_no_internet), ShadowToast.getTextOfLatestToast())
    }
}
