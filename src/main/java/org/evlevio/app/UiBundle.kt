/*
 * Serves UI files from a downloaded version directory under filesDir/ui when Store records one,
 * and from the APK's assets otherwise. check clears the recorded version and deletes every
 * downloaded directory once the app's versionCode differs from the stored one. update compares the
 * backend's version with the active and bundled ones, then unpacks the zip into a temporary
 * directory, validates it, renames it into place and removes all other directories.
 */
package org.evlevio.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

// Downloaded UI content (HTML/JS/CSS) lives in filesDir/ui/<ver> and shadows assets/ui/.
object UiBundle {

    private fun root(ctx: Context) = File(ctx.filesDir, "ui")

    /**
     * Any failure to read the asset yields an empty version, which no backend version can match in
     * update.
     */
    fun bundledVer(ctx: Context): String = try {
        ctx.assets.open("ui_ver.txt").bufferedReader().use { it.readText().trim() }
    } catch (_: Exception) { "" }

    /** Drop downloaded content outdated by an app update. */
    fun check(ctx: Context) {
        val s = Store(ctx)
        val code = BuildInfo.versionCode.toString()
        // A changed versionCode means downloaded content may not suit the new APK, so it reverts
        // to the bundled assets.
        if (s.get("ui_apk") != code) {
            s.set("ui_ver", ""); s.set("ui_apk", code)
            cleanup(ctx, "")
        }
    }

    fun activeVer(ctx: Context): String {
        val d = Store(ctx).get("ui_ver")
        // A recorded version whose directory has vanished falls back to the bundled version.
        return if (d.isNotEmpty() && File(root(ctx), d).isDirectory) d else bundledVer(ctx)
    }

    fun open(ctx: Context, path: String): InputStream? {
        // Paths with .. are refused before being joined to the version directory.
        if (path.contains("..")) return null
        val d = Store(ctx).get("ui_ver")
        if (d.isNotEmpty()) {
            val f = File(File(root(ctx), d), path)
            if (f.isFile) return f.inputStream()
        }
        return try { ctx.assets.open("ui/$path") } catch (_: Exception) { null }
    }

    /** Refresh content from the backend; installs only a bundle that contains index.html and app.js. */
    fun update(ctx: Context): Boolean {
        val j = Net.get(App.API + "ui", ctx) ?: return false
        val newVer = try { JSONObject(j).optString("ver") } catch (e: Exception) { "" }
        // If the backend reports the version already active, nothing is downloaded and false is
        // returned.
        if (newVer.isEmpty() || newVer == activeVer(ctx)) return false
        if (newVer == bundledVer(ctx)) {           // nothing newer than the APK's base
            Store(ctx).set("ui_ver", "")
            cleanup(ctx, "")
            return true
        }
        val zip = Net.bytes(App.API + "ui/bundle", ctx, 60000) ?: return false
        // Unpacking into tmp-<ver> keeps the active directory untouched if the download is corrupt
        // or incomplete.
        val tmp = File(root(ctx), "tmp-$newVer")
        tmp.deleteRecursively(); tmp.mkdirs()
        try {
            ZipInputStream(zip.inputStream()).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    // Backslash separators become forward slashes, and entries containing .. are
                    // skipped.
                    val name = e.name.replace('\\', '/')
                    if (!name.contains("..")) {
                        val out = File(tmp, name)
                        if (e.isDirectory) out.mkdirs()
                        else { out.parentFile?.mkdirs(); out.outputStream().use { zin.copyTo(it) } }
                    }
                    e = zin.nextEntry
                }
            }
        } catch (e: Exception) { tmp.deleteRecursively(); return false }
        if (!File(tmp, "index.html").isFile || !File(tmp, "app.js").isFile) {
            tmp.deleteRecursively(); return false
        }
        val dest = File(root(ctx), newVer)
        dest.deleteRecursively()
        if (!tmp.renameTo(dest)) return false
        // Store changes only after the rename succeeds, so ui_ver never names a partly written
        // directory.
        Store(ctx).set("ui_ver", newVer)
        Store(ctx).set("ui_apk", BuildInfo.versionCode.toString())
        cleanup(ctx, newVer)
        return true
    }

    private fun cleanup(ctx: Context, keep: String) {
        // Also removes leftover tmp- directories and older versions.
        root(ctx).listFiles()?.forEach { if (it.name != keep) it.deleteRecursively() }
    }
}
