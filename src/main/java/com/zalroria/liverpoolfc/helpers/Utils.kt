/*
 * Stateless helpers shared by the screens, plus two process-wide caches: a Picasso built lazily on
 * the application context, and typefaces keyed by name. The image helpers all go through that one
 * Picasso. getAdRequest builds the requests that AdsActivity loads, and prepareImage rewrites
 * server image urls before they are loaded.
 */
package com.zalroria.liverpoolfc.helpers

import android.content.Context
import android.graphics.Typeface
import android.location.Location
import android.text.format.DateUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import com.zalroria.liverpoolfc.R
import com.google.android.gms.ads.AdRequest
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import java.util.Locale
import java.util.UUID

object Utils {
    private val typefaces = HashMap<String, Typeface>()
    /**
     * Created on first use and built on applicationContext, so it never holds the activity that
     * first asked for it.
     */
    private var picasso: Picasso? = null

    private fun picasso(context: Context): Picasso =
        picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * The saved id; on the first call a random one is made and saved.
     */
    fun getUserId(context: Context): String {
        // An empty saved value means no id has been made yet.
        var userId = SettingsManager.getUserId(context)
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString()
            SettingsManager.setUserId(context, userId)
        }
        return userId
    }

    /**
     * Long version code from PackageInfoCompat, which also covers versionCodeMajor on newer
     * platforms.
     */
    fun getCurrentVersion(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    fun getAdRequest(location: Location?): AdRequest {
        val builder = AdRequest.Builder()
        // A null location adds nothing to the request.
        if (location != null) builder.setLocation(location)
        return builder.build()
    }

    /**
     * The font file assets/fonts/<name>.ttf, loaded once.
     */
    fun getTypeface(context: Context, name: String): Typeface =
        typefaces.getOrPut(name) { Typeface.createFromAsset(context.assets, "fonts/$name.ttf") }

    fun getTabView(context: Context, tag: String): View {
        // Inflated without a parent because the tab attaches it as its custom view.
        val view = LayoutInflater.from(context).inflate(R.layout.tab_view, null) as TextView
        view.text = getTabTitle(tag)
        view.typeface = getTypeface(context, "typeface_bold")
        return view
    }

    /**
     * The tag with each word capitalised: "premier league" gives "Premier League".
     */
    fun getTabTitle(tag: String): String =
        tag.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

    /**
     * An empty url shows nothing. With fit, the image is scaled to fit inside the view.
     */
    fun loadImageUrl(url: String, imageView: ImageView, fit: Boolean, callback: Callback?) {
        // ifEmpty turns an empty url into null, which Picasso treats as no image rather than an
        // invalid path.
        val request = picasso(imageView.context).load(url.ifEmpty { null })
        // fit() waits for the view's measured size, so the image is decoded no larger than the
        // view.
        if (fit) request.fit().centerInside()
        request.into(imageView, callback)
    }

    fun loadImageResource(resId: Int, imageView: ImageView, callback: Callback?) {
        picasso(imageView.context).load(resId).into(imageView, callback)
    }

    /**
     * For example, 8 dp at density 2.75 gives 22 px; toInt truncates any fraction.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Relative to now, e.g. "5 minutes ago".
     */
    fun formatTime(context: Context, millis: Long): String =
        DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    /**
     * Images on the old bucket move to the current one; images on the current bucket are asked for in the
     * given size.
     */
    fun prepareImage(url: String, size: Int): String {
        // For example, with size 300 a current-bucket url gains ?size=300, and urls on other hosts
        // come back unchanged.
        val image = url.replace(Constants.BUCKET_IMAGE_OLD, Constants.BUCKET_IMAGE)
        return if (image.contains(Constants.BUCKET_IMAGE)) "$image?size=$size" else image
    }
}
