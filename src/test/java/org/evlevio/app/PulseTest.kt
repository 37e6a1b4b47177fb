/*
 * Runs PulseJob.run against TestPortal's /pulse reply, which holds one news entry with an image
 * and a post link and one admin entry without either. The tests check the posted notifications,
 * the stored last_notif marker and the merged widget data. They also cover the notif_on switch, a
 * stored marker above the reply's last, and WidgetHub.mergeData given partial and malformed
 * replies.
 */
package org.evlevio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PulseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    @Before fun portal() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestPortal.replies["/img.png"] = TestPortal.png()
        TestPortal.reply("/pulse", """{"last": 7, "notifs": [
            {"id": 6, "title": "خبر", "body": "متن", "kind": "news", "type": "post", "link": "9", "image": "${App.API}img.png"},
            {"id": 7, "title": "اطلاعیه", "body": "متن", "kind": "admin", "type": "", "link": ""}], "latest": {"id": 9}}""")
    }

    @Test fun pulsePostsNotificationsAndAdvancesTheMarker() {
        PulseJob.run(app)
        // With no stored marker the request sends n=0, and its device_id starts with a-.
        assertTrue(TestPortal.asked.last { it.startsWith("/pulse") }.startsWith("/pulse?n=0&device_id=a-"))
        assertEquals(7L, store.getLong("last_notif"))
        assertEquals(9, WidgetHub.data(app).getJSONObject("latest").getInt("id"))
        val byId = nm.activeNotifications.associateBy { it.id }
        val news = byId.getValue(6).notification
        assertEquals("bn_news_v3", news.channelId)
        assertEquals(Notification.BigPictureStyle::class.java.name, news.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("post", JSONObject(shadowOf(news.contentIntent).savedIntent.getStringExtra("open")!!).getString("type"))
        val admin = byId.getValue(7).notification
        assertEquals("bn_admin_v3", admin.channelId)
        assertEquals(Notification.BigTextStyle::class.java.name, admin.extras.getString(Notification.EXTRA_TEMPLATE))
        // An entry with an empty type gets a content intent with no open extra, so a tap hands the
        // page an empty payload.
        assertTrue(!shadowOf(admin.contentIntent).savedIntent.hasExtra("open"))
    }

    @Test fun notificationsOffPostNothingButTheMarkerAdvances() {
        store.setBool("notif_on", false)
        PulseJob.run(app)
        assertEquals(0, nm.activeNotifications.size)
        assertEquals(7L, store.getLong("last_notif"))
    }

    /**
     * The reply's last is 7 but the stored marker is 50: the request sends n=50 and the marker
     * stays at 50.
     */
    @Test fun aLowerLastNeverMovesTheMarkerBack() {
        store.setLong("last_notif", 50)
        PulseJob.run(app)
        assertTrue(TestPortal.asked.last { it.startsWith("/pulse") }.startsWith("/pulse?n=50&"))
        assertEquals(50L, store.getLong("last_notif"))
    }

    @Test fun mergeKeepsMissingKeysAndDropsAMalformedReply() {
        WidgetHub.mergeData(app, TestPortal.DATA)
        // This reply has latest and a null today; today from the first merge survives, so a null
        // does not remove a key. The malformed third reply changes nothing.
        WidgetHub.mergeData(app, """{"latest": {"id": 10}, "today": null}""")
        WidgetHub.mergeData(app, "{not json")
        val d = WidgetHub.data(app)
        assertEquals(10, d.getJSONObject("latest").getInt("id"))
        assertEquals(1405, d.getJSONObject("today").getInt("jy"))
        assertEquals(2, d.getJSONObject("market").getJSONArray("items").length())
    }
}
