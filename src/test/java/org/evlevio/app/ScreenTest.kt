/*
 * Drives MainActivity under Robolectric: it serves App.HOST from the UI bundle, passes the open
 * payload through the BN bridge, writes settings, renders widget previews and clears cached
 * images. It also installs a newer UI bundle from TestPortal and drops it once the app version
 * changes. Requests go straight to the WebView client through ask, so no page script runs; the
 * bridge is taken from the shadow WebView by its name BN.
 */
package org.evlevio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "notnight")
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Null open and false previews are still put as extras; onCreate then reads a null open, which
     * becomes an empty pending payload.
     */
    private fun start(open: String? = null, previews: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("open", open).putExtra("previews", previews)).setup()
    private fun bridge(a: MainActivity) = shadowOf(a.web).getJavascriptInterface("BN") as MainActivity.Bridge
    private fun ask(a: MainActivity, url: String) = shadowOf(a.web).webViewClient.shouldInterceptRequest(a.web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
    /**
     * Each entry holds a comment naming version 2.0 and the entry, so a served page shows which
     * bundle answered.
     */
    private fun zip(vararg files: String): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> files.forEach { z.putNextEntry(ZipEntry(it)); z.write("<!-- 2.0 $it -->".toByteArray()) } }
    }.toByteArray()

    @Test fun theHostIsAnsweredFromTheBundle() {
        val a = start().get()
        assertEquals(App.ORIGIN, shadowOf(a.web).lastLoadedUrl)
        val index = ask(a, App.ORIGIN)!!
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.reader().readText().contains("<script src=\"app.js\">"))
        assertEquals("application/javascript", ask(a, App.ORIGIN + "app.js")!!.mimeType)
        // A path that climbs out of the UI folder gets a response with null data rather than an
        // error. Any other host gets null, and the WebView then loads that request itself.
        assertNull(ask(a, App.ORIGIN + "a/../../shared_prefs/bn.xml")!!.data)
        assertNull(ask(a, "https://elsewhere.example/"))
    }

    @Test fun theOpenPayloadReachesThePageFromCreateAndNewIntent() {
        val c = start("""{"type":"post","link":"9"}""")
        val bn = bridge(c.get())
        assertEquals("""{"type":"post","link":"9"}""", bn.open())
        assertEquals("", bn.open())
        c.newIntent(Intent().putExtra("open", """{"type":"status","link":""}"""))
        // onNewIntent only nudges the page through onOpen; the payload waits in pending until the
        // page calls open, which clears it.
        assertEquals("window.onOpen && onOpen()", shadowOf(c.get().web).lastEvaluatedJavascript)
        assertEquals("""{"type":"status","link":""}""", bn.open())
    }

    @Test fun theBridgeWritesSettingsUnderTheirKeysAndReRenders() {
        WidgetHub.mergeData(app, TestPortal.DATA)
        val id = widgets.createWidget(W.DateSquare::class.java, R.layout.widget)
        val bn = bridge(start().get())
        var before = widgets.bitmap(id)
        for ((k, v) in listOf("js_datelang" to "ku", "js_mode" to "light")) {
            bn.set(k, v)
            assertEquals(v, Store(app)[k])
            // Each js_ setting must change the drawn bitmap, since set re-renders the widgets;
            // before moves on so the second key is compared with the first key's result.
            assertFalse(k, widgets.bitmap(id).sameAs(before)); before = widgets.bitmap(id)
        }
        bn.set("notif_on", "false"); bn.set("token", "t1")
        assertEquals("t1", Store(app).getToken())
        assertEquals(false, JSONObject(bn.settings()).getBoolean("notif_on"))
        assertEquals(3, JSONObject(bn.data()).getJSONObject("today").getInt("jd"))
    }

    @Test fun thePreviewsExtraWritesAPreviewOfEachKindAndSize() {
        WidgetHub.mergeData(app, TestPortal.DATA)
        start(previews = true)
        val dir = File(app.getExternalFilesDir(null), "previews")
        // The previews render on a background thread, so the test polls for done.txt for at most
        // about a minute (3001 checks, 20 ms apart).
        for (i in 0..3000) if (!File(dir, "done.txt").exists()) Thread.sleep(20)
        val kinds = listOf("usd", "market", "dateocc", "wxbg", "wx", "newsbg", "news")
        val pngs = kinds.flatMap { listOf("w_prev_${it}_wide.png", "w_prev_${it}_sq.png") } + "w_prev_date_sq.png"
        assertEquals((pngs + "done.txt").toSet(), dir.list()!!.toSet())
        // Wide previews must be 960 px wide and square ones 480 px; the assertion message names
        // the failing file.
        for (n in pngs) assertEquals(n, if (n.endsWith("_wide.png")) 960 else 480, BitmapFactory.decodeFile(File(dir, n).path).width)
    }

    @Test fun clearImagesEmptiesTheCacheAndTheCardIsDrawnWithoutThePicture() {
        TestPortal.replies["/photo.png"] = TestPortal.png()
        WidgetHub.mergeData(app, """{"latest": {"id": 9, "title": "خبر", "ts": 1, "image": "${App.API}photo.png"}}""")
        val id = widgets.createWidget(W.NewsWide::class.java, R.layout.widget)
        val without = widgets.bitmap(id)
        // After updateAll with true the card differs from the one drawn without the picture, and
        // filesDir/w holds one file.
        WidgetHub.updateAll(app, true)
        assertFalse(widgets.bitmap(id).sameAs(without))
        val cache = File(app.filesDir, "w")
        assertEquals(1, cache.list()!!.size)
        bridge(start().get()).clearImages()
        assertEquals(0, cache.list()!!.size)
        // With the cache empty and false passed, the card matches the first drawing, so the
        // picture was not fetched again.
        WidgetHub.updateAll(app, false)
        assertTrue(widgets.bitmap(id).sameAs(without))
    }

    @Test fun aNewerUiIsInstalledServedAndDroppedOnAnAppUpdate() {
        TestPortal.reply("/ui", """{"ver": "2.0"}""")
        TestPortal.replies["/ui/bundle"] = zip("index.html", "app.js")
        val a = start().get()
        // onCreate runs the update on its own thread: the test waits for ui_ver to reach 2.0, then
        // idles the main looper so the posted reload runs.
        while (Store(app)["ui_ver"] != "2.0") { Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("<!-- 2.0 index.html -->", ask(a, App.ORIGIN)!!.data.reader().readText())
        TestPortal.reply("/ui", """{"ver": "3.0"}""")
        TestPortal.replies["/ui/bundle"] = zip("index.html")
        // A 3.0 bundle holding only index.html is refused: update returns false and 2.0 stays
        // active.
        assertFalse(UiBundle.update(app))
        assertEquals("2.0", UiBundle.activeVer(app))
        // Raising versionCode makes check restore the bundled UI and delete the installed 2.0
        // folder.
        BuildInfo.versionCode++
        UiBundle.check(app)
        assertEquals(UiBundle.bundledVer(app), UiBundle.activeVer(app))
        assertFalse(File(app.filesDir, "ui/2.0").exists())
        assertTrue(ask(a, App.ORIGIN)!!.data.reader().readText().contains("app.js"))
    }
}
