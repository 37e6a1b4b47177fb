/*
 * The app screen: hosts the portal's web UI in a WebView at App.ORIGIN, answering every request
 * for App.HOST from UiBundle, and hands the page the "open" payload of a notification or widget
 * tap, the cached widget data and the settings through the BN bridge. The boolean extra
 * "previews" renders the widget previews in the background.
 */
package org.evlevio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var web: WebView
    /** The tap payload that the page has not read yet; the page takes it through BN.open. */
    @Volatile private var pending = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        UiBundle.check(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        pending = intent.getStringExtra("open").orEmpty()
        if (intent.getBooleanExtra("previews", false)) Thread { WidgetHub.renderPreviews(applicationContext) }.start()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(Bridge(), "BN")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? =
                if (req.url.host == App.HOST) page(req.url.path.orEmpty()) else null
        }
        setContentView(web)
        web.loadUrl(App.ORIGIN)
        Thread { if (UiBundle.update(applicationContext)) runOnUiThread { web.reload() } }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pending = intent.getStringExtra("open") ?: return
        web.evaluateJavascript("window.onOpen && onOpen()", null)
    }

    /** The UI file at path, index.html for the root; a path that UiBundle refuses gets no data. */
    fun page(path: String): WebResourceResponse {
        val name = path.removePrefix("/").ifEmpty { "index.html" }
        val mime = when (name.substringAfterLast('.')) {
            "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"
            "json" -> "application/json"; "png" -> "image/png"; "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
        return WebResourceResponse(mime, "utf-8", UiBundle.open(this, name))
    }

    /** What the page may call as window.BN. */
    inner class Bridge {
        private val store = Store(this@MainActivity)

        @JavascriptInterface fun data(): String = WidgetHub.data(this@MainActivity).toString()

        @JavascriptInterface fun open(): String = pending.also { pending = "" }

        @JavascriptInterface fun settings(): String = JSONObject().put("js_mode", store["js_mode"])
            .put("js_datelang", store["js_datelang"]).put("notif_on", store.getBool("notif_on", true)).toString()

        /** Writes one setting under its own key; a js_ setting re-renders the widgets. */
        @JavascriptInterface fun set(k: String, v: String) {
            when (k) {
                "notif_on" -> store.setBool(k, v == "true")
                "token" -> store.set(k, v)
                "js_mode", "js_datelang" -> { store.set(k, v); WidgetHub.updateAll(this@MainActivity, false) }
            }
        }

        @JavascriptInterface fun clearImages() = WidgetHub.clearImages(this@MainActivity)
    }
}
