/*
 * Each provider renders every widget id it is given through WidgetHub, using its fixed kind and
 * width flag. Option changes, such as a resize, trigger a re-render. An update also schedules
 * PulseJob when the stored wdata_t time is over 20 minutes old, and always for kinds ending in bg.
 */
package org.evlevio.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** Home-screen widget providers; each subclass fixes the widget kind and whether it is wide. */
abstract class W(val kind: String, val wide: Boolean) : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) WidgetHub.render(ctx, mgr, id, kind, wide, false)
        // For example, data 25 minutes old for news schedules the job, data 10 minutes old does
        // not, and wxbg schedules it either way.
        if (System.currentTimeMillis() - Store(ctx).getLong("wdata_t") > 20 * 60_000
            || kind.endsWith("bg")) PulseJob.runSoon(ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        WidgetHub.render(ctx, mgr, id, kind, wide, false)
    }

    class NewsWide : W("news", true)
    class NewsSquare : W("news", false)
    class UsdWide : W("usd", true)
    class UsdSquare : W("usd", false)
    class MarketWide : W("market", true)
    class MarketSquare : W("market", false)
    class WeatherWide : W("wx", true)
    class WeatherSquare : W("wx", false)
    class DateWide : W("dateocc", true)
    class DateSquare : W("date", false)
    class DateOccSquare : W("dateocc", false)
    class WeatherBgWide : W("wxbg", true)
    class WeatherBgSquare : W("wxbg", false)
    class NewsBgWide : W("newsbg", true)
    class NewsBgSquare : W("newsbg", false)
}
