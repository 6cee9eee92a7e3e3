/*
 * Shared setup for the Robolectric tests. It runs one NewsServer per test class, reached through
 * the base url system property that ServiceGenerator reads on every createService. It also has
 * helpers to wait for main-thread callbacks and to fake connectivity.
 */
package com.zalroria.liverpoolfc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.zalroria.liverpoolfc.services.ServiceGenerator
import newsserver.NewsServer
import org.junit.AfterClass
import java.time.Duration
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Runs the news server replacement for the test class and points the app at it.
 */
abstract class AppTestBase {
    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    /** Lets the main thread run, and the clock go on, until the condition holds (server answers come on it). */
    fun waitFor(condition: () -> Boolean) {
        // 15 s cap. Each pass runs 20 ms of the paused main looper's clock, then sleeps 20 ms of
        // real time so the HTTP threads can post their results.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }

    companion object {
        lateinit var server: NewsServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = NewsServer().start()
            System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
