/*
 * Copies the installed version into BuildInfo at startup, keeping the defaults if the lookup
 * fails, then creates notification channels and arms the pulse schedule; the companion's API is
 * the base that the pulse and UI URLs extend, which the system property bn.api can point elsewhere.
 */
package org.evlevio.app

import android.app.Application
import android.os.Build

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            BuildInfo.versionName = pi.versionName ?: "1.0.0"
            // longVersionCode exists only from API 28.
            BuildInfo.versionCode = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        } catch (e: Exception) {}
        Notif.channels(this)
        PulseJob.schedule(this)
    }

    companion object {
        const val HOST = "app.news-portal.example"
        const val ORIGIN = "https://$HOST/"
        val API: String = System.getProperty("bn.api") ?: "https://news-portal.example/wp-json/bn-app/v1/"
    }
}
