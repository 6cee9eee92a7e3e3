/*
 * Builds a settings screen with a notifications checkbox, a privacy policy link and one on/off
 * switch per configured news source. onCreateView inflates the layout and binds the views, and
 * onActivityCreated must run after it because it reads the lateinit views to set typefaces,
 * listeners and the stored notification choice. populateSources turns the keys of mApp.sourcesMap
 * into sorted switch rows, each checked when the key is among SettingsManager's saved sources.
 * Toggling a row reaches onCheckedChanged, which adds or removes that source. setUserVisibleHint
 * retries the population once, for the case where the sources were still empty earlier.
 */
package com.zalroria.liverpoolfc.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.zalroria.liverpoolfc.BaseFragment
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.helpers.DeviceInfo
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * One listener instance serves every source switch; each switch's tag holds its source key, so the
 * handler can tell the rows apart.
 */
class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * These lateinit views are assigned in onCreateView; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sourcesTitle: AppCompatTextView
    private lateinit var notificationsTitle: AppCompatTextView
    private lateinit var notificationsCheckBox: AppCompatCheckBox
    private lateinit var privacyPolicyTitle: AppCompatTextView
    private var rootView: View? = null
    private var sourcesLayout: LinearLayout? = null
    /**
     * Ensures the visibility event and the populateSources retry in setUserVisibleHint happen at
     * most once per fragment instance.
     */
    private var visibilityLogged = false

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment().apply {
            arguments = Bundle().apply {
            }
        }

        /**
         * Checks connectivity before launching a browser intent. Any Throwable, such as no
         * activity able to handle the URL, shows the no-browser toast and is reported to
         * Crashlytics. When mApp is null, the activity's application context is used for the check
         * and the toasts.
         */
        private fun openPrivacyPolicy(fragment: SettingsFragment, view: View) {
            try {
                if (DeviceInfo.isNetworkAvailable(fragment.mApp ?: fragment.requireActivity().applicationContext)) {
                    fragment.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://app-site.example/policy")))
                    // The event is logged only if startActivity returned without throwing.
                    fragment.mApp?.logEvent("privacy_policy")
                } else {
                    //show no internet connection message
                    Toast.makeText(fragment.mApp ?: fragment.requireActivity().applicationContext, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                Toast.makeText(fragment.mApp ?: fragment.requireActivity().applicationContext, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        }

        val TAG: String = SettingsFragment::class.java.simpleName
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        if (isLive) {

            sourcesTitle.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            notificationsTitle.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")

            notificationsCheckBox.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")

            privacyPolicyTitle.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            privacyPolicyTitle.setOnClickListener { view ->
                openPrivacyPolicy(this, view)
            }

            // The stored value is applied before the listener is attached, so restoring it does
            // not write it back through setShowNotifications.
            notificationsCheckBox.isChecked = SettingsManager.shouldShowNotifications(mApp!!)
            notificationsCheckBox.setOnCheckedChangeListener { compoundButton, isChecked -> SettingsManager.setShowNotifications(mApp!!, isChecked) }

            // Skips the check animations so restored checkbox and switch states appear
            // immediately.
            rootView?.jumpDrawablesToCurrentState()

            populateSources(requireActivity().layoutInflater)
        }
    }


    override fun onCheckedChanged(mCompatSwitch: CompoundButton?, checked: Boolean) {
        if (isLive) {
            if (checked) {
                SettingsManager.addSource(requireActivity(), mCompatSwitch?.tag.toString())
            } else {
                SettingsManager.removeSource(requireActivity(), mCompatSwitch?.tag.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        arguments?.let {
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.log(TAG, "onCreateView")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // Kept so onActivityCreated can jump drawables to their current state.
        rootView = view
        sourcesLayout = view.findViewById(R.id.settings_sources)
        sourcesTitle = view.findViewById(R.id.settings_sources_title)
        notificationsTitle = view.findViewById(R.id.settings_notifications_title)
        notificationsCheckBox = view.findViewById(R.id.settings_notifications_checkbox)
        privacyPolicyTitle = view.findViewById(R.id.settings_privacy_policy_title)

        return view
    }

    fun populateSources(inflater: LayoutInflater) {
        // The childCount == 0 check makes repeat calls add nothing once rows exist. A null
        // sourcesLayout makes the comparison false, and an empty map leaves the list empty so
        // setUserVisibleHint can try again.
        if (isLive && sourcesLayout?.childCount == 0 && mApp!!.sourcesMap.isNotEmpty()) {

            val mySources = SettingsManager.getMySources(mApp!!)

            val configuredSources = ArrayList<String>()
            for (key in mApp!!.sourcesMap.keys) {
                configuredSources.add(key)
            }

            // Natural string order gives a stable row order; for example, keys "bbc" and "abc"
            // display as "abc", then "bbc".
            configuredSources.sort()

            for (row in configuredSources) {
                // With a null parent the XML root's layout params are dropped, so they are set
                // explicitly below.
                val view = inflater.inflate(R.layout.switch_compat_layout, null) as LinearLayout
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // These margins are raw pixels, unlike the top padding below, which converts 10dp
                // through dpToPx.
                layoutParams.setMargins(50, 30, 50, 30)
                view.layoutParams = layoutParams

                val mFaviconImageView = view.findViewById<AppCompatImageView>(R.id.switch_favicon)
                Utils.loadImageUrl(mApp!!.getSourceIcon(row), mFaviconImageView, false, null)
                mFaviconImageView.visibility = View.VISIBLE


                val mCompatSwitch = view.findViewById<SwitchCompat>(R.id.switch_text)
                mCompatSwitch.tag = row
                mCompatSwitch.text = mApp!!.sourcesMap[row]?.display!!
                mCompatSwitch.textSize = 18f
                mCompatSwitch.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                mCompatSwitch.setPadding(0, Utils.dpToPx(mApp!!, 10), 0, 0)


                // The checked state is set before the listener is attached on the next lines, so
                // initial states do not call addSource.
                val alreadyAdded: Boolean = mySources.contains(row)
                mCompatSwitch.isChecked = alreadyAdded
                mCompatSwitch.setOnCheckedChangeListener(this)

                sourcesLayout!!.addView(view)
            }
        }
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint")
        super.setUserVisibleHint(isVisibleToUser)
        // Logs once per fragment instance. It also fills the sources if sourcesMap was still empty
        // when onActivityCreated ran. Only once live: the pager may show it before it is attached.
        if (isVisibleToUser && !visibilityLogged && isLive) {
            visibilityLogged = true
            // Uses the class's simple name as the event name.
            mApp?.logEvent(TAG)

            populateSources(requireActivity().layoutInflater)
        }
    }

}
