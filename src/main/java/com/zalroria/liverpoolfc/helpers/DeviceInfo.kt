/*
 * Reads device facts for the rest of the app: the maker and model, the SDK level, whether a
 * network is connected, whether Wi-Fi is switched on, and the screen width in density-independent
 * units. The phone and network lookups catch any exception, report it to Crashlytics and return
 * "n/a" or false instead of throwing. The Wi-Fi and width helpers have no such guard.
 */
package com.zalroria.liverpoolfc.helpers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics

import com.google.firebase.crashlytics.FirebaseCrashlytics

object DeviceInfo {

    object PhoneInfo {
        val model: String
            get() {
                try {
                    // Joins the two build fields with one space, so maker "Acme" and model "X1"
                    // give "Acme X1".
                    return Build.MANUFACTURER + " " + Build.MODEL
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }

                return "n/a"
            }

        val sdk: String
            get() {
                try {
                    return Build.VERSION.SDK_INT.toString()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }

                return "n/a"
            }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo

            // No active network counts as offline, and so does a network that exists but is not
            // connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

        return false
    }

    fun isWifiAvailable(context: Context): Boolean {
        // The Wi-Fi service is looked up on the application context rather than on the passed
        // context.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Reports only whether the Wi-Fi radio is switched on, not whether it is connected to a
        // network.
        return wifiManager.isWifiEnabled
    }

    fun getDisplayWidth(activity: Activity): Int {
        val scale = activity.resources.displayMetrics.density.toDouble()
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // Dividing pixels by density gives dp, so 1080 px at density 3.0 gives 360; toInt drops
        // any fraction.
        return (outMetrics.widthPixels / scale).toInt()
    }
}
