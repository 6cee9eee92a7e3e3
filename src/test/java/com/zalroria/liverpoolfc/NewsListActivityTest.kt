/*
 * Drives NewsListActivity under Robolectric against the test news server: the tag in the news_tag
 * extra picks the news, the selected sources filter them, and scrolling loads further pages. open
 * builds and sets up the activity. The extension helpers read the RecyclerView, its NewsAdapter's
 * list, and the message text, which reads as an empty string while hidden. Loading is
 * asynchronous, so each check waits with waitFor before asserting. Network state and the base URL
 * are switched within a test to reach the empty, failing and offline messages.
 */
package com.zalroria.liverpoolfc

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.liverpoolfc.activities.GalleryActivity
import com.zalroria.liverpoolfc.activities.NewsListActivity
import com.zalroria.liverpoolfc.activities.VideosActivity
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.services.NewsAdapter
import com.zalroria.liverpoolfc.services.ServiceGenerator
import kotlinx.android.synthetic.main.activity_news_list.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsListActivityTest : AppTestBase() {

    /**
     * A null tag leaves the extra out entirely, which is how the closing case is reached.
     */
    private fun open(tag: String?): NewsListActivity {
        val intent = Intent(app, NewsListActivity::class.java)
        if (tag != null) intent.putExtra("news_tag", tag)
        return Robolectric.buildActivity(NewsListActivity::class.java, intent).setup().get()
    }

    private fun NewsListActivity.list(): RecyclerView = findViewById(R.id.news_list)

    /**
     * Reads the adapter's live list, so it grows as pages are appended; the !! assumes the adapter
     * has been given a list.
     */
    private fun NewsListActivity.news() = (list().adapter as NewsAdapter).newsList!!

    private fun NewsListActivity.message() = findViewById<TextView>(R.id.news_message)
        .let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun showsTheTagsNewsFromTheSelectedSourcesAndPages() {
        // With two sources selected, only their news is shown and no message appears.
        SettingsManager.addSource(app, "kopwatch")
        SettingsManager.addSource(app, "pitchside")
        val selected = open("liverpool")
        // The header shows the tag in upper case.
        assertEquals("LIVERPOOL", selected.header_title.text.toString())
        waitFor { selected.news().isNotEmpty() }
        assertEquals(setOf("kopwatch", "pitchside"), selected.news().map { it.source }.toSet())
        assertEquals("", selected.message())

        // clean drops the selected sources, so the next load takes news from every source.
        SettingsManager.clean(app)
        val all = open("liverpool")
        waitFor { all.news().isNotEmpty() }
        // The first page holds exactly LIMIT items, each also kept in the app's loadedNews.
        assertEquals(NewsAdapter.LIMIT, all.news().size)
        assertTrue(app.loadedNews.containsAll(all.news()))
        // binding the row LIMIT / 2 from the end asks for the next page, which is the last (24 in all)
        all.list().scrollToPosition(NewsAdapter.LIMIT / 2)
        waitFor { all.news().size > NewsAdapter.LIMIT }
        assertEquals(24, all.news().size)
        // 24 distinct ids show the second page was appended without repeats, and
        // mMoreNewsAvailable turns false after the last page.
        assertEquals(24, all.news().map { it.id }.toSet().size)
        assertFalse((all.list().adapter as NewsAdapter).mMoreNewsAvailable)
    }

    @Test
    fun aClickOpensTheGalleryOrTheVideos() {
        val activity = open("liverpool")
        waitFor { activity.news().isNotEmpty() }
        // Scrolls the row into view, waits for its holder to be bound, clicks it, and returns the
        // intent that the click started.
        fun click(news: News): Intent {
            val position = activity.news().indexOf(news)
            activity.list().scrollToPosition(position)
            waitFor { activity.list().findViewHolderForAdapterPosition(position) != null }
            activity.list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        // A news item without videos opens the gallery, passing the whole News and the main-image
        // flag set to true.
        val photos = activity.news().first { it.vCount == 0 }
        val gallery = click(photos)
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        assertEquals(photos, gallery.getParcelableExtra<News>(BaseActivity.NEWS))
        assertTrue(gallery.getBooleanExtra(BaseActivity.IS_MAIN_IMAGE, false))

        // One with videos opens VideosActivity and passes only the news id.
        val videos = activity.news().first { it.vCount > 0 }
        val video = click(videos)
        assertEquals(VideosActivity::class.java.name, video.component!!.className)
        assertEquals(videos.id, video.getLongExtra(BaseActivity.NEWS_ID, 0))
    }

    @Test
    fun withoutATagItCloses() {
        // Without the extra, the activity is already finishing after setup.
        assertTrue(open(null).isFinishing)
    }

    @Test
    fun showsAMessageWhenEmptyOfflineOrFailing() {
        // A tag with no news shows the no-news message.
        val empty = open("no such tag")
        waitFor { empty.message() == app.getString(R.string.message_no_news) }

        // Loading from a local port with no news server behind it is expected to fail and show the
        // error message; finally restores the test server's URL for the offline step and later
        // tests.
        System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, "http://127.0.0.1:9/")
        try {
            val failing = open("liverpool")
            waitFor { failing.message() == app.getString(R.string.message_error_loading) }
        } finally {
            System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, server.url)
        }

        // Offline, the no-internet message is there right after setup, with no waiting.
        setOnline(false)
        assertEquals(app.getString(R.string.message_no_internet), open("liverpool").message())
    }
}
