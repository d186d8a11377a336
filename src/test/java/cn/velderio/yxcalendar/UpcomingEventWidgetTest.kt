package cn.velderio.yxcalendar

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpcomingEventWidgetTest {
    private fun ymd(offset: Int) = """"startYear":${day(offset, "yyyy")},"startMonth":${day(offset, "M")},"startDay":${day(offset, "d")}"""

    @Before
    fun store() = putPrefs(
        "${day(0)}-eventInfo" to """[{"title":"组会","startHour":9,"startMin":5,"eventId":1},
            {"title":"已结束","endMs":${System.currentTimeMillis() - 1000}},
            "{\"title\":\"交报告\",\"eventType\":3,\"wholeDay\":true,\"eventId\":2,\"isComplete\":true}",
            {"title":"出差","wholeDay":true,"eventId":3,${ymd(0)}}]""",
        "${day(1)}-eventInfo" to """[{"title":"出差","wholeDay":true,"eventId":3,${ymd(0)}},{"title":"评审","startHour":14,"startMin":0,"eventId":4}]""",
        "${day(5)}-eventInfo" to """[{"title":"体检","startHour":8,"startMin":0,"eventId":5}]""",
    )

    /** The list factory as the launcher gets it: through the service the widget binds. */
    private fun rows(family: String, config: String? = null): List<Pair<String, String>> {
        config?.let { putPrefs("config" to it) }
        val intent = Intent(app, UpcomingEventWidgetService::class.java).putExtra("widget_family", family)
        val factory = Robolectric.buildService(UpcomingEventWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        factory.onCreate(); factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it).apply(app, null).let { v -> v.text(R.id.item_title) to v.text(R.id.item_time) } }
    }

    @Test
    fun eachSizeListsTheComingDaysInOrder() {
        assertEquals(listOf("组会" to "今天 09:05", "交报告" to "今天", "出差" to "今天", "评审" to "明天 14:00", "体检" to "${day(5, "MM-dd")} 08:00"), rows("large"))
        assertEquals(listOf("今天", "今天", "今天", "明天", day(5, "MM-dd")), rows("small").map { it.second })
        val v = view(place(UpcomingEventWidgetMedium::class.java, R.layout.upcoming_event_widget_medium_layout))
        assertEquals("yxcalendar://message?type=upcoming&homeWidget", v.click(R.id.root)?.dataString)
    }

    @Test
    fun aRowOpensItsEntryAndAnEmptyListShowsTheEmptyView() {
        val intent = Intent().putExtra("widget_family", "large")
        val factory = Robolectric.buildService(UpcomingEventWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        factory.onCreate(); factory.onDataSetChanged()
        assertEquals("yxcalendar://message?type=todo&id=2&year=${day(0, "yyyy")}&month=${day(0, "M")}&day=${day(0, "d")}&homeWidget",
            factory.getViewAt(1).fillIn()?.dataString)
        assertTrue(rows("small", """{"upcomingDays":0}""").isEmpty())
        val v = view(place(UpcomingEventWidgetSmall::class.java, R.layout.upcoming_event_widget_small_layout))
        val list = v.findViewById<android.widget.ListView>(R.id.list)!!
        assertEquals(R.id.empty_view, list.emptyView?.id)
    }

    @Test
    fun endedAndLaterStartingEntriesAreLeftOut() {
        val now = System.currentTimeMillis()
        val y = day(0, "yyyy").toInt(); val m = day(0, "M").toInt(); val d = day(0, "d").toInt()
        assertFalse(JSONObject().put("endMs", now - 1).visibleInUpcomingBucket(now, 0, y, m, d))
        assertTrue(JSONObject().put("endMs", now - 1).put("wholeDay", true).visibleInUpcomingBucket(now, 0, y, m, d))
        val ended = Calendar.getInstance().apply { add(Calendar.MINUTE, -2) }
        val byFields = JSONObject().put("endYear", y).put("endMonth", m).put("endDay", d)
            .put("endHour", ended.get(Calendar.HOUR_OF_DAY)).put("endMin", ended.get(Calendar.MINUTE))
        assertEquals(ended.get(Calendar.DAY_OF_MONTH) == d, !byFields.visibleInUpcomingBucket(now, 0, y, m, d))
        assertNull(JSONObject().put("endYear", y).upcomingEndMillis())
        assertFalse(JSONObject().put("startDay", d).visibleInUpcomingBucket(now, 1, y, m, d + 1))
    }

    @Test
    fun aRefreshReloadsTheList() {
        val id = place(UpcomingEventWidgetLarge::class.java, R.layout.upcoming_event_widget_large_layout)
        provider(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val bound = remoteAdapterIntent(id)!!
        assertEquals(UpcomingEventWidgetService::class.java.name, bound.component?.className)
        assertEquals("large", bound.getStringExtra("widget_family"))
        putPrefs("${day(0)}-eventInfo" to """[{"title":"新会议","startHour":20,"startMin":0}]""")
        assertEquals("新会议", rows("large").first().first)
    }
}
