/*
 * A local HTTP server stands in for the portal. It starts once, when the object is first used,
 * answers each path from replies and records every request URI in asked. The object also supplies
 * a small PNG and widget data with every kind's part, and the file adds a helper that reads the
 * bitmap a placed widget shows.
 */
package org.evlevio.app

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowAppWidgetManager

/** The portal for the tests: answers App.API's paths (port 18080, the pom's bn.api) with the replies set. */
object TestPortal {
    val replies = ConcurrentHashMap<String, ByteArray>()
    val asked = CopyOnWriteArrayList<String>()

    init {
        HttpServer.create(InetSocketAddress("127.0.0.1", 18080), 0).apply {
            createContext("/") { ex ->
                asked += ex.requestURI.toString()
                // Replies are looked up by path alone, so the query string is ignored. asked keeps
                // the full URI, query included, for tests to check.
                val b = replies[ex.requestURI.path]
                // A path with no reply gets a 404; a length of -1 sends no response body.
                if (b == null) ex.sendResponseHeaders(404, -1)
                else { ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.write(b) }
                ex.close()
            }
            start()
        }
    }

    fun reply(path: String, body: String) { replies[path] = body.toByteArray() }

    /**
     * An 8x8 PNG filled with one colour, served wherever a test needs an image.
     */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(-0xff0100) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Widget data with every kind's part. */
    const val DATA = """{"today": {"jd": 3, "month": "دی", "weekday": "پنجشنبه", "jy": 1405, "occ": ["یلدا"],
        "ku": {"jd": "٣", "month": "بەفرانبار", "weekday": "پێنجشەممە", "year": "٢٧٢٦", "full": "پێنجشەممە ٣ بەفرانبار ٢٧٢٦"}},
      "weather": {"cur": {"kind": "rain", "day": 1, "temp": 5, "code": 61}, "days": [{"date": "2026-12-24", "code": 61, "max": 7, "min": 1}]},
      "market": {"time": "10:30", "items": [{"k": "usd", "title": "دلار", "price": 1352000, "chg": 1.2, "hist": [1, 2, 3]},
        {"k": "eur", "title": "یورو", "price": 1580000, "chg": -0.5, "hist": [3, 2]}]},
      "latest": {"id": 9, "title": "خبر تازه", "lead": "شرح خبر", "ts": 1798060000}}"""
}

/** The bitmap that a placed widget shows. */
fun ShadowAppWidgetManager.bitmap(id: Int): Bitmap = (getViewFor(id)!!.findViewById<ImageView>(R.id.w_img)!!.drawable as BitmapDrawable).bitmap
