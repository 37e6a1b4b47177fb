/*
 * Receiver of the watchdog broadcast that PulseJob.alarm arms: it asks for a pulse soon.
 */
package org.evlevio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PulseAlarm : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = PulseJob.runSoon(ctx)
}
