/*
 * Holds process-wide state for the app. At startup it initialises ads, Firebase and
 * SettingsManager. Afterwards it keeps the loaded news, the known sources, the server-supplied
 * ApiSettings, the user's location and the counters that pace dialogs and ads. Sources are parsed
 * from JSON into a map keyed by source name, and that map is filled from SettingsManager the first
 * time sourcesMap is read while it is empty. Most feature switches read apiSettings and fall back
 * to off or to defaults until setApiSettings has been given a value, so their answers depend on
 * that call having happened.
 */
package com.zalroria.liverpoolfc

import android.location.Location
import android.os.Bundle
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.helpers.Utils
import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.models.pojo.Advert
import com.zalroria.liverpoolfc.models.pojo.ApiSettings
import com.zalroria.liverpoolfc.models.pojo.SocialNetwork
import com.zalroria.liverpoolfc.models.pojo.Source
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class App : MultiDexApplication() {
    lateinit var mFBAnalytics: FirebaseAnalytics

    private var apiSettings: ApiSettings? = null
    /**
     * Keyed by each Source's source field, so a later entry with the same key replaces an earlier
     * one; only setSources writes to it.
     */
    private val sourcesStore: MutableMap<String, Source> = HashMap()
    var loadedNews: MutableSet<News> = HashSet()
    var bonusVideos: MutableSet<News> = HashSet()
    var location: Location? = null
    var shareAppDialogCounter = 0
    var showRateDialog = true
    var interstitialAdsCounter = 0
    var isIntroActive = false

    val sourcesMap: MutableMap<String, Source>
        get() {
            // While the map stays empty, every read reloads the stored JSON, so a blank or
            // unparsable stored value is retried on each access.
            if (sourcesStore.isEmpty()) {
                setSources(SettingsManager.getSourcesJson(this))
            }
            return sourcesStore
        }

    fun initAds() {
        MobileAds.initialize(this)
    }

    /**
     * With no saved choice, every known source is added to the user's list; otherwise saved
     * sources missing from the known map are removed. When the known map is empty, saved choices
     * are left as they are rather than all removed.
     */
    fun checkSources() {
        val addedSources: List<String> = ArrayList(sourcesMap.keys)
        val mySources = HashSet(SettingsManager.getMySources(this))
        if (mySources.isEmpty()) {
            addedSources.forEach { SettingsManager.addSource(this, it) }
        } else if (addedSources.isNotEmpty()) {
            mySources.forEach { if (!addedSources.contains(it)) SettingsManager.removeSource(this, it) }
        }
    }

    fun initFirebase() {
        mFBAnalytics = FirebaseAnalytics.getInstance(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Both Firebase calls complete asynchronously, and their results are only logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String?> -> logTokenResult(task) }
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_notification_topic)).addOnCompleteListener { task: Task<Void?> -> logSubscribeResult(task) }
        FirebaseCrashlytics.getInstance().setUserId(Utils.getUserId(this))
    }

    val ad: Advert?
        get() = apiSettings?.advert

    fun getDisplaySource(source: String): String {
        // Falls back to the app name when the installed version is below the server's versionCode,
        // when settings are missing, or when the source is unknown or has no display value.
        return if (isLatestVersion) sourcesMap[source]?.display ?: getString(R.string.app_name) else getString(R.string.app_name)
    }

    fun getSourceIcon(source: String): String {
        return if (isLatestVersion) sourcesMap[source]?.icon ?: "" else ""
    }

    /**
     * Linear scan of loadedNews; a null id always yields null.
     */
    fun getNews(newsId: Long?): News? {
        for (news in loadedNews) {
            if (newsId != null && newsId == news.id) return news
        }
        return null
    }

    val socialNetworks: List<SocialNetwork>
        get() = apiSettings?.socialNetworks ?: emptyList()

    /**
     * With no apiSettings the threshold is Int.MAX_VALUE, so this stays false until settings
     * arrive; with versionCode 42, current 41 gives false and 42 gives true.
     */
    val isLatestVersion: Boolean
        get() = Utils.getCurrentVersion(this) >= (apiSettings?.versionCode
                ?: Int.MAX_VALUE)

    /**
     * Inputs "Open" and "News" give "action_open_news_", keeping the trailing underscore; spaces
     * become underscores and case follows the default locale. A call before initFirebase hits the
     * unset mFBAnalytics, and that error is caught and reported here.
     */
    fun logEvent(vararg messages: String) {
        try {
            val action = StringBuilder()
            action.append("action_")
            for (message in messages) {
                action.append(String.format("%s_", message))
            }
            val event = action.toString().replace(" ", "_").lowercase(Locale.getDefault())
            Utils.log(TAG + " [EVENT]", event)
            mFBAnalytics.logEvent(event, Bundle())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        Utils.log(TAG, "onCreate")
        super.onCreate()
        MultiDex.install(this)
        initAds()
        initFirebase()
        SettingsManager.init(this)
    }

    /**
     * Synchronized so two loads never write the HashMap at once; parsed entries are merged in and
     * the map is never cleared, so sources absent from a newer JSON remain.
     */
    @Synchronized
    fun setSources(json: String) {
        if (json.isEmpty()) return
        try {
            val sType = object : TypeToken<List<Source>?>() {}.type
            // A JSON null makes Gson return null and adds nothing; malformed JSON is caught below.
            Gson().fromJson<List<Source>>(json, sType)?.forEach { sourcesStore[it.source] = it }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Expects "lat,lng" such as "53.43,-2.96"; a missing part or non-numeric value throws inside
     * the try and leaves the previous location unchanged.
     */
    fun setUserLocation(latLng: String) {
        if (latLng.isNotEmpty()) {
            try {
                val location = Location("network")
                location.latitude = latLng.split(",")[0].toDouble()
                location.longitude = latLng.split(",")[1].toDouble()
                Utils.log(TAG + " [LOCATION]", location.toString())
                this.location = location
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    fun setApiSettings(apiSettings: ApiSettings?) {
        this.apiSettings = apiSettings
    }

    fun shouldLoadAds(): Boolean {
        return apiSettings?.adsEnabled ?: false
    }

    fun shouldLoadComments(): Boolean {
        return apiSettings?.commentsEnabled ?: false
    }

    /**
     * True for counters 0, 3, 6 and so on, so counter 0 also qualifies.
     */
    fun shouldLoadInArticleAd(sentenceCounter: Int): Boolean {
        return sentenceCounter % 3 == 0
    }

    /**
     * Calls with true always count up, even with ads disabled, and allow an ad at counts 4, 8 and
     * so on. Calls with false step back by one, never below zero, and never allow an ad.
     */
    fun shouldLoadInterstitialAds(shouldIncrement: Boolean): Boolean {
        if (shouldIncrement) {
            interstitialAdsCounter += 1
            return (apiSettings?.adsEnabled ?: false) && interstitialAdsCounter % 4 == 0
        }
        if (interstitialAdsCounter > 0) interstitialAdsCounter -= 1
        return false
    }

    fun shouldLoadNativeAds(): Boolean {
        return shouldLoadAds() && (apiSettings?.nativeAdsEnabled
                ?: false)
    }

    companion object {
        val TAG: String = App::class.java.simpleName
        /**
         * Listeners kept in the companion for initFirebase; they only log the outcome.
         */
        private val logTokenResult = { task: Task<String?> ->
            if (!task.isSuccessful) {
                Utils.log(TAG, "getInstance failed")
                task.exception?.printStackTrace()
            } else Utils.log(TAG, "token: " + task.result)
        }
        private val logSubscribeResult = { task: Task<Void?> ->
            if (task.isSuccessful) Utils.log(TAG, "subscribbed")
            else Utils.log(TAG, "subscribbed NOT")
        }
    }
}
