/*
 * Wraps the private SharedPreferences file bn and reads it on every call; writes use apply, so
 * later reads see them at once while the disk write happens asynchronously. It also builds the
 * device id and the model and OS strings reported with pulses.
 */
package org.evlevio.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class Store(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("bn", Context.MODE_PRIVATE)

    operator fun get(k: String): String = prefs.getString(k, "") ?: ""
    /**
     * Null is stored as an empty string, which get treats as unset.
     */
    fun set(k: String, v: String?) = prefs.edit().putString(k, v ?: "").apply()
    fun getLong(k: String): Long = prefs.getLong(k, 0L)
    fun setLong(k: String, v: Long) = prefs.edit().putLong(k, v).apply()
    fun getBool(k: String, def: Boolean): Boolean = prefs.getBoolean(k, def)
    fun setBool(k: String, v: Boolean) = prefs.edit().putBoolean(k, v).apply()

    fun getToken(): String = get("token")

    /** Stable, random per-install device id reported to the server. */
    fun getDeviceId(): String {
        var id = get("device_id")
        if (id.isEmpty()) {
            // Created on the first call: 24 hex characters after an a- prefix.
            id = "a-" + UUID.randomUUID().toString().replace("-", "").take(24)
            set("device_id", id)
        }
        return id
    }

    fun model(): String = (Build.MANUFACTURER + " " + Build.MODEL).trim().take(80)
    fun os(): String = "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
}
