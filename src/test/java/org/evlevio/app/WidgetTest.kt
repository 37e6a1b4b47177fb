/*
 * Places every W subclass as a launcher would, then checks what each draws before and after widget
 * data arrives, what a tap on a card opens, and when placing a widget asks for a pulse.
 */
package org.evlevio.app

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val jobs = app.getSystemService(JobScheduler::class.java)!!

    private fun place(cls: Class<*>) = widgets.createWidget(cls.asSubclass(W::class.java), R.layout.widget)
    private fun tap(id: Int) = widgets.getViewFor(id)!!.findViewById<View>(R.id.w_root)!!.performClick().let {
        JSONObject(shadowOf(app).nextStartedActivity.getStringExtra("open")!!)
    }

    @Test fun eachKindRendersFromDataAndTheEmptyCardWithout() {
        val placed = W::class.java.declaredClasses.filter { W::class.java.isAssignableFrom(it) }.associateWith { place(it) }
        val empty = placed.mapValues { widgets.bitmap(it.value) }
        val (wide, square) = placed.keys.partition { (it.getDeclaredConstructor().newInstance() as W).wide }
        // Before any data arrives, every wide kind draws the same empty card, and so does every
        // square kind; each group is compared with its first member.
        for (group in listOf(wide, square)) group.forEach { assertTrue(it.simpleName, empty.getValue(it).sameAs(empty.getValue(group[0]))) }
        WidgetHub.mergeData(app, TestPortal.DATA)
        WidgetHub.updateAll(app, false)
        placed.forEach { (cls, id) -> assertFalse(cls.simpleName, widgets.bitmap(id).sameAs(empty.getValue(cls))) }
        assertEquals("9", tap(placed.getValue(W.NewsWide::class.java)).getString("link"))
        assertEquals("status", tap(placed.getValue(W.DateSquare::class.java)).getString("type"))
    }

    @Test fun onUpdateAsksForAPulseWhenStaleOrABgKind() {
        // asked reports whether job 1002 is pending and then cancels it, so each check sees only
        // the job that the latest placement scheduled.
        fun asked() = jobs.allPendingJobs.any { it.id == 1002 }.also { jobs.cancel(1002) }
        place(W.NewsWide::class.java)
        assertTrue(asked())
        // With no data the first NewsWide placement asks for a pulse. After data is merged a
        // second NewsWide does not, yet a WeatherBgSquare still does.
        WidgetHub.mergeData(app, TestPortal.DATA)
        place(W.NewsWide::class.java)
        assertFalse(asked())
        place(W.WeatherBgSquare::class.java)
        assertTrue(asked())
    }
}
