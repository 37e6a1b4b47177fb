/*
 * Posts server-driven notifications. channels deletes older channel ids and recreates the admin
 * and news channels with the bundled sound, vibration and lights. show maps one JSON object to a
 * notification: kind picks the channel, openIntent sets the tap target, and any given image is
 * downloaded inline. Below API 26, show sets sound, priority and defaults on the notification
 * itself.
 */
package org.evlevio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import org.json.JSONObject

object Notif {
    /**
     * The app can't change a channel's sound or vibration once the channel exists, so changed
     * settings need new ids like these.
     */
    private const val CH_ADMIN = "bn_admin_v3"
    private const val CH_NEWS = "bn_news_v3"

    /** Deletes the legacy channels, then creates the admin and news channels. */
    fun channels(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (legacyId in listOf("admin", "news", "bn_admin_v2", "bn_news_v2")) {
            // Each delete is caught on its own, so one failure can't stop the rest or the channel
            // creation.
            try { nm.deleteNotificationChannel(legacyId) } catch (e: Exception) {}
        }
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        for ((id, name, importance) in listOf(
            Triple(CH_ADMIN, R.string.ch_admin, NotificationManager.IMPORTANCE_HIGH),
            Triple(CH_NEWS, R.string.ch_news, NotificationManager.IMPORTANCE_HIGH)
        )) {
            val ch = NotificationChannel(id, ctx.getString(name), importance)
            ch.setSound(sound(ctx), audio)
            ch.enableVibration(true)
            ch.vibrationPattern = longArrayOf(0L, 120L, 80L, 120L)
            ch.lightColor = Color.parseColor("#FFC400")
            ch.enableLights(true)
            nm.createNotificationChannel(ch)
        }
    }

    fun sound(ctx: Context): Uri =
        Uri.parse("android.resource://" + ctx.packageName + "/" + R.raw.bn_alert)

    fun openIntent(ctx: Context, type: String, link: String, req: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // An empty type adds no extra, so a tap just opens the activity.
        if (type.isNotEmpty()) {
            i.putExtra("open", JSONObject().put("type", type).put("link", link).toString())
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        // req is the notification id. PendingIntents that differ only in extras would otherwise be
        // shared, and FLAG_UPDATE_CURRENT would overwrite an earlier notification's extras.
        return PendingIntent.getActivity(ctx, req, i, flags)
    }

    /** Posts one notification described by the server JSON object. */
    fun show(ctx: Context, n: JSONObject) {
        // Without the permission on API 33+, the notification is dropped silently, before any
        // image download.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return

        // A missing id reads as 0, so such notifications replace one another.
        val id = n.optInt("id")
        val title = n.optString("title")
        val body = n.optString("body")
        // Any kind other than news, including a missing one, goes to the admin channel.
        val channel = if (n.optString("kind") == "news") CH_NEWS else CH_ADMIN

        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, channel)
            else Notification.Builder(ctx)
        b.setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setColor(Color.parseColor("#FFC400"))
            .setContentIntent(openIntent(ctx, n.optString("type"), n.optString("link"), id))
            .setStyle(Notification.BigTextStyle().bigText(body))

        if (Build.VERSION.SDK_INT < 26) {
            // pre-channel fallback (API < 26)
            b.setPriority(if (channel == CH_ADMIN) Notification.PRIORITY_HIGH
                          else Notification.PRIORITY_DEFAULT)
            b.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            b.setSound(sound(ctx))
        }

        // Optional image → large icon + Big-Picture expansion. ImageKit URLs:
        // request a 720px-wide transform when no 'tr=' is set.
        var img = n.optString("image")
        if (img.isNotEmpty()) {
            // Adds a transform only for URLs from the matched host that lack one: x.jpg becomes
            // x.jpg?tr=w-720,q-80, and x.jpg?a=1 becomes x.jpg?a=1&tr=w-720,q-80.
            if (img.contains("ik.imagekit.io") && !img.contains("tr=")) {
                img += (if (img.contains("?")) "&" else "?") + "tr=w-720,q-80"
            }
            // Blocking download with no Context, so no device headers are sent; a failed or
            // undecodable image leaves the big-text style in place.
            val dl = Net.bytes(img, null, 20000, 4_000_000)
            if (dl != null) {
                val bmp = BitmapFactory.decodeByteArray(dl, 0, dl.size)
                if (bmp != null) {
                    b.setLargeIcon(bmp)
                    b.setStyle(Notification.BigPictureStyle().bigPicture(bmp).setSummaryText(body))
                }
            }
        }

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(id, b.build())
    }
}
