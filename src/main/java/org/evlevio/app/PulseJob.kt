/*
 * Background heartbeat: schedule arms a five-minute alarm plus a persisted 15-minute periodic job,
 * runSoon queues a one-off job, and every job executes run on a worker thread before re-arming the
 * alarm. run fetches the pulse endpoint with the last notification marker and device details,
 * posts returned notifications when enabled, advances the marker, then hands the full response to
 * WidgetHub. Because run is synchronized, overlapping runs execute one at a time.
 */
package org.evlevio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject

/**
 * Heartbeat: pings the server, shows new notifications, and merges the
 * returned data snapshot to refresh the widgets. After each run it re-arms
 * an alarm fallback.
 */
class PulseJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning true keeps the job open until jobFinished is called from this thread.
        Thread {
            try { run(applicationContext) } catch (e: Exception) {}
            // Re-arm the watchdog for the next window (5 min via alarm):
            alarm(applicationContext)
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * true asks for a reschedule when the job is stopped early; the worker thread is not
     * interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val PERIODIC = 1001
        private const val ONCE = 1002

        fun schedule(ctx: Context) {
            alarm(ctx)
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Skip if the periodic job is already pending: scheduling the same id again would
            // replace the pending job and restart its period.
            if (js.allPendingJobs.any { it.id == PERIODIC }) return
            val job = JobInfo.Builder(PERIODIC, ComponentName(ctx, PulseJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build()
            try { js.schedule(job) } catch (e: Exception) {}
        }

        /** Fire one near-immediate, OS-managed pulse. */
        fun runSoon(ctx: Context) {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Reusing ONCE replaces a still-pending one-off job; the 5 s override deadline lets it
            // run even before the network constraint is met.
            val job = JobInfo.Builder(ONCE, ComponentName(ctx, PulseJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(5_000L)
                .build()
            try { js.schedule(job) } catch (e: Exception) {}
        }

        /** Light watchdog (best-effort): schedules a pulse broadcast 5 min from now.
         *  Not exact. */
        fun alarm(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
            // A fixed request code with the same intent makes each call replace the previous alarm
            // rather than add another.
            val pi = PendingIntent.getBroadcast(ctx, 77, Intent(ctx, PulseAlarm::class.java), flags)
            val at = SystemClock.elapsedRealtime() + 5 * 60 * 1000L
            try {
                if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
                else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
            } catch (e: Exception) {}
        }

        @Synchronized
        fun run(ctx: Context) {
            val st = Store(ctx)
            val lastN = st.getLong("last_notif")
            val url = App.API + "pulse?n=$lastN&device_id=" + Uri.encode(st.getDeviceId()) +
                    "&model=" + Uri.encode(st.model()) + "&os=" + Uri.encode(st.os()) +
                    "&app_ver=" + Uri.encode(BuildInfo.versionName) + "&ui_ver=" + Uri.encode(UiBundle.activeVer(ctx))
            val body = Net.get(url, ctx) ?: return
            val j = try { JSONObject(body) } catch (e: Exception) { return }
            val newLast = j.optLong("last", 0)
            val arr = j.optJSONArray("notifs")
            // With notifications off, the list is skipped but the marker still advances, so those
            // items are never shown later.
            if (arr != null && st.getBool("notif_on", true)) {
                for (k in 0 until arr.length()) Notif.show(ctx, arr.getJSONObject(k))
            }
            // maxOf keeps the marker from moving back: a stored 50 with a reply of 40 stays 50,
            // and a reply of 0 or less changes nothing.
            if (newLast > 0) st.setLong("last_notif", maxOf(newLast, lastN))

            // Refresh public data + widgets.
            WidgetHub.mergeData(ctx, body)
            WidgetHub.updateAll(ctx, true)
        }
    }
}
