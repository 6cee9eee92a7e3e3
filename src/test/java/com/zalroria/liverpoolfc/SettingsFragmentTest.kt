package com.zalroria.liverpoolfc

import android.content.Intent
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.zalroria.liverpoolfc.activities.MainActivity
import com.zalroria.liverpoolfc.helpers.SettingsManager
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest : AppTestBase() {

    private fun openSettings(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
        assertEquals(listOf("Kop Watch", "Match Report", "Pitchside", "Reds Daily", "Three Lions Times"), switches.map { it.text.toString() })
        assertEquals(listOf(false, false, true, false, false), switches.map { it.isChecked })

        switches[0].performClick()
        assertEquals(setOf("kopwatch", "pitchside"), SettingsManager.getMySources(app))
        switches[2].performClick()
        assertEquals("kopwatch,", SettingsManager.getMySourcesString(app))
    }

    @Test
    fun notificationsAndPrivacyPolicy() {
        val activity = openSettings()
        val notifications = activity.findViewById<CheckBox>(R.id.settings_notifications_checkbox)
        assertEquals(true, notifications.isChecked)
        notifications.performClick()
        assertFalse(SettingsManager.shouldShowNotifications(app))

        activity.findViewById<android.view.View>(R.id.settings_privacy_policy_title).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        setOnline(false)
        activity.findViewById<android.view.View>(R.id.settings_privacy_policy_title).performClick()
        assertEquals(app.getString(R.string.message_no_internet), ShadowToast.getTextOfLatestToast())
    }
}
