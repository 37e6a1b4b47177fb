/*
 * Renders one home-screen widget image into a bitmap the size of the widget, taking its content
 * from the JSON object d: latest news, weather, today's date and market prices. draw picks one of
 * eight layouts from a kind string and a wide flag. Each layout paints either a frosted glass card
 * or a full-bleed photo or drawn landscape. It then stacks right-anchored text blocks, and each
 * block's returned height moves a running y down the card. All sizes scale from u, one hundredth
 * of the shorter side, and a missing data section falls back to a centred message card.
 */
package org.evlevio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the home-screen widget bitmaps: news, weather, date, market and dollar rate.
 */
class WidgetArt(
    private val ctx: Context, private val w: Int, private val h: Int,
    private val dark: Boolean, private val d: JSONObject, private val net: Boolean,
) {
    /**
     * The whole widget is drawn into this one bitmap through c and returned by draw, so an
     * instance serves a single draw; a second draw would paint over the first.
     */
    private val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    private val c = Canvas(bm)
    /**
     * u is the layout unit, one hundredth of the shorter side; a 400×200 widget gives u = 2 and
     * pad = 18, and nearly every size and offset below is a multiple of u.
     */
    private val u = minOf(w, h) / 100f
    private val pad = 9f * u
    /**
     * Corner radius grows with the widget but is capped at 26dp; for 400×200 at density 2.75 it is
     * min(28, 71.5) = 28.
     */
    private val rad = minOf(14f * u, 26f * ctx.resources.displayMetrics.density)
    /**
     * Primary and secondary text colours flip with the dark flag so text matches the glass tint
     * chosen in glass.
     */
    private val ink = if (dark) Color.WHITE else Color.parseColor("#141A24")
    private val ink2 = if (dark) Color.parseColor("#B8C2D3") else Color.parseColor("#5D6779")
    private val accent = Color.parseColor("#FFC400")
    /**
     * up and down colour rising and falling values in chg and spark.
     */
    private val up = Color.parseColor("#22C55E"); private val down = Color.parseColor("#EF4444")
    /**
     * card is the full bitmap rectangle and clip its rounded outline; each fill that must not
     * spill past the corners saves the canvas, clips to this path and restores.
     */
    private val card = RectF(0f, 0f, w.toFloat(), h.toFloat())
    private val clip = Path().apply { addRoundRect(card, rad, rad, Path.Direction.CW) }

    /**
     * The typefaces live in the companion object, so the font assets are read only while reg is
     * still null; a font that fails to load falls back to the platform default or default bold.
     */
    init { if (reg == null) {
        reg = try { Typeface.createFromAsset(ctx.assets, "fonts/normal.ttf") } catch (e: Exception) { Typeface.DEFAULT }
        bold = try { Typeface.createFromAsset(ctx.assets, "fonts/bold.ttf") } catch (e: Exception) { Typeface.DEFAULT_BOLD }
    } }

    /**
     * Text paint in the cached regular or bold face, coloured ink unless a colour is given.
     */
    private fun tp(size: Float, color: Int = ink, b: Boolean = false) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; typeface = if (b) bold else reg }

    /**
     * Width is raised to at least 1 so a column squeezed to zero or below still yields a layout.
     * On API 23 and up the builder applies the line limit, first-strong RTL direction, end
     * ellipsis and 1.05 line spacing; older devices use the deprecated constructor with the same
     * spacing and ellipsis.
     */
    private fun layout(s: CharSequence, p: TextPaint, width: Int, align: Layout.Alignment, lines: Int): StaticLayout {
        val safeWidth = max(1, width)
        return if (Build.VERSION.SDK_INT >= 23)
            StaticLayout.Builder.obtain(s, 0, s.length, p, safeWidth).setAlignment(align)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL).setIncludePad(false)
                .setLineSpacing(0f, 1.05f).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build()
        else @Suppress("DEPRECATION") StaticLayout(s, 0, s.length, p, safeWidth, align, 1.05f, 0f, false, TextUtils.TruncateAt.END, safeWidth)
    }

    /** RTL-safe text block. Returns drawn height. */
    private fun text(s: String, right: Float, top: Float, width: Float, p: TextPaint, lines: Int = 1,
                     align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): Float {
        // Empty strings and columns of 4px or less draw nothing and report zero height, so callers
        // that add the result to y move on without a gap.
        if (s.isEmpty() || width <= 4f) return 0f
        val layout = layout(s, p, width.toInt(), align, lines)
        // Clip every block to its allocated rectangle.
        val bottom = layout.getLineBottom(minOf(lines, layout.lineCount) - 1).toFloat()
        // The block's left edge is right - width, so callers pass a right edge, as right-to-left
        // text expects. The returned height is the bottom of line min(lines, lineCount) - 1, which
        // callers add to y to place the next block.
        c.save(); c.translate(right - width, top); c.clipRect(0f, 0f, width, bottom + 2f); layout.draw(c); c.restore(); return bottom
    }
    /**
     * Font height times 1.05, the same multiplier layout uses, so space can be reserved before a
     * block is laid out.
     */
    private fun lineH(p: TextPaint) = (p.fontMetrics.descent - p.fontMetrics.ascent) * 1.05f

    /**
     * Frosted background: a translucent diagonal gradient card, a warm glow from the top-left and
     * a blue glow from the bottom-right, both clipped to the rounded card, then the top sheen and
     * the border over them.
     */
    private fun glass() {
        c.drawRoundRect(card, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = if (dark) LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), Color.argb(150, 38, 44, 60), Color.argb(170, 14, 18, 28), Shader.TileMode.CLAMP) else LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), Color.argb(175, 255, 255, 255), Color.argb(150, 236, 240, 248), Shader.TileMode.CLAMP) })
        c.save(); c.clipPath(clip)
        val g = Paint(Paint.ANTI_ALIAS_FLAG)
        // Glow centres sit on or past the edge (y = 0 here, 1.05h below); CLAMP fills everything
        // beyond the radius with the transparent end colour, so filling the whole card only tints
        // the area near each centre.
        g.shader = RadialGradient(w * .10f, h * .0f, maxOf(w, h) * .60f, Color.argb(if (dark) 55 else 70, 255, 196, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP); c.drawRect(card, g)
        g.shader = RadialGradient(w * .95f, h * 1.05f, maxOf(w, h) * .55f, Color.argb(if (dark) 50 else 40, 47, 107, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP); c.drawRect(card, g)
        c.restore(); sheen(); border()
    }
    private fun sheen() {
        c.save(); c.clipPath(clip)
        // The sheen covers only the top 55% of the card, fading from a white tint to transparent.
        c.drawRect(0f, 0f, w.toFloat(), h * .55f, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = LinearGradient(0f, 0f, 0f, h * .55f, Color.argb(if (dark) 46 else 70, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP) })
        c.restore()
    }
    private fun border() {
        // The stroke width is never below 1.6px; at u = 2 it is max(1.6, 1.4) = 1.6.
        val bw = maxOf(1.6f, u * .7f)
        // Insetting by half the stroke keeps the outer stroke inside the bitmap; the five-stop
        // gradient is bright at the top-left and bottom-right corners and faint in the middle.
        c.drawRoundRect(RectF(card).apply { inset(bw / 2f, bw / 2f) }, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = bw; shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), intArrayOf(Color.argb(200, 255, 255, 255), Color.argb(30, 255, 255, 255), Color.argb(10, 255, 255, 255), Color.argb(40, 255, 255, 255), Color.argb(150, 255, 255, 255)), floatArrayOf(0f, .3f, .5f, .7f, 1f), Shader.TileMode.CLAMP) })
        // A second faint stroke sits 2bw inside, its radius cut by 1.5bw so the two outlines stay
        // roughly parallel at the corners.
        c.drawRoundRect(RectF(card).apply { inset(2f * bw, 2f * bw) }, rad - 1.5f * bw, rad - 1.5f * bw, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = bw; color = Color.argb(if (dark) 22 else 40, 255, 255, 255) })
    }
    /**
     * The radius is height / 2.4 rather than half the height, so the box is a rounded card, not a
     * full capsule; the weather forecast uses it over pictures.
     */
    private fun glassPill(r: RectF) {
        c.drawRoundRect(r, r.height() / 2.4f, r.height() / 2.4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 255, 255, 255) })
        c.drawRoundRect(r, r.height() / 2.4f, r.height() / 2.4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = maxOf(1f, u * .4f); shader = LinearGradient(r.left, r.top, r.right, r.bottom, Color.argb(170, 255, 255, 255), Color.argb(30, 255, 255, 255), Shader.TileMode.CLAMP) })
    }

    /**
     * Builds a drawable name: clear and partly share the clear_d or clear_n image, other kinds add
     * _n at night, and sq adds _sq. Partly by day with sq gives wx_clear_d_sq; rain at night
     * without sq gives wx_rain_n. An unknown name falls back to wx_cloud, and null is returned if
     * that is missing too.
     */
    private fun banehPhoto(kind: String, day: Boolean, sq: Boolean): Bitmap? {
        val name = "wx_" + (if (kind == "clear" || kind == "partly") "clear_" + (if (day) "d" else "n") else kind + (if (day) "" else "_n")) + (if (sq) "_sq" else "")
        var id = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
        if (id == 0) id = ctx.resources.getIdentifier("wx_cloud", "drawable", ctx.packageName)
        if (id == 0) return null
        var s = 1
        // A bounds-only decode reads the image size without allocating pixels.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(ctx.resources, id, opt)
        // Doubles the sample size while the halved image still covers the widget on both axes. A
        // 1600×800 source for 400×200 goes to s = 2, then 4 (400×200), then stops because 1600/8 =
        // 200 < 400.
        while (opt.outWidth / (s * 2) >= w && opt.outHeight / (s * 2) >= h) s *= 2
        return BitmapFactory.decodeResource(ctx.resources, id, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /**
     * Centre-crop: scale by the larger ratio so the image covers both axes, centre it, and let the
     * overflow fall outside the clip. An 800×800 image on 400×200 scales by max(0.5, 0.25) = 0.5
     * to 400×400 and starts at y = -100.
     */
    private fun photo(b: Bitmap) {
        c.save(); c.clipPath(clip)
        val s = maxOf(w.toFloat() / b.width, h.toFloat() / b.height)
        val bw = b.width * s; val bh = b.height * s
        c.drawBitmap(b, null, RectF((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        c.restore()
    }
    /**
     * Black overlay for text contrast. Vertical runs top to bottom from fromAlpha to toAlpha;
     * horizontal starts at the right edge, so shade(10, 120, false) is lightest on the right and
     * darkest on the left.
     */
    private fun shade(fromAlpha: Int, toAlpha: Int, vertical: Boolean) {
        val p = Paint().apply { shader = if (vertical) LinearGradient(0f, 0f, 0f, h.toFloat(), Color.argb(fromAlpha, 0, 0, 0), Color.argb(toAlpha, 0, 0, 0), Shader.TileMode.CLAMP) else LinearGradient(w.toFloat(), 0f, 0f, 0f, Color.argb(fromAlpha, 0, 0, 0), Color.argb(toAlpha, 0, 0, 0), Shader.TileMode.CLAMP) }
        c.save(); c.clipPath(clip); c.drawRect(card, p); c.restore()
    }
    /**
     * Full capsule: the corner radius is half the height.
     */
    private fun pill(r: RectF, color: Int) = c.drawRoundRect(r, r.height() / 2f, r.height() / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    /**
     * Draws the logo drawable scaled into a size×size square at (x, y), or nothing if the resource
     * is missing or fails to decode.
     */
    private fun logo(size: Float, x: Float, y: Float) {
        val id = ctx.resources.getIdentifier("logo", "drawable", ctx.packageName); if (id == 0) return
        val b = BitmapFactory.decodeResource(ctx.resources, id) ?: return
        c.drawBitmap(b, null, RectF(x, y, x + size, y + size), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * Sparkline of at least two points, scaled between their own min and max so the lowest value
     * touches r.bottom and the highest r.top; a flat series gets span 1 and lies along the bottom.
     */
    private fun spark(vals: JSONArray?, r: RectF) {
        if (vals == null || vals.length() < 2) return
        val n = vals.length(); var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (i in 0 until n) { val v = vals.optDouble(i); lo = min(lo, v); hi = max(hi, v) }
        var span = hi - lo; if (span == 0.0) span = 1.0
        val p = Path(); val fill = Path()
        // Points are spaced evenly: n = 5 in a 100px-wide rect puts x at 0, 25, 50, 75 and 100
        // past r.left. The fill path starts at the bottom-left, passes through every point
        // including the first, and closes along the bottom.
        for (i in 0 until n) { val x = r.left + r.width() * i / (n - 1); val y = (r.bottom - ((vals.optDouble(i) - lo) / span) * r.height()).toFloat()
            if (i == 0) { p.moveTo(x, y); fill.moveTo(x, r.bottom) } else p.lineTo(x, y); fill.lineTo(x, y) }
        fill.lineTo(r.right, r.bottom); fill.close()
        // Green when the last value is at least the first, red otherwise; the same colour fades
        // from alpha 90 to transparent under the line.
        val col = if (vals.optDouble(n - 1) >= vals.optDouble(0)) up else down
        c.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = LinearGradient(0f, r.top, 0f, r.bottom, Color.argb(90, Color.red(col), Color.green(col), Color.blue(col)), Color.TRANSPARENT, Shader.TileMode.CLAMP) })
        c.drawPath(p, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = maxOf(2f, u * 1.1f); color = col; strokeJoin = Paint.Join.ROUND })
    }
    /**
     * Arrow, two decimals in Persian digits and a percent sign, paired with a colour: 1.234
     * becomes ▲ 1.23 in up, and -0.5 becomes ▼ 0.50 in down. Zero, and the NaN that optDouble
     * returns for a missing field, fail both tests and get the neutral label.
     */
    private fun chg(v: Double): Pair<String, Int> = when {
        v > 0 -> "▲ " + fa("%.2f".format(Locale.US, v)) + "٪" to up
        v < 0 -> "▼ " + fa("%.2f".format(Locale.US, -v)) + "٪" to down
        else -> "بدون تغییر" to ink2
    }

    /**
     * Fallback card for a layout whose data is missing: glass plus a centred message of up to
     * three lines, starting one line above the middle.
     */
    private fun empty(msg: String = "برای دریافت اطلاعات، برنامه بانه نیوز را یک بار باز کنید.") {
        glass()
        val p = tp(8.5f * u, ink2); text(msg, w - pad, h / 2f - lineH(p), w - pad * 2f, p, 3, Layout.Alignment.ALIGN_CENTER)
    }

    /**
     * kind selects the layout, and the bg and occ variants reuse news, weather and date with a
     * flag. An unrecognised kind returns the bitmap still fully transparent, as created.
     */
    fun draw(kind: String, wide: Boolean): Bitmap {
        when (kind) { "news" -> news(wide, false); "newsbg" -> news(wide, true); "wx" -> weather(wide, false); "wxbg" -> weather(wide, true); "date" -> date(wide, false); "dateocc" -> date(wide, true); "market" -> market(wide); "usd" -> usd(wide) }
        return bm
    }
    /**
     * Objects of market.items in order, or an empty list if either level is missing; getJSONObject
     * throws if an element is not an object.
     */
    private fun items(): List<JSONObject> {
        val arr = d.optJSONObject("market")?.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }
    /**
     * Card for the single item whose k is usd; if there is no such item, the fallback card is
     * drawn.
     */
    private fun usd(wide: Boolean) {
        val item = items().firstOrNull { it.optString("k") == "usd" } ?: return empty()
        glass()
        // Wide cards keep text in the right 55% and put the chart on the left; narrow cards use
        // the full inner width and put the chart along the bottom.
        val right = w - pad; val top = pad * .8f; val width = if (wide) w * .55f else w - pad * 2f
        var y = top + text("🇺🇸  دلار آمریکا", right, top, width, tp(9f * u, ink2, true))
        // The price size is capped by width as well as u: a wide 400×200 card gets min(48, 34) =
        // 34px.
        y += text(money(item.optDouble("price")), right, y + 2f * u, width, tp(minOf(if (wide) 24f * u else 19f * u, w * (if (wide) .085f else .17f)), ink, true)) + 2f * u
        y += text("تومان", right, y, width, tp(7.5f * u, ink2))
        val pair = chg(item.optDouble("chg")); text(pair.first, right, y + 2f * u, width, tp(8f * u, pair.second, true))
        val time = d.optJSONObject("market")?.optString("time").orEmpty()
        if (wide) {
            // The wide chart spans x from pad to 0.40w over the middle 56% of the height; the
            // update time is centred under it in the same column.
            spark(item.optJSONArray("hist"), RectF(pad, h * .22f, w * .40f, h * .78f))
            if (time.isNotEmpty()) text("به\u200cروز ${fa(time)}", w * .40f, h - pad - 8f * u, w * .40f - pad, tp(6.8f * u, ink2), 1, Layout.Alignment.ALIGN_CENTER)
        } else spark(item.optJSONArray("hist"), RectF(pad, h * .78f, w - pad, h - pad * .7f))
    }

    /**
     * Rates grid. Only the listed keys are shown, in list order, and keys missing from the data
     * are dropped, so the grid shrinks rather than leaving holes.
     */
    private fun market(wide: Boolean) {
        val items = items(); if (items.isEmpty()) return empty(); glass()
        val show = (if (wide) listOf("usd", "eur", "gbp", "aed", "gold_18k", "coin_emami") else listOf("usd", "eur", "gold_18k", "coin_emami"))
            .mapNotNull { k -> items.firstOrNull { it.optString("k") == k } }
        val right = w - pad; val top = pad * .7f; val time = d.optJSONObject("market")?.optString("time").orEmpty()
        val head = text("ارز و طلا · بانه نیوز", right, top, w - pad * 2f, tp(8.5f * u, ink, true))
        // The update time sits at the top-left: its block ends at pad + 0.30w and is aligned to
        // the opposite side.
        if (time.isNotEmpty()) text(fa(time), pad + w * .30f, pad * .75f, w * .30f, tp(7f * u, ink2), 1, Layout.Alignment.ALIGN_OPPOSITE)
        // Row count is items over columns rounded up: 6 items in 2 columns give 3 rows, and 5
        // items also give 3.
        val gridTop = top + head + 3f * u; val cols = if (wide) 2 else 1; val rows = (show.size + cols - 1) / cols
        val colW = (w - pad * 2f - u * 5f * (cols - 1)) / cols; val rowH = (h - gridTop - pad * .6f) / rows
        // Font sizes are capped by row height so that on short widgets the text shrinks instead of
        // running into the next row.
        val nameP = tp(minOf(7.6f * u, rowH * .36f), ink2); val priceP = tp(minOf(9f * u, rowH * .42f), ink, true)
        // Cells fill column by column from the right-hand column, so with 3 rows item 3 lands at
        // column 1, row 0. The name takes the right 55% of the cell, the price the left 58%
        // aligned opposite, and the change line goes under the name; every row but the last gets a
        // thin divider.
        show.forEachIndexed { i, item ->
            val col = i / rows; val row = i % rows; val x = right - col * (colW + u * 5f); val y = gridTop + row * rowH
            val pair = chg(item.optDouble("chg"))
            text(item.optString("title"), x, y, colW * .55f, nameP)
            text(money(item.optDouble("price")), x - colW * .42f, y - u * .5f, colW * .58f, priceP, 1, Layout.Alignment.ALIGN_OPPOSITE)
            text(pair.first, x, y + lineH(nameP) * .95f, colW * .55f, tp(minOf(6.5f * u, rowH * .30f), pair.second))
            if (row < rows - 1) c.drawRect(x - colW, y + rowH - u * 1.2f, x, y + rowH - u * 1.2f + maxOf(1f, u * .3f), Paint().apply { color = Color.argb(30, 255, 255, 255) })
        }
    }

    /**
     * Date card; needs today. Strings from today.ku are used when the stored js_datelang setting
     * is ku and that object exists; otherwise the Persian fields are used, with their numbers in
     * Persian digits.
     */
    private fun date(wide: Boolean, withOcc: Boolean) {
        val t = d.optJSONObject("today") ?: return empty(); glass()
        val ku = if (Store(ctx).get("js_datelang") == "ku") t.optJSONObject("ku") else null
        val day = ku?.optString("jd") ?: fa(t.optString("jd")); val month = ku?.optString("month") ?: t.optString("month"); val week = ku?.optString("weekday") ?: t.optString("weekday"); val year = ku?.optString("year") ?: fa(t.optString("jy"))
        // Occasions are joined with " · "; an empty or missing list is later replaced by a fixed
        // no-occasion line in the chosen language.
        val occ = (ku?.optJSONArray("occ") ?: t.optJSONArray("occ"))?.let { a -> (0 until a.length()).joinToString(" · ") { a.optString(it) } }.orEmpty()
        val quote = if (ku != null) "بۆنەیەک بۆ ئەمڕۆ تۆمار نەکراوە." else "مناسبتی برای امروز ثبت نشده است."
        // full falls back to day, month and year when the Persian full string is empty.
        val full = ku?.optString("full") ?: t.optString("full").ifEmpty { "$day $month $year" }
        val right = w - pad
        // Compact layout, narrow without occasions: weekday on top, an accent tile whose side is
        // 46% of the shorter dimension starting at 0.27h, the day centred in it, and month and
        // year below.
        if (!wide && !withOcc) { text(week, right, pad * .7f, w - pad * 2f, tp(10f * u, ink2, true), 1, Layout.Alignment.ALIGN_CENTER); val s = minOf(w, h) * .46f; val r = RectF((w - s) / 2f, h * .27f, (w + s) / 2f, h * .27f + s); c.drawRoundRect(r, s * .30f, s * .30f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent })
            val p = tp(s * .55f, Color.parseColor("#1A1A1A"), true); text(day, r.right, r.centerY() - lineH(p) / 2f, r.width(), p, 1, Layout.Alignment.ALIGN_CENTER)
            text("$month $year", right, r.bottom + 3f * u, w - pad * 2f, tp(10f * u, ink, true), 1, Layout.Alignment.ALIGN_CENTER); return }
        // Narrow with occasions: weekday, day and month, year, a short 14u accent rule, then up to
        // four lines of occasions.
        if (!wide) {
            var y = pad * .7f
            y += text(week, right, y, w - pad * 2f, tp(9f * u, ink2, true)); y += text("$day $month", right, y, w - pad * 2f, tp(15f * u, accent, true))
            y += text(year, right, y, w - pad * 2f, tp(8f * u, ink2)); y += 3f * u; c.drawRect(right - 14f * u, y, right, y + .8f * u, Paint().apply { color = accent })
            y += 3f * u; text(occ.ifEmpty { quote }, right, y, w - pad * 2f, tp(8.2f * u, ink), 4)
        } else {
            // Wide: an accent tile at the right, as tall as the inner height and at most 30% of
            // the width; at 400×200, boxH = 164 and size = min(134.5, 120) = 120.
            val boxH = h - pad * 2f; val size = minOf(.82f * boxH, w * .30f); val r = RectF(right - size, pad, right, boxH + pad)
            c.drawRoundRect(r, rad * .8f, rad * .8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent })
            val p = tp(size * .46f, Color.parseColor("#1A1A1A"), true); val p2 = tp(size * .15f, Color.parseColor("#1A1A1A"), true)
            // half is half the combined height of the day and month lines, so starting the day at
            // centerY - half centres the pair; the month starts 0.92 of a day line lower to close
            // the gap.
            val half = (lineH(p) + lineH(p2)) / 2f
            text(day, r.right, r.centerY() - half, r.width(), p, 1, Layout.Alignment.ALIGN_CENTER)
            text(month, r.right, lineH(p) * .92f + (r.centerY() - half), r.width(), p2, 1, Layout.Alignment.ALIGN_CENTER)
            // The text column runs from pad to 6u left of the tile.
            val right2 = r.left - u * 6f; var y = pad * .9f
            y += text(week, right2, y, right2 - pad, tp(13f * u, ink, true))
            y += text(full, right2, y, right2 - pad, tp(9f * u, ink2))
            // The Gregorian date, followed by the hijri date only in Persian mode and only when it
            // is present.
            y += text(t.optString("greg") + (if (ku == null) t.optString("hijri").let { hijri -> if (hijri.isNotEmpty()) " · $hijri" else "" } else ""), right2, y, right2 - pad, tp(7.5f * u, ink2)) + 3f * u
            // Occasion lines fill whatever height is left below y, with at least one line.
            if (withOcc) { val s = tp(8.5f * u, accent, true); text(occ.ifEmpty { quote }, right2, y, right2 - pad, s, maxOf(1, ((h - y - pad * .6f) / lineH(s)).toInt())) }
        }
    }

    /**
     * Weather card; needs both weather and weather.cur. kind defaults to cloud, and a missing day
     * flag counts as daytime.
     */
    private fun weather(wide: Boolean, withBg: Boolean) {
        val weatherData = d.optJSONObject("weather") ?: return empty(); val cur = weatherData.optJSONObject("cur") ?: return empty()
        val kind = cur.optString("kind", "cloud"); val day = (cur.optInt("day", 1) != 0); val temp = cur.optDouble("temp")
        val wmo = wx(cur.optInt("code")); var textCol = ink; var subCol = ink2
        if (withBg) {
            // Uploaded background first, then the bundled photo, then the drawn scene.
            val bgKey = when (kind) {
                "partly" -> if (day) "bg_clear_d" else "bg_clear_n"
                "clear" -> if (day) "bg_clear_d" else "bg_clear_n"
                "rain", "storm" -> "bg_rain"
                else -> "bg_" + kind
            }
            // The key maps clear and partly to bg_clear_d or bg_clear_n, and rain and storm to
            // bg_rain. WidgetHub.image is only called for a non-empty URL. Narrow cards ask
            // banehPhoto for the square variant, and the drawn scene turns snowy when temp is at
            // most 1.0.
            val customUrl = d.optJSONObject("bg")?.optString(bgKey).orEmpty()
            val b = customUrl.takeIf { it.isNotEmpty() }?.let { WidgetHub.image(ctx, it, net, 900) }
                ?: banehPhoto(kind, day, !wide)
            if (b != null) photo(b) else scene(kind, day, temp <= 1.0)
            // Over a picture: weather effects, a horizontal shade darker on the left, white text
            // colours and the glass border.
            effects(kind); shade(10, 120, false); textCol = Color.WHITE; subCol = Color.argb(225, 255, 255, 255); border()
        } else glass()
        val right = w - pad; var y = pad * .7f; val width = if (wide) w * .50f else w - pad * 2f
        y += text("بانه", right, y, width, tp(9f * u, subCol, true))
        // The temperature uses the platform bold face, not the cached font.
        val f = tp(if (wide) 30f * u else minOf(26f * u, w * .26f), textCol, true).apply { typeface = Typeface.DEFAULT_BOLD }
        // The condition icon is drawn only on glass cards: in the left half of wide cards, and in
        // a 26u box at the top-left of narrow ones.
        if (!withBg) text(wmo.first, (if (wide) w * .50f else u * 26f) + pad, pad * .6f, if (wide) w * .50f - pad else 26f * u, tp(u * (if (wide) 22f else 18f), textCol), 1, Layout.Alignment.ALIGN_CENTER)
        // A right-to-left mark leads the LRM-wrapped degree text to keep the block right-aligned;
        // the two 2u shifts pull the large digits closer to the lines around them.
        y += text("\u200f" + deg(temp), right, y - 2f * u, width, f) - 2f * u
        y += text(wmo.second, right, y, width, tp(9f * u, textCol, true))
        val days = weatherData.optJSONArray("days"); val day0 = days?.optJSONObject(0)
        if (day0 != null) text("بیشینه ${deg(day0.optDouble("max"))} · کمینه ${deg(day0.optDouble("min"))}", right, y, width, tp(7.2f * u, subCol))
        // Forecast cards appear only on wide cards with more than one entry; entry 0 is today, so
        // up to three following days are shown.
        if (wide && days != null && days.length() > 1) {
            val n = minOf(3, days.length() - 1)
            val area = RectF(pad, h * (if (withBg) .48f else .50f), w * .48f, h - pad * .7f)
            // Cards share the area minus 3u gaps: at 400×200 the area is 174px wide, so three
            // cards are (174 - 12) / 3 = 54px each.
            val cardW = (area.width() - u * 3f * (n - 1)) / n
            val ku = Store(ctx).get("js_datelang") == "ku"
            val labels = if (ku) arrayOf("سبەینێ", "دووسبەی", "") else arrayOf("فردا", "پس\u200cفردا", "")
            for (i in 0 until n) {
                val day2 = days.optJSONObject(i + 1) ?: continue
                // Cards are laid out leftwards from the right edge; card i ends i × (cardW + 3u)
                // left of area.right.
                val box = RectF(area.right - (i + 1) * cardW - u * i * 3f, area.top, area.right - i * (cardW + u * 3f), area.bottom)
                if (withBg) glassPill(box) else pill(box, Color.argb(if (dark) 30 else 20, 127, 127, 127))
                val labelP = tp(6.2f * u, subCol)
                // The first two cards use fixed labels for the next two days, and the third card
                // is labelled with its weekday name.
                text(if (i < 2) labels[i] else dayName(day2.optString("date"), ku), box.right, box.top + 1.5f * u, box.width(), labelP, 1, Layout.Alignment.ALIGN_CENTER)
                text(wx(day2.optInt("code")).first, box.right, box.top + lineH(labelP) + .5f * u, box.width(), tp(9f * u, textCol), 1, Layout.Alignment.ALIGN_CENTER)
                text(deg(day2.optDouble("max")) + " / " + deg(day2.optDouble("min")), box.right, box.bottom - lineH(labelP) - 1.5f * u, box.width(), tp(6.4f * u, textCol, true), 1, Layout.Alignment.ALIGN_CENTER)
            }
        }
    }
    /**
     * Parses a yyyy-mm-dd string. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
     * subtracting 1 indexes the Sunday-first arrays; any parse or index failure gives an empty
     * label.
     */
    private fun dayName(iso: String, ku: Boolean = false): String = try {
        val p = iso.split("-").map { it.toInt() }; val cal = Calendar.getInstance(); cal.set(p[0], p[1] - 1, p[2])
        (if (ku) arrayOf("یەکشەممە", "دووشەممە", "سێشەممە", "چوارشەممە", "پێنجشەممە", "هەینی", "شەممە") else arrayOf("یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"))[cal.get(Calendar.DAY_OF_WEEK) - 1]
    } catch (e: Exception) { "" }

    /**
     * Landscape on a virtual 400×200 canvas, scaled to cover the widget and centred: at 300×200, s
     * = max(0.75, 1) = 1 and the scene shifts left by 50. Layers paint back to front: sky, sun or
     * moon, far and mid hills with snow caps, near ground, houses, snow bank and clouds.
     */
    private fun scene(kind: String, day: Boolean, cold: Boolean) {
        c.save(); c.clipPath(clip); val s = maxOf(w / 400f, h / 200f); c.translate((w - 400f * s) / 2f, (h - 200f * s) / 2f); c.scale(s, s)
        val sky = when (kind) { "storm" -> intArrayOf(-14341321, -11379605); "rain" -> if (day) intArrayOf(-11905177, -7497304) else intArrayOf(-15459802, -13485237); "clear" -> if (day) intArrayOf(-12742688, -5646081) else intArrayOf(-16248269, -14337941); "partly" -> if (day) intArrayOf(-11825200, -3874314) else intArrayOf(-16050634, -13811860); "snow" -> if (day) intArrayOf(-6310968, -1643019) else intArrayOf(-14011056, -10654068); "cloud" -> if (day) intArrayOf(-8548701, -3945258) else intArrayOf(-14998989, -12892840); else -> if (day) intArrayOf(-6642771, -2630431) else intArrayOf(-13946824, -11183002) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG); paint.shader = LinearGradient(0f, 0f, 0f, 200f, sky[0], sky[1], Shader.TileMode.CLAMP); c.drawRect(0f, 0f, 400f, 200f, paint); paint.shader = null
        // At night the sun becomes a crescent, made by painting an offset circle in the top sky
        // colour, plus 14 stars at i × 53 mod 400 and i × 29 mod 70 + 8, so they stay put between
        // renders.
        if (kind == "clear" || kind == "partly") { if (day) { paint.color = Color.argb(64, 255, 226, 122); c.drawCircle(70f, 46f, 34f, paint); paint.color = Color.parseColor("#FFE27A"); c.drawCircle(70f, 46f, 22f, paint) } else { paint.color = Color.parseColor("#F4F1D9"); c.drawCircle(70f, 44f, 18f, paint); paint.color = sky[0]; c.drawCircle(78f, 38f, 16f, paint); paint.color = Color.argb(200, 255, 255, 255); for (i in 0 until 14) c.drawCircle((i * 53 % 400).toFloat(), (i * 29 % 70 + 8).toFloat(), 1.2f, paint) } }
        // Snow caps, white roofs and the snow bank appear for snow, or whenever the caller passes
        // cold.
        val snow = kind == "snow" || cold
        var farC = if (day) -10653040 else -14866622; var midC = if (day) -12363144 else -15459277; var nearC = if (day) -13679264 else -15854554
        if (kind == "fog") { // fog uses flat grey hills
            farC = -6642513; midC = -7958373; nearC = -9471612
        }
        scenePoly(paint, c, farC, 0f,120f,40f,82f,75f,104f,120f,58f,165f,96f,205f,66f,250f,100f,300f,54f,345f,92f,400f,70f,400f,200f,0f,200f)
        // Each cap's apex sits on a far-ridge peak above, e.g. (120, 58) and (300, 54).
        if (snow) { val cap = Color.argb(242, 255, 255, 255); scenePoly(paint, c, cap, 108f,70f,120f,58f,133f,72f,126f,70f,120f,76f,114f,69f); scenePoly(paint, c, cap, 193f,78f,205f,66f,218f,80f,211f,78f,205f,84f,199f,77f); scenePoly(paint, c, cap, 287f,68f,300f,54f,313f,69f,306f,67f,300f,73f,294f,66f); scenePoly(paint, c, cap, 30f,92f,40f,82f,50f,92f,44f,90f,40f,95f) }
        scenePoly(paint, c, midC, 0f,140f,55f,108f,95f,128f,150f,96f,200f,126f,255f,100f,310f,130f,360f,104f,400f,122f,400f,200f,0f,200f)
        // These caps sit on the mid-ridge peaks at (150, 96), (255, 100) and (360, 104).
        if (snow) { val cap = Color.argb(230, 255, 255, 255); scenePoly(paint, c, cap, 140f,102f,150f,96f,160f,103f,154f,102f,150f,106f); scenePoly(paint, c, cap, 246f,106f,255f,100f,264f,106f,258f,105f,255f,109f); scenePoly(paint, c, cap, 351f,110f,360f,104f,369f,110f,363f,109f,360f,113f) }
        val g = Path().apply { moveTo(0f, 160f); quadTo(120f, 132f, 230f, 150f); quadTo(340f, 168f, 400f, 146f); lineTo(400f, 200f); lineTo(0f, 200f); close() }
        paint.color = nearC; c.drawPath(g, paint)
        val wall = if (day) (if (kind == "fog") -3551274 else -1450811) else -14011833
        val roof = if (day) -4890561 else -14933453
        // 26 houses, 15.3 apart from x = 6. Each base wobbles with sin(i × 1.3) and steps by i mod
        // 3, and houses 9 to 16 sit 8 higher. Widths cycle with i mod 3 and heights with i mod 4,
        // and at night every second house gets a lit window.
        for (i in 0 until 26) {
            val x = i * 15.3f + 6f; val yy = (sin(i * 1.3) * 7.0).toFloat() + 150f + (i % 3) * 6 - (if (i in 9..16) 8 else 0); val ww = (i % 3) * 3 + 11f; val hh = (i % 4) * 3 + 9f
            paint.color = wall; c.drawRect(x, yy, x + ww, yy + hh, paint); paint.color = if (snow) Color.WHITE else roof; c.drawRect(x - 1, yy - 2f, x + ww + 1, yy + .5f, paint)
            if (!day && i % 2 == 0) { paint.color = Color.parseColor("#FFD46B"); c.drawRect(x + 3, yy + 3, x + 6, yy + 6, paint) }
        }
        if (snow) { val wv = Path().apply { moveTo(0f, 182f); quadTo(100f, 170f, 200f, 180f); quadTo(300f, 190f, 400f, 176f); lineTo(400f, 200f); lineTo(0f, 200f); close() }; paint.color = Color.parseColor("#F4F8FC"); c.drawPath(wv, paint) }
        // Clouds for overcast, wet and snowy kinds; partly draws only the right-hand cluster of
        // three ovals.
        if (kind in listOf("cloud", "rain", "storm", "snow", "partly")) { val cc = if (kind == "partly") Color.argb(230, 255, 255, 255) else if (day) Color.argb(217, 235, 240, 246) else Color.argb(180, 120, 130, 150); paint.color = cc
            c.drawOval(RectF(252f,24f,348f,56f), paint); c.drawOval(RectF(249f,19f,301f,49f), paint); c.drawOval(RectF(298f,17f,342f,43f), paint); if (kind != "partly") { c.drawOval(RectF(84f,11f,196f,45f), paint); c.drawOval(RectF(90f,7f,146f,37f), paint); c.drawOval(RectF(340f,46f,420f,70f), paint) } }
        c.restore()
    }
    /**
     * Closed polygon from x, y pairs, starting with a move to the first pair; it sets the shared
     * paint's colour, so each later fill sets its own.
     */
    private fun scenePoly(p: Paint, c: Canvas, col: Int, vararg pts: Float) {
        val path = Path(); path.moveTo(pts[0], pts[1]); var i = 2; while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }; path.close(); p.color = col; c.drawPath(path, p)
    }

    private fun effects(kind: String) {
        // The fixed seed 7 gives the same rain and snow pattern on every render.
        c.save(); c.clipPath(clip); val p = Paint(Paint.ANTI_ALIAS_FLAG); val rng = Random(7)
        // Rain and storm draw 40 short slanted streaks; snow draws 38 flakes of radius 0.6u to
        // 1.7u plus a scalloped bank hanging from the top; fog draws three soft bands at 35%, 55%
        // and 75% of the height, extended 10% past each side.
        when (kind) {
            "rain", "storm" -> { p.color = Color.argb(150, 255, 255, 255); p.strokeWidth = maxOf(1.2f, u * .4f); repeat(40) { val x = rng.nextFloat() * w; val y = rng.nextFloat() * h; c.drawLine(x, y, x - 1.5f * u, y + 6f * u, p) } }
            "snow" -> { p.color = Color.argb(230, 255, 255, 255); repeat(38) { c.drawCircle(rng.nextFloat() * w, rng.nextFloat() * h, u * (rng.nextFloat() * 1.1f + .6f), p) }
                // The bank is traced right to left: segment widths cycle through 8u, 12u and 16u,
                // each curve's control point alternates between 8u and 3.5u down, and the loop
                // ends once x passes the left edge.
                val sb = Path(); sb.moveTo(0f, 0f); sb.lineTo(w.toFloat(), 0f); var x = w.toFloat(); sb.lineTo(x, u * 4f); var i = 0
                while (x > 0f) { val nx = x - (i % 3 * 4 + 8) * u; sb.quadTo((x + nx) / 2f, (if (i % 2 == 0) 8f else 3.5f) * u, nx, u * 4.5f); x = nx; i++ }
                sb.lineTo(0f, 0f); sb.close(); p.color = Color.WHITE; c.drawPath(sb, p) }
            "fog" -> repeat(3) { i -> p.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, Color.argb(0, 255, 255, 255), Color.argb(110, 255, 255, 255), Shader.TileMode.MIRROR); c.drawRoundRect(RectF(-w * .1f, h * (i * .2f + .35f), w * 1.1f, h * (i * .2f + .35f) + u * 8f), u * 4f, u * 4f, p) }
        }
        c.restore()
    }

    /**
     * News card; needs latest. The image URL prefers image over thumb and is requested at size 900
     * for the photo variant and 360 for the thumbnail.
     */
    private fun news(wide: Boolean, withBg: Boolean) {
        val latest = d.optJSONObject("latest") ?: return empty()
        val title = latest.optString("title"); val ts = latest.optLong("ts"); val thumbUrl = latest.optString("image").ifEmpty { latest.optString("thumb") }
        val thumb = if (thumbUrl.isNotEmpty()) WidgetHub.image(ctx, thumbUrl, net, if (withBg) 900 else 360) else null
        val right = w - pad
        // The photo layout runs only if an image was obtained; without one even the bg variant
        // uses the glass layout.
        if (withBg && thumb != null) { photo(thumb); shade(20, 220, true); border()
            // The badge is the measured label width plus 12u, and the label is centred in that
            // same width.
            var p = tp(7f * u, Color.parseColor("#1A1A1A"), true); pill(RectF(right - (p.measureText("بانه نیوز") + 12f * u), pad * .7f, right, pad * .7f + lineH(p) + 1.5f * u), accent)
            text("بانه نیوز", right, pad * .7f + .7f * u, p.measureText("بانه نیوز") + 12f * u, p, 1, Layout.Alignment.ALIGN_CENTER)
            p = tp(if (wide) 10.5f * u else 9.5f * u, Color.WHITE, true); val timeP = tp(7f * u, Color.argb(220, 255, 255, 255)); val titleMax = if (wide) 2 else 3
            // The title is laid out once just to measure it, so it can be placed from the bottom
            // up: it ends directly above the time line, which ends 0.8 pad above the bottom.
            val titleLayout = layout(title, p, (w - pad * 2f).toInt(), Layout.Alignment.ALIGN_NORMAL, titleMax)
            val titleHeight = titleLayout.getLineBottom(minOf(titleMax, titleLayout.lineCount) - 1).toFloat()
            text(title, right, h - pad * .8f - lineH(timeP) - titleHeight - 1.5f * u, w - pad * 2f, p, titleMax)
            text(rel(ts), right, h - pad * .8f - lineH(timeP), w - pad * 2f, timeP)
        } else { glass()
            // Wide: a square thumbnail the full inner height at the right, centre-cropped into a
            // rounded clip; the text column then ends 5u left of it, or spans the full width when
            // there is no image.
            if (wide) { val s = h - pad * 2f; var x = right
                if (thumb != null) { val tr = RectF(right - s, pad, right, pad + s); c.save(); val pth = Path().apply { addRoundRect(tr, rad * .7f, rad * .7f, Path.Direction.CW) }; c.clipPath(pth)
                    val bs = maxOf(s / thumb.width, s / thumb.height); c.drawBitmap(thumb, null, RectF(tr.centerX() - thumb.width * bs / 2f, tr.centerY() - thumb.height * bs / 2f, tr.centerX() + thumb.width * bs / 2f, tr.centerY() + thumb.height * bs / 2f), Paint(Paint.FILTER_BITMAP_FLAG)); c.restore()
                    x = right - s - u * 5f }
                val width = x - pad
                var y = pad * .8f; y += text("بانه نیوز · " + rel(ts), x, y, width, tp(7f * u, accent, true)) + u
                y += text(title, x, y, width, tp(9.5f * u, ink, true), 2) + u
                // The lead fills the remaining height with as many lines as fit, at least one.
                text(latest.optString("lead"), x, y, width, tp(7.3f * u, ink2), max(1, ((h - y - pad * .6f) / lineH(tp(7.3f * u))).toInt()))
            } else { var y = pad * .7f; logo(16f * u, pad, y); y += text(rel(ts), right, y + 3f * u, w - pad * 3f - 16f * u, tp(7f * u, accent, true)) + 6f * u
                text(title, right, y, w - pad * 2f, tp(9.6f * u, ink, true), max(2, ((h - y - pad * .6f) / lineH(tp(9.6f * u, ink, true))).toInt())) } }
    }

    companion object {
        /**
         * Typefaces shared by all instances, filled by the first init.
         */
        private var reg: Typeface? = null; private var bold: Typeface? = null
        private const val FA = "۰۱۲۳۴۵۶۷۸۹"
        /**
         * Replaces each ASCII digit with the character at the same index in FA and keeps every
         * other character.
         */
        fun fa(s: String) = s.map { if (it in '0'..'9') FA[it - '0'] else it }.joinToString("")
        /**
         * Values of 1000 or more are rounded to whole numbers; smaller ones keep up to two
         * decimals, with a trailing .0 dropped. Integer digits are grouped in threes from the
         * right with U+066C, and the decimal point becomes U+066B. So 1234567.4 becomes 1234567
         * grouped 1, 234, 567, 12.346 becomes 12.35, and 5.0 becomes 5.
         */
        fun money(v: Double) = (if (v >= 1000) java.lang.Math.round(v).toString() else (java.lang.Math.round(v * 100.0) / 100.0).toString().removeSuffix(".0")).let { it.split(".").let { p -> fa(p[0].reversed().chunked(3).joinToString("\u066c").reversed() + (if (p.size > 1) "\u066b" + p[1] else "")) } }
        /**
         * Age of a Unix-seconds timestamp: a moments-ago label under a minute, then whole minutes,
         * whole hours, yesterday for 24 to 48 hours, then whole days. 7200 seconds gives 2 hours,
         * and 200000 gives 2 days.
         */
        fun rel(ts: Long): String { val s = System.currentTimeMillis() / 1000 - ts; return when { s < 60 -> "لحظاتی پیش"; s < 3600 -> fa("${s/60}") + " دقیقه پیش"; s < 86400 -> fa("${s/3600}") + " ساعت پیش"; s < 172800 -> "دیروز"; else -> fa("${s/86400}") + " روز پیش" } }
        val MONTHS = arrayOf("فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور","مهر","آبان","آذر","دی","بهمن","اسفند")
        /**
         * Weather codes mapped to an icon and a Persian label; several codes share one pair.
         */
        val WX = mapOf(
            0 to ("\u2600\ufe0f" to "آفتابی"), 1 to ("\ud83c\udf24\ufe0f" to "عمدتاً آفتابی"), 2 to ("\u26c5" to "نیمه\u200cابری"), 3 to ("\u2601\ufe0f" to "ابری"),
            45 to ("\ud83c\udf2b\ufe0f" to "مه"), 48 to ("\ud83c\udf2b\ufe0f" to "مه"),
            51 to ("\ud83c\udf26\ufe0f" to "نم\u200cنم باران"), 53 to ("\ud83c\udf26\ufe0f" to "نم\u200cنم باران"), 55 to ("\ud83c\udf26\ufe0f" to "نم\u200cنم باران"),
            61 to ("\ud83c\udf27\ufe0f" to "باران سبک"), 63 to ("\ud83c\udf27\ufe0f" to "باران"), 65 to ("\ud83c\udf27\ufe0f" to "باران شدید"),
            66 to ("\ud83c\udf27\ufe0f" to "باران یخ\u200cزده"), 67 to ("\ud83c\udf27\ufe0f" to "باران یخ\u200cزده"),
            71 to ("\ud83c\udf28\ufe0f" to "برف سبک"), 73 to ("\ud83c\udf28\ufe0f" to "برف"), 75 to ("\u2744\ufe0f" to "برف سنگین"), 77 to ("\ud83c\udf28\ufe0f" to "دانه برف"),
            80 to ("\ud83c\udf26\ufe0f" to "رگبار"), 81 to ("\ud83c\udf27\ufe0f" to "رگبار"), 82 to ("\u26c8\ufe0f" to "رگبار شدید"),
            85 to ("\ud83c\udf28\ufe0f" to "بارش برف"), 86 to ("\u2744\ufe0f" to "برف شدید"),
            95 to ("\u26c8\ufe0f" to "رعد و برق"), 96 to ("\u26c8\ufe0f" to "رعد و برق و تگرگ"), 99 to ("\u26c8\ufe0f" to "رعد و برق و تگرگ"))
        /**
         * Codes not in WX get a fallback icon and an empty label.
         */
        fun wx(code: Int) = WX[code] ?: ("\ud83c\udf21\ufe0f" to "")
        /**
         * Rounds to the nearest integer, converts to Persian digits and wraps the result in
         * left-to-right marks, so a minus sign and the degree sign keep their order inside
         * right-to-left text.
         */
        fun deg(v: Double) = "\u200e" + fa("${java.lang.Math.round(v)}") + "°\u200e"
    }
}
