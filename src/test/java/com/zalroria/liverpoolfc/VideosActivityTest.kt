/*
 * Checks how VideosActivity handles a news item's video links: direct media links go to an
 * ExoPlayer, YouTube links load in a WebView, and other links are resolved through the test
 * server. An empty link or an offline device gives the not-available warning, and an unknown news
 * id closes the screen. launch adds a News with the given links to the app's loadedNews under a
 * new id and starts the activity with only that id. The helpers read the player, the warning text
 * and the WebView's shadow from the first fragment's view. Players run a playback thread, so a
 * release is seen by waiting for that thread to end.
 */
package com.zalroria.liverpoolfc

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.zalroria.liverpoolfc.activities.VideosActivity
import com.zalroria.liverpoolfc.models.News
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VideosActivityTest : AppTestBase() {

    private fun launch(vararg videos: String): ActivityController<VideosActivity> {
        // The id is one past the current size, so each launch gets a new id as long as items are
        // only added here.
        val news = News(id = app.loadedNews.size + 1L, videos = videos.toList(), vCount = videos.size)
        app.loadedNews.add(news)
        val intent = Intent(app, VideosActivity::class.java).putExtra(BaseActivity.NEWS_ID, news.id)
        return Robolectric.buildActivity(VideosActivity::class.java, intent).setup()
    }

    private fun open(vararg videos: String) = launch(*videos).get()

    /**
     * Null while the page has no player; the cast expects PlayerView's player to be a
     * SimpleExoPlayer.
     */
    private fun VideosActivity.player() = (page(R.id.player_view) as PlayerView).player as SimpleExoPlayer?

    private fun VideosActivity.page(id: Int): View = supportFragmentManager.fragments[0].requireView().findViewById(id)

    /**
     * True only when the warning is visible and shows the not-available text.
     */
    private fun VideosActivity.unavailable() = (page(R.id.warning_message) as TextView).let {
        it.visibility == View.VISIBLE && it.text == app.getString(R.string.message_video_not_available)
    }

    private fun VideosActivity.webUrl() = shadowOf(page(R.id.video_webview) as WebView).lastLoadedUrl

    @Test
    fun mediaLinksPlayInThePlayer() {
        val controller = launch(server.url + "media/goal.mp4")
        // The player is taken before destroy so its thread can be watched afterwards.
        val player = controller.get().player()!!
        // the server has no such file: the player's error shows the message
        waitFor { controller.get().unavailable() }
        // leaving the screen releases the player and its playback thread
        controller.destroy()
        waitFor { !player.playbackLooper.thread.isAlive }
        // An m3u8 link on the server ends in the same warning.
        val hls = open(server.url + "media/live.m3u8")
        waitFor { hls.unavailable() }
    }

    @Test
    fun youtubeLoadsInTheWebView() {
        val activity = open("https://www.youtube.com/watch?v=Qm3xD9kL2pA")
        // The watch URL is loaded as it is.
        assertEquals("https://www.youtube.com/watch?v=Qm3xD9kL2pA", activity.webUrl())
    }

    @Test
    fun otherLinksAreResolvedByTheServer() {
        val dailymotion = open("https://www.dailymotion.com/video/x8abc12")
        waitFor { shadowOf(dailymotion.page(R.id.video_webview) as WebView).lastLoadData != null }
        // A Dailymotion link becomes an iframe of its embed URL, written as HTML into the WebView.
        assertTrue(shadowOf(dailymotion.page(R.id.video_webview) as WebView).lastLoadData.data
            .contains("<iframe src=\"https://www.dailymotion.com/embed/video/x8abc12\""))

        // This host is resolved through the server to a link, so a player appears.
        val page = open("https://tv.redsdaily.example/watch/1042")
        waitFor { page.player() != null }
        // the resolved link fails here: the re-fetch's new player replaces and releases the first
        val first = page.player()!!
        waitFor { !first.playbackLooper.thread.isAlive }

        // A link the server cannot resolve ends in the warning.
        val unknown = open("https://tv.redsdaily.example/watch/gone")
        waitFor { unknown.unavailable() }
    }

    @Test
    fun offlineOrNoLinkIsUnavailable() {
        // An empty link, or any link while offline, shows the warning right after setup, with no
        // waiting.
        assertTrue(open("").unavailable())
        setOnline(false)
        assertTrue(open("https://www.youtube.com/watch?v=Qm3xD9kL2pA").unavailable())
    }

    @Test
    fun unknownNewsCloses() {
        // An id missing from loadedNews makes the activity finish during setup.
        val intent = Intent(app, VideosActivity::class.java).putExtra(BaseActivity.NEWS_ID, 404L)
        assertTrue(Robolectric.buildActivity(VideosActivity::class.java, intent).setup().get().isFinishing)
    }
}
