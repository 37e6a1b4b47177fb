/*
 * Blocking HTTP GET helpers: open sets timeouts, redirects, a versioned User-Agent and, when given
 * a Context, the device and token headers; bytes checks the status and declared size before
 * reading the whole body, and get decodes that body as UTF-8. Any failure returns null.
 */
package org.evlevio.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object Net {
    private fun open(url: String, ctx: Context?, timeout: Int): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = timeout
        c.readTimeout = timeout
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "NewsPortalApp/" + BuildInfo.versionName)
        // A null ctx, as in Notif's image download, sends neither the device id nor the token.
        if (ctx != null) {
            val st = Store(ctx)
            c.setRequestProperty("X-BN-Device", st.getDeviceId())
            if (st.getToken().isNotEmpty()) c.setRequestProperty("X-BN-Token", st.getToken())
        }
        return c
    }

    private fun readAll(i: InputStream): ByteArray {
        val bo = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        var n: Int
        while (true) {
            n = i.read(buf)
            if (n < 0) break
            bo.write(buf, 0, n)
        }
        return bo.toByteArray()
    }

    /** Returns body string or null on any error. */
    fun get(url: String, ctx: Context?, timeout: Int = 20000): String? {
        val b = bytes(url, ctx, timeout)
        return if (b != null) String(b, Charsets.UTF_8) else null
    }

    fun bytes(url: String, ctx: Context?, timeout: Int = 30000, maxBytes: Int = 15_000_000): ByteArray? {
        var c: HttpURLConnection? = null
        return try {
            c = open(url, ctx, timeout)
            val code = c.responseCode
            if (code !in 200..299) return null
            // contentLength is -1 when the length is undeclared, which passes this check, so the
            // limit applies only to a declared length; e.g. a declared 16,000,000 against the
            // default 15,000,000 returns null.
            if (c.contentLength > maxBytes) return null
            c.inputStream.use { readAll(it) }
        } catch (e: Exception) {
            null
        } finally {
            // Disconnects on success, early return and exception alike.
            c?.disconnect()
        }
    }
}
