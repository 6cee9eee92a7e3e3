/*
 * Finds the launcher activity class by name from the package's launch intent and starts it with
 * that intent. It then waits until some list on screen has items and at least five seconds have
 * passed. It prints every shown, non-empty text and renders the window's decor view into a PNG.
 * views flattens the view tree so that both the wait and the printing can scan every view.
 */
package com.zalroria.liverpoolfc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (see README), not a test: runs the app in its host, Robolectric, as the launcher does (App, then
 * the launcher activity) against the news server replacement, prints the texts on the screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Loading the class by name follows whichever activity the manifest marks as launcher.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val root = activity.window.decorView
        // A deadline 5000 ms after launch; the wait needs both this deadline and a list with
        // items.
        val shown = System.currentTimeMillis() + 5000
        // the news of the open tab, then a moment for the images
        waitFor { views(root).any { it is RecyclerView && (it.adapter?.itemCount ?: 0) > 0 } && System.currentTimeMillis() > shown }
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { println(it.text) }
        // The decor view's laid-out width and height size the bitmap; PNG is lossless, so the
        // quality argument has no effect.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }

    /**
     * Depth first, each parent before its children, with the root included.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
