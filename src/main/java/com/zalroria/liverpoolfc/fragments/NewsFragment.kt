/*
 * Pages one tag's news from the server into a RecyclerView. onCreate reads the tag and loadNow
 * from the arguments that newInstance set. onActivityCreated builds the adapter over newsList,
 * then startLoading runs once, either at once or from setUserVisibleHint when the tab is first
 * shown. Each loadNews asks for NewsAdapter.LIMIT items from offset newsList.size, and the
 * adapter's onLoadMore asks for the next page while mMoreNewsAvailable is true. The loading flag
 * keeps at most one request in flight, and every page is also added to mApp.loadedNews.
 */
package com.zalroria.liverpoolfc.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalroria.liverpoolfc.BaseActivity
import com.zalroria.liverpoolfc.BaseFragment
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.activities.GalleryActivity
import com.zalroria.liverpoolfc.activities.VideosActivity
import com.zalroria.liverpoolfc.helpers.DeviceInfo
import com.zalroria.liverpoolfc.helpers.SettingsManager
import com.zalroria.liverpoolfc.helpers.Utils
import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.services.AppNetworkService
import com.zalroria.liverpoolfc.services.NewsAdapter
import com.zalroria.liverpoolfc.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.fragment_news.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The news of one tag, NewsAdapter.LIMIT a page. In a pager it loads when its tab is first shown; with
 * loadNow (no pager to say so) it loads at once.
 */
class NewsFragment : BaseFragment(), NewsAdapter.OnLoadMoreListener, NewsAdapter.OnNewsClickListener {

    /**
     * Sent as the tag query; it is empty when the argument is missing.
     */
    private var newsTag = ""
    private var loadNow = false
    /**
     * Guards startLoading, so the first page and its log event happen once per fragment instance,
     * however often the tab is shown.
     */
    private var loadStarted = false
    /**
     * True while a fetchNews call is in flight; loadNews returns early then, so a scroll-triggered
     * onLoadMore cannot fetch the same offset twice.
     */
    private var loading = false
    /**
     * Everything loaded so far, in server order. Its size is the next offset: after two full
     * pages, the third request starts at 2 × LIMIT.
     */
    private val newsList = ArrayList<News>()
    private var newsAdapter: NewsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        newsTag = requireArguments().getString(BaseActivity.NEWS_TAG) ?: ""
        loadNow = requireArguments().getBoolean(LOAD_NOW)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_news, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (isLive) {
            news_message.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            newsAdapter = NewsAdapter(mApp!!, newsList).also {
                it.mOnLoadMoreListener = this
                it.mOnNewsClickListener = this
            }
            news_list.layoutManager = LinearLayoutManager(requireActivity())
            news_list.adapter = newsAdapter
            // The pager may have shown this tab before it was attached
            if (loadNow || userVisibleHint) startLoading()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only the first call that passes here gets past startLoading's guard.
        if (isVisibleToUser && isLive) startLoading()
    }

    private fun startLoading() {
        if (loadStarted) return
        loadStarted = true
        mApp?.logEvent(TAG, newsTag)
        loadNews()
    }

    override fun onLoadMore() {
        loadNews()
    }

    private fun loadNews() {
        if (!isLive || loading) return
        // Offline, it shows a message and leaves loading false, so a later onLoadMore can try
        // again.
        if (!DeviceInfo.isNetworkAvailable(mApp!!)) {
            showMessage(R.string.message_no_internet)
            return
        }
        loading = true
        ServiceGenerator.createService(AppNetworkService::class.java)
            .fetchNews(newsTag, SettingsManager.getMySourcesString(mApp!!), newsList.size, NewsAdapter.LIMIT)
            .enqueue(object : Callback<List<News>> {
                override fun onResponse(call: Call<List<News>>, response: Response<List<News>>) {
                    val page = response.body()
                    // An error status or a null body goes through onFailure, so both paths clear
                    // loading and log in the same way.
                    if (!response.isSuccessful || page == null) {
                        onFailure(call, Exception("fetchNews() " + response.code()))
                        return
                    }
                    // Cleared before the isLive check, so a fragment that lost its view does not
                    // stay blocked.
                    loading = false
                    if (!isLive) return
                    // A short page is the last one
                    newsAdapter?.mMoreNewsAvailable = page.size >= NewsAdapter.LIMIT
                    // Index of the first new row: with 20 items held and a page of 20, rows 20 to
                    // 39 are inserted.
                    val start = newsList.size
                    newsList.addAll(page)
                    mApp!!.loadedNews.addAll(page)
                    newsAdapter?.notifyItemRangeInserted(start, page.size)
                    // An empty first page shows the no-news message; any rows hide the message,
                    // including an earlier error.
                    if (newsList.isEmpty()) showMessage(R.string.message_no_news) else news_message.visibility = View.GONE
                }

                override fun onFailure(call: Call<List<News>>, t: Throwable) {
                    loading = false
                    // The error message only replaces an empty list, so a failed later page keeps
                    // the rows already shown.
                    if (isLive && newsList.isEmpty()) showMessage(R.string.message_error_loading)
                    mApp?.logEvent(TAG, "fail_fetch_news")
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }

    private fun showMessage(message: Int) {
        news_message.setText(message)
        news_message.visibility = View.VISIBLE
    }

    /**
     * Items with videos open in the videos screen, the others in the gallery.
     */
    override fun onClick(news: News) {
        // vCount, not the videos list, picks the screen. Only the id travels to VideosActivity,
        // while the gallery gets the whole parcelled News.
        val intent = if (news.vCount > 0) {
            Intent(requireActivity(), VideosActivity::class.java).putExtra(BaseActivity.NEWS_ID, news.id)
        } else {
            Intent(requireActivity(), GalleryActivity::class.java)
                .putExtra(BaseActivity.NEWS, news)
                .putExtra(BaseActivity.IS_MAIN_IMAGE, true)
        }
        startActivity(intent)
    }

    companion object {
        val TAG: String = NewsFragment::class.java.simpleName
        private const val LOAD_NOW = "load_now"

        @JvmStatic
        fun newInstance(tag: String, loadNow: Boolean) = NewsFragment().apply {
            arguments = Bundle().apply {
                putString(BaseActivity.NEWS_TAG, tag)
                putBoolean(LOAD_NOW, loadNow)
            }
        }
    }
}
