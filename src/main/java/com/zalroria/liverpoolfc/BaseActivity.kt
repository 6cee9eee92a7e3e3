/*
 * Base for activities. It exposes the App instance from onCreate onward and deletes the whole
 * cache directory whenever any subclass is destroyed, reporting failures to Crashlytics instead of
 * throwing. The companion holds the intent extra keys that activities share.
 */
package com.zalroria.liverpoolfc

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.liverpoolfc.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class BaseActivity : AppCompatActivity() {
    lateinit var mApp: App
    fun clearCache() {
        try {
            Utils.deleteDirectory(cacheDir)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mApp = applicationContext as App
    }

    override fun onDestroy() {
        // Runs before super.onDestroy on every destroy, including configuration changes.
        clearCache()
        super.onDestroy()
    }

    companion object {
        // Just put all your tags here in one place
        const val NEWS_TAG = "news_tag"
        const val NEWS_ID = "single_news_id"
        const val VIDEO_URL = "video_url"
        const val IS_MAIN_IMAGE = "main_image"
        const val NEWS = "single_news"
        const val COMMENT_POSTED = "comment_posted"
    }
}
