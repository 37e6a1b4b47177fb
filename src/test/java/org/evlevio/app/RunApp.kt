/*
 * The app's start (see README): runs the app in its host, Robolectric, doing the host's part and
 * no more. It grants the notification permission as a user would, places one widget of each
 * provider as a launcher does, runs PulseJob as JobScheduler does (run.pulses times, run.every
 * seconds apart), writes target/run/<provider>.png and target/run/notifications.txt, and taps a
 * news widget, then starts the screen that the tap opens. Not part of the default test run; started by name.
 */
package org.evlevio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class RunApp {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val placed = W::class.java.declaredClasses.filter { W::class.java.isAssignableFrom(it) }
            .associate { it.simpleName to widgets.createWidget(it.asSubclass(W::class.java), R.layout.widget) }
        val out = File("target/run").apply { mkdirs() }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val seen = mutableListOf<Notification>()
        val log = StringBuilder()
        repeat(Integer.getInteger("run.pulses", 1)) { k ->
            if (k > 0) Thread.sleep(1000L * Integer.getInteger("run.every", 20))
            pulse()
            for (sbn in nm.activeNotifications.filter { n -> seen.none { it === n.notification } }) {
                val n = sbn.notification; seen += n
                val picture = n.extras.getString(Notification.EXTRA_TEMPLATE).orEmpty().endsWith("BigPictureStyle")
                val line = "pulse ${k + 1}: notification ${sbn.id} channel=${n.channelId} title=${n.extras.getString(Notification.EXTRA_TITLE)} " +
                    "text=${n.extras.getString(Notification.EXTRA_TEXT)} bigPicture=$picture open=${shadowOf(n.contentIntent).savedIntent.getStringExtra("open")}"
                println(line); log.append(line).append('\n')
            }
        }
        File(out, "notifications.txt").writeText(log.toString())
        for ((name, id) in placed) {
            val bmp = widgets.bitmap(id)
            File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("widget $name: ${bmp.width}x${bmp.height} -> target/run/$name.png")
        }
        widgets.getViewFor(placed.getValue("NewsWide"))!!.findViewById<android.view.View>(R.id.w_root)!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        println("tap NewsWide: ${opened?.component?.className} open=${opened?.getStringExtra("open")}")
        // The system starts the tapped activity; its WebView asks the client for the page.
        val screen = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        val until = System.currentTimeMillis() + 10_000
        while (shadowOf(screen.web).reloadInvocations == 0 && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val page = screen.page("/").data?.reader()?.readText().orEmpty()
        println("screen: ${shadowOf(screen.web).lastLoadedUrl} ui ${UiBundle.activeVer(app)}, reloads ${shadowOf(screen.web).reloadInvocations}, " +
            "index.html ${Regex("<p id=\"ver\">(.*?)</p>").find(page)?.groupValues?.get(1) ?: "bundled"}, " +
            "page open=${(shadowOf(screen.web).getJavascriptInterface("BN") as MainActivity.Bridge).open()}")
    }

    /** What JobScheduler does: start the job and wait until it calls jobFinished. */
    private fun pulse() {
        val job = Robolectric.buildService(PulseJob::class.java).create().get()
        val make = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val params = make.newInstance(*make.parameterTypes.map<Class<*>, Any?> { t ->
            when (t) { Int::class.java -> 1001; Boolean::class.java -> false; else -> null }
        }.toTypedArray()) as JobParameters
        job.onStartJob(params)
        while (!shadowOf(job).isJobFinished) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
