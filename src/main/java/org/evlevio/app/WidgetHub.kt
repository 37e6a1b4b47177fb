/*
 * Keeps widget data and images cached on the device and draws every placed home-screen widget from
 * them. mergeData folds incoming JSON into the stored "wdata" entry, and data reads it back. image
 * fetches pictures into a small disk cache named by an MD5 hash. updateAll walks the provider
 * table and calls render for each placed widget id. render sizes a bitmap, has WidgetArt draw it,
 * and pushes it with a click intent.
 */
package org.evlevio.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RemoteViews
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.sqrt
import org.json.JSONObject

// Home-screen widgets: each provider class is drawn as a bitmap of its kind,
// in a square or a wide variant, from the cached widget data.
object WidgetHub {
    /**
     * Each entry holds a provider class, the kind string passed to WidgetArt.draw, and whether the
     * layout is wide; some kinds are shared by more than one class. The wide date widget draws
     * "dateocc", the date with its occasions, as its preview and label show.
     */
    private val providers: List<Triple<Class<out W>, String, Boolean>> = listOf(
        Triple(W.UsdSquare::class.java, "usd", false),
        Triple(W.UsdWide::class.java, "usd", true),
        Triple(W.MarketSquare::class.java, "market", false),
        Triple(W.MarketWide::class.java, "market", true),
        Triple(W.DateSquare::class.java, "date", false),
        Triple(W.DateWide::class.java, "dateocc", true),
        Triple(W.DateOccSquare::class.java, "dateocc", false),
        Triple(W.WeatherBgSquare::class.java, "wxbg", false),
        Triple(W.WeatherBgWide::class.java, "wxbg", true),
        Triple(W.WeatherSquare::class.java, "wx", false),
        Triple(W.WeatherWide::class.java, "wx", true),
        Triple(W.NewsBgSquare::class.java, "newsbg", false),
        Triple(W.NewsBgWide::class.java, "newsbg", true),
        Triple(W.NewsSquare::class.java, "news", false),
        Triple(W.NewsWide::class.java, "news", true)
    )

    /**
     * The lock is the WidgetHub object, so two merges cannot interleave their read-modify-write of
     * "wdata"; data() reads without it.
     */
    @Synchronized
    fun mergeData(ctx: Context, json: String) {
        val store = Store(ctx)
        // A malformed payload is dropped whole, leaving the stored data untouched.
        val inc = try { JSONObject(json) } catch (_: Exception) { return }
        val cur = try { JSONObject(store.get("wdata").ifEmpty { "{}" }) } catch (_: Exception) { JSONObject() }
        // Only these five keys are copied; a key that is missing or JSON null keeps its old value,
        // and stored keys outside the list are kept.
        for (k in listOf("today", "weather", "market", "latest", "bg")) {
            inc.opt(k)?.takeIf { it != JSONObject.NULL }?.let { cur.put(k, it) }
        }
        store.set("wdata", cur.toString())
        store.setLong("wdata_t", System.currentTimeMillis())
    }

    /**
     * A missing or unparsable "wdata" yields an empty object, so callers never see null.
     */
    fun data(ctx: Context): JSONObject = try {
        JSONObject(Store(ctx).get("wdata").ifEmpty { "{}" })
    } catch (_: Exception) { JSONObject() }

    private fun imgDir(ctx: Context) = File(ctx.filesDir, "w").apply { mkdirs() }
    fun clearImages(ctx: Context) { imgDir(ctx).listFiles()?.forEach { it.delete() } }

    /**
     * Gives lowercase hex, used as a file name so the same final URL always maps to the same cache
     * file.
     */
    private fun md5(s: String): String {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }

    /** Loads a cached (optionally downloaded) image, downsampled by powers of two toward maxW. */
    fun image(ctx: Context, url: String, net: Boolean, maxW: Int = 900): Bitmap? {
        if (url.isEmpty()) return null
        // On the matched host, a width transform is added unless one is present, e.g. maxW 900
        // turns "…/a.jpg" into "…/a.jpg?tr=w-900,q-78". The hash is taken after this, so different
        // maxW values cache separately.
        val u = if (url.contains("ik.imagekit.io") && !url.contains("tr=")) {
            url + (if (url.contains("?")) "&" else "?") + "tr=w-$maxW,q-78"
        } else url
        val f = File(imgDir(ctx), md5(u) + ".img")
        if (!f.isFile && net) {
            Net.bytes(u, null, 25000, 6_000_000)?.let {
                // Keep only the 12 most recently modified cached images before adding a new one.
                imgDir(ctx).listFiles()?.sortedByDescending { x -> x.lastModified() }
                    ?.drop(12)?.forEach { old -> old.delete() }
                // The prune runs before the write, so up to 13 files can remain: with 15 cached, 3
                // are deleted, then this one is added. If the download returns null, nothing is
                // written and the method returns null.
                f.writeBytes(it)
            }
        }
        if (!f.isFile) return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        var s = 1
        // Halves until one more halving would drop below maxW; a 4000-pixel width with maxW 900
        // stops at s=4, giving about 1000 pixels. A failed bounds decode leaves outWidth at -1, so
        // s stays 1.
        while (o.outWidth / (s * 2) >= maxW) s *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** Renders every kind/size from the cached data and writes them as PNG previews. */
    fun renderPreviews(ctx: Context) {
        val dir = File(ctx.getExternalFilesDir(null), "previews").apply { mkdirs() }
        val d = data(ctx)
        for ((_, kind, wide) in providers) {
            // All previews are 480 tall, and wide ones are twice as wide; every kind/wide pair in
            // the table is distinct, so each writes its own PNG.
            val w = if (wide) 960 else 480
            val bmp = WidgetArt(ctx, w, 480, true, d, true).draw(kind, wide)
            FileOutputStream(File(dir, "w_prev_${kind}${if (wide) "_wide" else "_sq"}.png")).use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // Completion marker, written after every PNG is on disk.
        File(dir, "done.txt").writeText("ok")
    }

    fun updateAll(ctx: Context, net: Boolean) {
        val mgr = AppWidgetManager.getInstance(ctx)
        for ((cls, kind, wide) in providers) {
            // A lookup failure counts as no placed widgets for that provider.
            val ids = try { mgr.getAppWidgetIds(ComponentName(ctx, cls)) } catch (_: Exception) { IntArray(0) }
            for (id in ids) render(ctx, mgr, id, kind, wide, net)
        }
    }

    fun render(ctx: Context, mgr: AppWidgetManager, widgetId: Int, kind: String, wide: Boolean, net: Boolean) {
        try {
            val m = ctx.resources.displayMetrics
            val opts = mgr.getAppWidgetOptions(widgetId)
            // Options report 0 when unknown, so fixed dp defaults stand in for width and height.
            val minWdp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).let { if (it > 0) it else if (wide) 260 else 140 }
            val maxHdp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).let { if (it > 0) it else if (wide) 130 else 140 }
            var bw = (minWdp * m.density).toInt()
            var bh = (maxHdp * m.density).toInt()
            val maxPx = 820000f
            val area = (bw * bh).toFloat()
            // Both sides are scaled by the square root so the aspect ratio holds; 1000×1000
            // becomes 905×905, under the 820000-pixel cap.
            if (area > maxPx) { val r = sqrt(maxPx / area); bw = (bw * r).toInt(); bh = (bh * r).toInt() }
            // Light only when the system is in day mode and the stored js_mode is light.
            val sysDay = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_NO
            val jsLight = Store(ctx).get("js_mode").contains("light")
            val lightBg = sysDay && jsLight
            val d = data(ctx)
            val bmp = WidgetArt(ctx, bw.coerceAtLeast(120), bh.coerceAtLeast(80), !lightBg, d, net).draw(kind, wide)
            val rv = RemoteViews(ctx.packageName, R.layout.widget).apply {
                setImageViewBitmap(R.id.w_img, bmp)
                setViewVisibility(R.id.w_loading, View.GONE)
            }
            val newest = d.optJSONObject("latest")
            // A news widget opens the latest post by id when one is cached. Request code
            // widgetId+5000 keeps each widget's intent separate.
            val pi = if (kind.startsWith("news") && newest != null)
                Notif.openIntent(ctx, "post", newest.optInt("id").toString(), widgetId + 5000)
            else Notif.openIntent(ctx, if (kind.startsWith("news")) "" else "status", "", widgetId + 5000)
            rv.setOnClickPendingIntent(R.id.w_root, pi)
            mgr.updateAppWidget(widgetId, rv)
        } catch (_: Exception) {}
    }
}
