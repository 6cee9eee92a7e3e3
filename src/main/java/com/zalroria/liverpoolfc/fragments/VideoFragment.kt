/*
 * Shows one video in a fragment, through an ExoPlayer instance for direct mp4 or m3u8 URLs or
 * through a WebView for every other page. startLoading picks the route: it loads YouTube and media
 * URLs at once, and sends any other URL to fetchVideo, whose service reply is a resolved URL that
 * goes into load. The player's error listener decides recovery from the fragment's own videoUrl:
 * it shows the warning, retries the fetch once with a retry flag, or falls back to the page.
 * Loading starts in onActivityCreated for position 0 and on the first visible hint for other
 * positions. After that, visibility hints and lifecycle callbacks only pause or resume playback.
 */
package com.zalroria.liverpoolfc.fragments

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView

import com.zalroria.liverpoolfc.BaseActivity
import com.zalroria.liverpoolfc.BaseFragment
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.activities.VideosActivity
import com.zalroria.liverpoolfc.helpers.DeviceInfo
import com.zalroria.liverpoolfc.helpers.Utils
import com.zalroria.liverpoolfc.services.AppNetworkService
import com.zalroria.liverpoolfc.services.ServiceGenerator
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The view fields stay null until onCreateView, so earlier calls reach them only through safe
 * calls and change nothing on screen.
 */
class VideoFragment : BaseFragment() {

    private var webView: WebView? = null
    private var playerView: PlayerView? = null
    private var player: SimpleExoPlayer? = null
    private var progressBar: ProgressBar? = null
    private var warningMessage: AppCompatTextView? = null
    /**
     * Filled from the arguments in onCreate, and the player's error handling reads it rather than
     * the URL handed to load. An empty value makes startLoading show the warning.
     */
    private var videoUrl = ""
    /**
     * Set once by startLoading, it separates "start loading on first visibility" from "pause or
     * resume on later visibility changes".
     */
    private var loadStarted = false
    /**
     * Set in onPause and never cleared, so every resume after the first pause resumes playback
     * when the page is visible.
     */
    private var wasPaused = false
    /**
     * Allows at most one retried fetch, and that fetch sends retry=true to the service.
     */
    private var retried = false
    /**
     * Stored at the end of setUserVisibleHint, so during that call it still holds the previous
     * hint.
     */
    private var userVisible = false
    private var position = 0

    /**
     * Installed in load as the process-wide java.net CookieHandler, so HttpURLConnection requests,
     * the player's among them, keep cookies between media requests.
     */
    private val cookieManager = CookieManager()

    init {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    fun load(url: String) {
        if (!isLive) {
            return
        }
        if (url.contains("mp4") || url.contains("m3u8")) {
            // The identity check keeps the existing default when it is already this fragment's
            // manager.
            if (CookieHandler.getDefault() !== cookieManager) {
                CookieHandler.setDefault(cookieManager)
            }
            // A new player is built on every media load, the previous one released, and mApp must be
            // non-null here.
            player?.release()
            player = SimpleExoPlayer.Builder(mApp!!).build()
            playerView?.player = player
            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.playWhenReady = true
            // The listener shows the player once media is ready and chooses recovery on error.
            player?.addListener(object : Player.Listener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    // Trace: if videoUrl is itself media, the warning shows. If it needed
                    // resolving, the first error calls fetchVideo again with retried=true, and a
                    // later error calls load(videoUrl), which opens the original page in the
                    // WebView.
                    if (videoUrl.contains("mp4") || videoUrl.contains("m3u8")) {
                        showUnavailable()
                    } else {
                        if (!retried) {
                            retried = true
                            fetchVideo(videoUrl)
                        } else {
                            load(videoUrl)
                        }
                    }
                }

                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    // Reaching STATE_READY is the only point where the player becomes visible and
                    // the spinner goes away.
                    if (playbackState == Player.STATE_READY) {
                        playerView?.visibility = View.VISIBLE
                        webView?.visibility = View.GONE
                        progressBar?.visibility = View.GONE
                    }
                }

                // The remaining callbacks have no effect here.
                override fun onLoadingChanged(isLoading: Boolean) {}

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

                override fun onPositionDiscontinuity(reason: Int) {}

                override fun onRepeatModeChanged(repeatMode: Int) {}

                override fun onSeekProcessed() {}

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

                override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

                override fun onTracksChanged(
                    trackGroups: TrackGroupArray,
                    trackSelections: TrackSelectionArray
                ) {}
            })
        } else {
            // WebView route: used for YouTube pages, dailymotion pages and any resolved URL
            // without "mp4" or "m3u8".
            webView?.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
            webView?.webChromeClient = WebChromeClient()
            webView?.setWebViewClient(object : WebViewClient() {
                // Any finished page reveals the WebView, the about:blank page from stopPlayback
                // included.
                override fun onPageFinished(view: WebView, url: String) {
                    webView?.visibility = View.VISIBLE
                    playerView?.visibility = View.GONE
                    progressBar?.visibility = View.GONE
                }

                // Keeps every navigation inside this WebView by loading the requested URL itself
                // and returning true.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    view?.loadUrl(request?.url.toString())
                    return true
                }
            })

            // Clearing the cache on each load makes every page fetch fresh content.
            webView?.clearCache(true)
            android.webkit.CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies let embedded players from other domains keep their sessions.
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            val webSettings = webView?.settings
            webSettings?.javaScriptEnabled = true
            webSettings?.defaultTextEncodingName = "utf-8"
            webSettings?.loadWithOverviewMode = true
            webSettings?.useWideViewPort = true
            webSettings?.setRenderPriority(WebSettings.RenderPriority.HIGH)
            webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
            webSettings?.domStorageEnabled = true
            webSettings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            webSettings?.setEnableSmoothTransition(true)
            try {
                // Dailymotion URLs are wrapped in an iframe that fills the viewport. The %% in the
                // format string becomes a literal 100%.
                if (url.contains("dailymotion")) {
                    val html = "<!DOCTYPE html><html><body>" +
                            String.format(
                                "<iframe src=\"%s\" style=\"border: 0; " +
                                        "position: absolute; top:0; left:0; right:0; bottom:0; width:100%%; height:100%%\"></iframe>",
                                url
                            ) +
                            "</body></html>"
                    webView?.loadData(
                        html,
                        "text/html", "utf-8"
                    )
                } else {
                    webView?.loadUrl(url)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts the URL to AppNetworkService.fetchVideo and feeds the returned body, a playable URL,
     * into load. Every failure ends in showUnavailable.
     */
    fun fetchVideo(url: String) {
        if (!isLive) {
            return
        }
        val service = ServiceGenerator.createService(
            AppNetworkService::class.java
        )
        val params: MutableMap<String, String> =
            HashMap()
        params["url"] = url
        // The retry key is absent on the first attempt and "true" on the one allowed retry.
        if (retried) {
            params["retry"] = retried.toString()
        }
        service.fetchVideo(params).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    val url = response.body()
                    if (url != null) {
                        // A body and a successful status are both required. The "1) " and "2) "
                        // prefixes tell a failed status from an empty body in crash reports.
                        if (response.isSuccessful) {
                            load(url)
                        } else {
                            onFailure(
                                call,
                                Exception(
                                    "1) " + call.request().url + "}"
                                )
                            )
                        }
                    } else {
                        onFailure(
                            call,
                            Exception(
                                "2) " + call.request().url + "}"
                            )
                        )
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // Also reached from onResponse for bad replies, so every failure path logs the same
            // analytics event.
            override fun onFailure(call: Call<String>, t: Throwable) {
                showUnavailable()
                mApp?.logEvent(TAG, "fail_fetch_video")
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated $position $userVisible $videoUrl")
        super.onActivityCreated(savedInstanceState)
        // Position 0 loads here. Other positions wait for a visible hint in setUserVisibleHint.
        if (isLive && position == 0) {
            startLoading()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate $position $userVisible $videoUrl")
        super.onCreate(savedInstanceState)
        // The arguments come from newInstance, and a missing URL becomes an empty string.
        if (arguments != null) {
            videoUrl = requireArguments().getString(BaseActivity.VIDEO_URL) ?: ""
            position = requireArguments().getInt(
                POSITION
            )
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Utils.log(TAG, "onCreateView $position $userVisible $videoUrl")
        val view: View = inflater.inflate(
            R.layout.fragment_video,
            container, false
        )
        webView = view.findViewById(R.id.video_webview)
        playerView = view.findViewById(R.id.player_view)
        progressBar = view.findViewById(R.id.progress_bar)
        warningMessage = view.findViewById(R.id.warning_message)
        return view
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy() " + position + " " + userVisible + " " + videoUrl)
        // Stops playback before releasing the player so the WebView page is unloaded too.
        stopPlayback()
        player?.release()
        super.onDestroy()
    }

    override fun onPause() {
        Utils.log(
            TAG,
            "onPause() " + position + " " + userVisible + " " + videoUrl
        )
        super.onPause()
        pausePlayback()
        // Marks that a later onResume may resume playback.
        wasPaused = true
    }

    override fun onResume() {
        Utils.log(
            TAG,
            "onResume() " + position + " " + userVisible + " " + videoUrl
        )
        super.onResume()
        // Both conditions are required, so a hidden page that comes back to the foreground stays
        // paused.
        if (wasPaused && userVisible) {
            resumePlayback()
        }
    }

    fun startLoading() {
        // Set before the checks, so a page that showed the warning is never retried by later
        // visibility hints.
        loadStarted = true
        if (!DeviceInfo.isNetworkAvailable(mApp!!) ||
            videoUrl.isEmpty()
        ) {
            showUnavailable()
        } else {
            if (videoUrl.contains(
                    "youtube.com"
                ) ||
                videoUrl.contains("mp4") ||
                videoUrl.contains("m3u8")
            ) {
                load(videoUrl)
            } else {
                fetchVideo(videoUrl)
            }
        }
    }

    /**
     * The warning replaces every other view. Its text and typeface are set only once the view
     * exists.
     */
    fun showUnavailable() {
        warningMessage?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        playerView?.visibility = View.GONE
        webView?.visibility = View.GONE
        if (warningMessage != null) {
            warningMessage!!.typeface =
                Utils.getTypeface(mApp!!, "typeface_regular")
            warningMessage!!.text = mApp!!.getString(R.string.message_video_not_available)
        }
    }

    fun pausePlayback() {
        webView?.onPause()
        player?.playWhenReady = false
        // While VideosActivity reports an ad on screen, pausing also stops playback.
        if ((activity as? VideosActivity)?.isAdShown() == true) {
            stopPlayback()
        }
    }

    fun resumePlayback() {
        webView?.onResume()
        player?.playWhenReady = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(
            TAG,
            "setUserVisibleHint $position $userVisible $videoUrl $isVisibleToUser"
        )
        super.setUserVisibleHint(isVisibleToUser)
        // Trace for position 2: the first true hint starts loading, a later false pauses and a
        // later true resumes. Before loading starts, a false hint does nothing.
        if (isVisibleToUser && !loadStarted && position > 0) {
            startLoading()
        } else if (loadStarted) {
            if (isVisibleToUser) {
                resumePlayback()
            } else {
                pausePlayback()
            }
        }
        userVisible = isVisibleToUser
    }

    fun stopPlayback() {
        // Loading about:blank unloads the page so any web-based audio or video stops. The player
        // is stopped but not released: load and onDestroy release it.
        webView?.loadUrl("about:blank")
        player?.stop()
    }

    companion object {
        /**
         * Log tag used by every Utils.log call and by the analytics event.
         */
        val TAG: String = VideoFragment::class.java.simpleName
        const val POSITION = "position"

        /**
         * Packs the URL and position into the arguments that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(
            video: String, position: Int
        ): VideoFragment {
            val fragment =
                VideoFragment()
            val args = Bundle()
            args.putString(BaseActivity.VIDEO_URL, video)
            args.putInt(POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
