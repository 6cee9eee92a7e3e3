/*
 * Runs the app's start-up screen: onCreate shows a loading message and, with no network, a retry
 * button that recreates the activity; otherwise loadStartupData sends three independent requests.
 * Only the settings request, on success or failure, leads to setupViews, which builds the tab
 * pager, its custom tab views and an optional website link. The sources and user-location requests
 * store their results in mApp and preferences without holding up the tabs. Back presses step
 * through the tabs before leaving the screen.
 */
package com.zalroria.liverpoolfc.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.zalroria.liverpoolfc.BaseActivity
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.helpers.Constants
import com.zalroria.liverpoolfc.helpers.DeviceInfo
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.helpers.UserLocationCallback
import com.zalroria.liverpoolfc.helpers.Utils
import com.zalroria.liverpoolfc.models.pojo.ApiSettings
import com.zalroria.liverpoolfc.services.AppFragmentPagerAdapter
import com.zalroria.liverpoolfc.services.AppNetworkService
import com.zalroria.liverpoolfc.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity() {

    private fun setupViews() {
        // Runs whenever the tabs are built, so the stored version is raised on each start whose
        // settings request completes.
        appLastKnownVersion()

        view_pager.adapter = AppFragmentPagerAdapter(supportFragmentManager)
        // Setting the limit to the page count keeps every tab's fragment alive once built, so
        // switching tabs does not rebuild them.
        view_pager.offscreenPageLimit = view_pager.adapter!!.count
        view_pager.currentItem = 2
        tab_layout.setupWithViewPager(view_pager)

        // Safe calls skip any index the adapter does not provide, so with fewer than six pages the
        // extra lines do nothing.
        tab_layout.getTabAt(0)?.customView = Utils.getTabView(this, Constants.TAB_SETTINGS)
        tab_layout.getTabAt(1)?.customView = Utils.getTabView(this, Constants.TAB_NEWS)
        tab_layout.getTabAt(2)?.customView = Utils.getTabView(this, Constants.TAB_CLUB_NEWS)
        tab_layout.getTabAt(3)?.customView = Utils.getTabView(this, Constants.TAB_PREMIER_LEAGUE)
        tab_layout.getTabAt(4)?.customView = Utils.getTabView(this, Constants.TAB_TRANSFERS_NEWS)
        tab_layout.getTabAt(5)?.customView = Utils.getTabView(this, Constants.TAB_ENGLAND_NATIONAL_TEAM_NEWS)

        val websiteURL = SettingsManager.getWebsite(this, true)
        // Both http and https addresses pass this prefix check; any other stored value leaves the
        // link hidden.
        if (websiteURL.startsWith("http")) {
            website_url.text = websiteURL
            website_url.typeface = Utils.getTypeface(this, "typeface_bold")
            website_url.visibility = View.VISIBLE
            website_url.setOnClickListener {
                // A missing browser or any other error while starting the view intent is caught
                // here, shown as a toast and recorded.
                try {
                    if (DeviceInfo.isNetworkAvailable(this)) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(websiteURL)))
                        mApp.logEvent("web_site_visit")
                    } else {
                        Toast.makeText(this, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Throwable) {
                    Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The start-up data from the news server: the sources and the user's location (the saved one counts
     * until the new one comes), then the API settings and website, after which the tabs are set up.
     */
    @Suppress("DEPRECATION")
    private fun loadStartupData() {
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        service.fetchSources().enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // An empty body is treated as a failure carrying the HTTP status, so it is
                // recorded like a network error and nothing is stored.
                val json = response.body() ?: return onFailure(call, Exception("fetchSources() " + response.code()))
                SettingsManager.setSourcesJson(mApp, json)
                mApp.setSources(json)
                mApp.checkSources()
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })

        val preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(mApp)
        // The saved location is given to mApp now so it applies until the user request answers;
        // with nothing saved it is an empty string.
        val userLocation = preferences.getString("lat_lng", "") ?: ""
        mApp.setUserLocation(userLocation)
        // The callback's fields are filled inside also, before enqueue is called, so they are set
        // before any response can arrive.
        service.fetchUser().enqueue(UserLocationCallback().also {
            it.userLocation = userLocation
            it.editor = preferences.edit()
            it.app = mApp
        })

        service.fetchSettings().enqueue(object : Callback<ApiSettings> {
            override fun onResponse(call: Call<ApiSettings>, response: Response<ApiSettings>) {
                // A missing body goes to onFailure, which also calls showTabs, so a settings error
                // still ends with the tabs being built.
                val settings = response.body() ?: return onFailure(call, Exception("fetchSettings() " + response.code()))
                mApp.setApiSettings(settings)
                SettingsManager.setWebsite(mApp, settings.website)
                showTabs()
            }

            override fun onFailure(call: Call<ApiSettings>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                showTabs()
            }

            // The screen may have been closed while the settings came
            private fun showTabs() {
                if (!isDestroyed) setupViews()
            }
        })
    }

    /**
     * updates last known version of the app
     */
    fun appLastKnownVersion() {
        val appVersion = Utils.getCurrentVersion(this)
        // Only a higher version is stored, so running an older build leaves the saved value
        // unchanged.
        if (appVersion > SettingsManager.getLastKnownVersion(this)) {
            SettingsManager.setLastKnownVersion(this, appVersion)
        }
    }

    override fun onBackPressed() {
        // Back moves one tab left from any index above 1, moves from tab 0 right to tab 1, and
        // leaves the screen only from tab 1; from the starting tab 2, one press reaches tab 1 and
        // a second exits.
        if (view_pager?.currentItem ?: 0 > 1) {
            view_pager.currentItem = view_pager.currentItem - 1
        } else if (view_pager?.currentItem ?: 0 == 0) {
            view_pager.currentItem = view_pager.currentItem + 1
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mApp.logEvent(TAG)
        screen_message.text = getString(R.string.message_loading)
        screen_message.typeface = Utils.getTypeface(this, "typeface_regular")
        screen_message.visibility = View.VISIBLE

        when {
            // Without a network no request is sent; the message switches to the no-internet text
            // and the retry button restarts the whole activity, which checks the network again.
            !DeviceInfo.isNetworkAvailable(this) -> {
                reload_btn.text = getString(R.string.message_try_again)
                reload_btn.typeface = Utils.getTypeface(this, "typeface_regular")
                reload_btn.visibility = View.VISIBLE
                screen_message.text = getString(R.string.message_no_internet)

                reload_btn.setOnClickListener {
                    mApp.logEvent("no_internet_reload")
                    recreate()
                }
            }
            else -> loadStartupData()
        }
    }

    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }
}
