/*
 * Robolectric tests for the schedule widgets: overview, month agenda, month schedule, three-day
 * and week. All five draw from one scheduleWidgetData document built by data(). It holds day
 * entries keyed by date, events keyed by event key, a month with its grid days and span rows,
 * timelines keyed by day count and start day, and important days. Tests place and bind a widget,
 * read its rendered view, click parts for their intents, and deliver navigation broadcasts. They
 * then read the per-widget state kept under schedule.<id>. keys in preferences.
 */
package cn.velderio.yxcalendar

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleWidgetTest {
    /**
     * An eight-character yyyyMMdd key, which take(6), substring(4, 6) and takeLast(2) below rely
     * on.
     */
    private val today = day()
    /**
     * The current month's grid of day keys, whole weeks starting on Monday, so index / 7 is the
     * week row and index % 7 the column.
     */
    private val grid = monthGrid()

    /** One month of days, two events (one crossing three days) and both timelines, as the app writes them. */
    private fun data(): JSONObject {
        val days = JSONObject()
        // Days from this month's grid and the next month's grid are stored. Keys missing from this
        // grid get index -1, which is coerced to 0 and gives weekday 1.
        for (key in grid + monthGrid(1)) days.put(key, JSONObject().put("day", key.takeLast(2).toInt())
            .put("weekday", (grid.indexOf(key).coerceAtLeast(0) % 7) + 1).put("lunar", "初一").put("events", JSONArray()))
        days.getJSONObject(today).put("events", JSONArray(listOf("e1", "m1"))).put("lunarFull", "冬月初一")
        days.getJSONObject(today).put("todos", JSONArray().put(JSONObject().put("title", "交报告").put("kind", "todo").put("date", today)))
        // e1 runs from 570 to 630 minutes, i.e. 09:30 to 10:30. m1 is all-day from today to two
        // days later and carries its own link.
        val events = JSONObject()
            .put("e1", JSONObject().put("key", "e1").put("title", "组会").put("kind", "event").put("start", today).put("last", today)
                .put("startMinute", 570).put("endMinute", 630).put("time", "09:30-10:30"))
            .put("m1", JSONObject().put("key", "m1").put("title", "出差").put("kind", "event").put("start", today).put("last", day(2))
                .put("allDay", true).put("url", "yxcalendar://message?type=event&id=9&homeWidget"))
        val week = grid.indexOf(today) / 7
        val rows = JSONArray().apply { repeat(grid.size / 7) { put(JSONArray()) } }
        // The span is cut at the week's end: in column 5, min(3, 2) gives 2.
        rows.put(week, JSONArray().put(JSONObject().put("event", "m1").put("column", grid.indexOf(today) % 7)
            .put("span", minOf(3, 7 - grid.indexOf(today) % 7)).put("lane", 0)))
        // The first day of today's week row, used to key the seven-day timeline.
        val monday = grid[week * 7]
        // The month is keyed by its yyyyMM prefix. The three-day timeline is keyed 3:today, and
        // the week timeline is keyed 7:monday with e1 at today's column.
        return JSONObject().put("version", 1).put("days", days).put("events", events)
            .put("months", JSONObject().put(today.take(6), JSONObject().put("days", JSONArray(grid)).put("rows", rows)))
            .put("timelines", JSONObject()
                .put("3:$today", JSONObject().put("days", JSONArray(listOf(today, day(1), day(2))))
                    .put("timed", JSONArray().put(JSONObject().put("event", "e1").put("day", 0).put("start", 570).put("end", 630))))
                .put("7:$monday", JSONObject().put("days", JSONArray(grid.subList(week * 7, week * 7 + 7)))
                    .put("timed", JSONArray().put(JSONObject().put("event", "e1").put("day", grid.indexOf(today) % 7).put("start", 570)))))
            .put("importantDays", JSONArray().put(JSONObject().put("identity", "b").put("kind", "birthday").put("title", "妈妈生日").put("date", day(3))))
    }

    @Before
    fun store() {
        // Weather dated today at 18 degrees; showWeeks turns on week numbers.
        putPrefs("scheduleWidgetData" to data(), "weatherData" to JSONObject().put("date", today).put("tem", "18").put("weaImg", "yun"),
            "config" to """{"showWeeks":true}""")
    }

    private fun placed(cls: Class<out ScheduleWidgetProvider>) = place(cls, R.layout.schedule_widget_layout).also { bind(it, cls) }

    /**
     * Collects views with this id without descending into a match.
     */
    private fun View.all(id: Int): List<View> = if (this.id == id) listOf(this) else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: emptyList()

    @Test
    fun overviewShowsClockWeatherCalendarAndCards() {
        val v = view(placed(OverviewWidget::class.java))
        assertTrue(v.shown(R.id.schedule_clock))
        assertEquals("聚合总览", v.text(R.id.schedule_title))
        assertEquals("18°", v.text(R.id.schedule_native_weather_temp))
        assertEquals(3, v.children(R.id.schedule_native_month_rows).size)
        val texts = v.texts()
        // 暂无 stands for the sections that have no data.
        listOf("近期日程", "重要待办", "节日节气", "生日", "纪念日", "倒数日", "组会", "交报告", "妈妈生日", "3天", "暂无").forEach { assertTrue(it, it in texts) }
        assertEquals("yxcalendar://message?type=weather&homeWidget", v.click(R.id.schedule_native_overview_weather)?.dataString)
    }

    @Test
    fun monthAgendaSelectsATappedDay() {
        val id = placed(MonthAgendaWidget::class.java)
        // Today counts e1 and m1.
        assertEquals("共2项", view(id).text(R.id.schedule_native_agenda_count))
        val other = grid.first { it != today && it.startsWith(today.take(6)) }
        // Taps another day of the current month, found by its index in the grid.
        view(id).all(R.id.schedule_native_day_root)[grid.indexOf(other)].performClick()
        // The tap broadcast is delivered to the widget, which stores the selection and redraws for
        // that day.
        val nav = deliverLastBroadcast(id)
        assertTrue(nav.getBooleanExtra("select", false))
        assertEquals(other, prefs().getString("schedule.$id.selection", null))
        assertEquals("共0项", view(id).text(R.id.schedule_native_agenda_count))
    }

    @Test
    fun monthScheduleDrawsSpanBarsWithContinuationMarks() {
        val v = view(placed(MonthScheduleWidget::class.java))
        val spans = v.all(R.id.schedule_native_span_event_title).map { (it as TextView).text.toString() }
        // The title may carry a trailing continuation mark when the span runs past the week.
        assertTrue(spans.toString(), "出差" in spans || "出差 ›" in spans)
        // Each span sits at its lane: 14 dp per lane from the top of the week's events.
        val lane1 = data().apply {
            val week = grid.indexOf(today) / 7
            getJSONObject("months").getJSONObject(today.take(6)).getJSONArray("rows").getJSONArray(week)
                .put(JSONObject().put("event", "e1").put("column", 0).put("span", 2).put("lane", 1))
        }
        putPrefs("scheduleWidgetData" to lane1)
        val positions = view(placed(MonthScheduleWidget::class.java)).all(R.id.schedule_native_span_position)
        val density = app.resources.displayMetrics.density
        // Lane 0 sits at margin 0 and lane 1 at 14 dp converted to pixels.
        assertEquals(listOf(0, (14 * density).toInt()),
            positions.map { (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin }.sorted())
        // Hiding other-month days clips a span that starts in the previous month and marks it.
        putPrefs("config" to """{"showOtherMonth":false}""", "scheduleWidgetData" to data().apply {
            getJSONObject("months").getJSONObject(today.take(6)).getJSONArray("rows")
                .put(0, JSONArray().put(JSONObject().put("event", "e1").put("column", 0).put("span", 7).put("lane", 0)))
        })
        // Index of the month's first day in the grid; it is 0 when the month starts on a Monday.
        val lead = grid.indexOfFirst { it.startsWith(today.take(6)) }
        val clipped = view(placed(MonthScheduleWidget::class.java)).all(R.id.schedule_native_span_event_title)
            .map { (it as TextView).text.toString() }
        // A span at column 0 of the first row starts in the previous month only when lead is above
        // 0, and then it gets a leading mark.
        assertEquals(lead > 0, "‹ 组会" in clipped)
    }

    @Test
    fun threeDayTimelineOpensAroundTheCurrentHour() {
        val v = view(placed(ThreeDayScheduleWidget::class.java))
        assertEquals(3, v.children(R.id.schedule_native_timeline_headers).size)
        val rows = v.children(R.id.schedule_native_timeline_rows)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The timeline opens three hours before now, clamped to 00:00 through 17:00. Hour 1 gives
        // 00:00, and hour 22 gives 19:00, which is clamped to 17:00.
        val start = ((hour - 3) * 60).coerceIn(0, 17 * 60)
        assertEquals("%02d:00".format(start / 60), rows[0].text(R.id.schedule_native_timeline_hour_label))
        // Exactly one row shows the current-time marker.
        assertEquals(1, rows.count { it.shown(R.id.schedule_native_timeline_current_position) })
        // m1 starts today, so it has no leading mark, but it continues beyond the day.
        assertTrue("‹ 出差 ›" !in v.texts() && "出差 ›" in v.texts())
    }

    @Test
    fun weekShowsSevenColumnsFromMonday() {
        val v = view(placed(WeekScheduleWidget::class.java))
        assertEquals(7, v.children(R.id.schedule_native_columns_days).size)
        assertEquals("周一", v.children(R.id.schedule_native_columns_days)[0].text(R.id.schedule_native_column_weekday))
        assertTrue("组会" in v.texts())
        // The title row shows in this mode too: five three-line events on one day leave room for four.
        val keys = (1..5).map { "L$it" }
        putPrefs("scheduleWidgetData" to data().apply {
            // Five events with the same long title, all at minute 600 on today's column.
            keys.forEach { getJSONObject("events").put(it, JSONObject().put("key", it).put("title", "季度预算评审与资源协调会").put("start", today)) }
            getJSONObject("days").getJSONObject(today).put("events", JSONArray(keys))
            val timed = getJSONObject("timelines").getJSONObject("7:${grid[grid.indexOf(today) / 7 * 7]}").getJSONArray("timed")
            keys.forEach { timed.put(JSONObject().put("event", it).put("day", grid.indexOf(today) % 7).put("start", 600)) }
        })
        // Only four of the five fit in the column.
        assertEquals(4, view(placed(WeekScheduleWidget::class.java)).all(R.id.schedule_native_column_event_root).size)
    }

    @Test
    fun pagingSavesTodaysStateAndRejectsOthers() {
        putPrefs("scheduleWidgetData" to data().apply {
            // Adds next month so that paging forward has data; no earlier month exists, so prev
            // starts disabled.
            getJSONObject("months").put(monthGrid(1)[10].take(6), JSONObject().put("days", JSONArray(monthGrid(1))))
        })
        val id = placed(MonthScheduleWidget::class.java)
        assertFalse(view(id).findViewById<View>(R.id.schedule_prev)!!.isEnabled)
        view(id).findViewById<View>(R.id.schedule_next)!!.performClick()
        val nav = deliverLastBroadcast(id)
        val target = nav.getStringExtra("date")!!
        // The anchor saved is the target date, and the day it was saved is recorded as today.
        assertEquals(target, prefs().getString("schedule.$id.anchor", null))
        assertEquals(today, prefs().getString("schedule.$id.navigationDay", null))
        assertEquals("${target.take(4)}年${target.substring(4, 6).toInt()}月", view(id).text(R.id.schedule_title))
        // Another provider's id and a day missing from days are refused.
        val other = placed(MonthAgendaWidget::class.java)
        // The navigation intent, pointed at another provider's widget id, leaves that widget's
        // anchor unset.
        MonthScheduleWidget().onReceive(app, Intent(nav).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, other))
        assertNull(prefs().getString("schedule.$other.anchor", null))
        // A date absent from days is refused, and the anchor keeps the earlier target.
        provider(id).onReceive(app, Intent(nav).putExtra("date", "20000101"))
        assertEquals(target, prefs().getString("schedule.$id.anchor", null))
        // State saved on another day is ignored, and deleting the widget drops it.
        putPrefs("schedule.$id.navigationDay" to day(-1))
        provider(id).onUpdate(app, manager(), intArrayOf(id))
        assertEquals("${today.take(4)}年${today.substring(4, 6).toInt()}月", view(id).text(R.id.schedule_title))
        // Deleting the widget removes its saved anchor.
        provider(id).onDeleted(app, intArrayOf(id))
        assertFalse(prefs().contains("schedule.$id.anchor"))
    }

    @Test
    fun linksOpenEventsAndOtherVersionsShowTheUpdatePrompt() {
        val v = view(placed(MonthScheduleWidget::class.java))
        val bar = v.all(R.id.schedule_native_span_event_root).first { "出差" in it.texts().joinToString() }
        bar.performClick()
        // Clicking the span bar starts an activity with m1's own link.
        assertEquals("yxcalendar://message?type=event&id=9&homeWidget", shadowOf(app).nextStartedActivity.dataString)
        val dayLink = "yxcalendar://message?type=calendar&year=${day(0, "yyyy")}&month=${day(0, "M")}&day=${day(0, "d")}&homeWidget"
        assertEquals(dayLink, v.click(R.id.schedule_title)?.dataString)
        // A different data version makes the widget show the update prompt instead of the
        // schedule.
        putPrefs("scheduleWidgetData" to data().put("version", 2))
        val old = view(placed(WeekScheduleWidget::class.java))
        assertEquals("打开优效日历更新日程", old.text(R.id.schedule_native_message_text))
        // The prompt links to the same day page as the title.
        assertEquals(dayLink, old.click(R.id.schedule_native_message_root)?.dataString)
    }
}
