/*
 * Checks what the App's start leaves behind under Robolectric: two notification channels with
 * their names and the bn_alert sound, exactly one persisted periodic job every 15 minutes, and a
 * watchdog alarm aimed at PulseAlarm, whose firing must add a second job. It also loads the app's
 * own logo drawable, widget layout and bold font asset.
 */
package org.evlevio.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Looper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test fun startCreatesChannelsAndArmsThePulse() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("اخبار", nm.getNotificationChannel("bn_news_v3").name)
        assertEquals("اطلاعیه‌ها", nm.getNotificationChannel("bn_admin_v3").name)
        assertTrue(nm.getNotificationChannel("bn_news_v3").sound.toString().endsWith("/" + R.raw.bn_alert))
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // single() fails unless start scheduled exactly one job, so any extra scheduling at start
        // breaks this test.
        val job = jobs.allPendingJobs.single()
        assertTrue(job.isPeriodic && job.isPersisted)
        assertEquals(15 * 60_000L, job.intervalMillis)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(PulseAlarm::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // The broadcast reaches PulseAlarm only after the main looper is idled; it then asks
        // PulseJob for a pulse soon, so the pending ids become 1001 and 1002.
        alarm.operation!!.send(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(1001, 1002), jobs.allPendingJobs.map { it.id }.toSet())
    }

    @Test fun ownResourcesLoad() {
        assertEquals(96, BitmapFactory.decodeResource(app.resources, R.drawable.logo).width)
        val v = LayoutInflater.from(app).inflate(R.layout.widget, null)
        assertNotNull(v.findViewById(R.id.w_img)); assertNotNull(v.findViewById(R.id.w_loading))
        assertNotNull(Typeface.createFromAsset(app.assets, "fonts/bold.ttf"))
    }
}
