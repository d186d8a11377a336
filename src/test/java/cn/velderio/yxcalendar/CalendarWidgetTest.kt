/*
 * Robolectric tests for the month and medium calendar widgets. Before each test, weekday labels
 * and config are stored, along with month grids for last, this and next month and one JSON record
 * per grid day. Today's record is then replaced with a lunar month and a work state. The tests
 * read the inflated views, follow clicks into started activities, and send arrow broadcasts
 * straight to the provider. They also check week numbering through the static isoWeekNumber.
 */
package cn.velderio.yxcalendar

import android.content.Intent
import android.widget.TextView
import java.util.Calendar
import java.util.TimeZone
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
class CalendarWidgetTest {
    /**
     * Builds the expected title as year, 年, month, 月, counted by months from the current one.
     */
    private fun monthTitle(shift: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, shift) }
        .let { "${it.get(Calendar.YEAR)}年${it.get(Calendar.MONTH) + 1}月" }

    @Before
    fun data() {
        putPrefs("weekInfo" to jsonArray(listOf("一", "二", "三", "四", "五", "六", "日")),
            "config" to """{"showOtherMonth":false,"showWeeks":true}""")
        // A grid is stored under its month key, taken from grid[10]. Index 10 lies in the second
        // row, which always falls inside the month itself.
        for (shift in -1..1) {
            val grid = monthGrid(shift)
            putPrefs(day(0, "yyyyMM").let { if (shift == 0) it else grid[10].take(6) } to jsonArray(grid))
            // Each grid day gets a minimal record: month and day taken from its yyyyMMdd key, plus
            // a lunar day.
            grid.forEach { key -> putPrefs(key to """{"month":${key.substring(4, 6).toInt()},"day":${key.substring(6).toInt()},"lunarDay":"初五"}""") }
        }
        // Overwrites today's record so the today cell can be recognized by its lunar month and
        // work state.
        putPrefs(day() to """{"month":${day(0, "M")},"day":${day(0, "d")},"lunarMonth":"冬","lunarDay":"初一","workState":"休"}""")
    }

    @Test
    fun monthShowsTitleWeekdaysRowsAndToday() {
        // A stored theme without text colours keeps the default ones.
        putPrefs("widgetTheme" to """{"theme":"light"}""")
        val v = view(place(CalendarWidget::class.java, R.layout.month_layout))
        assertEquals(monthTitle(0), v.text(R.id.tvMonth))
        assertEquals("日", v.text(R.id.tvWeek7))
        // 0xFF888888 is the default weekday text colour, kept because the stored theme names no
        // colours.
        assertEquals(0xFF888888.toInt(), v.findViewById<TextView>(R.id.tvWeek1)!!.currentTextColor)
        val rows = v.children(R.id.calendar)
        // One row per seven grid days.
        assertEquals(monthGrid().size / 7, rows.size)
        assertTrue(rows[0].shown(R.id.tv_week_num))
        val cells = rows.flatMap { it.children(R.id.row_days) }
        val today = cells[monthGrid().indexOf(day())]
        assertTrue(today.shown(R.id.iv_calendar_today))
        // Today's lunarDay is 初一, and its extra text shows the lunar month "冬月" instead.
        assertEquals("冬月", today.text(R.id.tv_extra))
        assertEquals("休", today.text(R.id.tv_weekend))
        // Other-month days are hidden with showOtherMonth false.
        val other = monthGrid().indexOfFirst { it.substring(4, 6) != day(0, "MM") }
        // Skipped when the grid holds no days from another month.
        if (other >= 0) assertFalse(cells[other].shown(R.id.reDay))
    }

    @Test
    fun arrowsMoveTheMonthAcrossTheYearAndRefreshSnapsBack() {
        val id = place(CalendarWidget::class.java, R.layout.month_layout)
        val next = view(id).findViewById<android.view.View>(R.id.btn_next_month)!!
        next.performClick()
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("cn.velderio.yxcalendar.action.ACTION_NEXT_MONTH", sent.action)
        // Twelve deliveries set the offset to 12 and move the title across a year boundary. The
        // reset label shows while the offset is not zero.
        repeat(12) { provider(id).onReceive(app, Intent(sent)) }
        assertEquals(12, prefs().getInt("calendarMonthOffset", 0))
        assertEquals(monthTitle(12), view(id).text(R.id.tvMonth))
        assertTrue(view(id).shown(R.id.tvReset))
        // A time-zone change resets the offset to 0.
        provider(id).onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertEquals(monthTitle(0), view(id).text(R.id.tvMonth))
    }

    @Test
    fun mediumShowsMonthNumberAndThreeWeeksAroundToday() = springForward(-30) {
        // The term starts on the Monday five weeks before this one; the clocks sprang forward since.
        val mondayOffset = -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7) - 35
        putPrefs("config" to """{"showWeeks":true,"customWeekStartDate":"${day(mondayOffset, "yyyy-MM-dd")}","customWeekEndDate":"${day(60, "yyyy-MM-dd")}"}""")
        val v = view(place(CalendarWidgetMedium::class.java, R.layout.calendar_medium_layout))
        assertEquals(day(0, "M"), v.text(R.id.tv_bg_month))
        val rows = v.children(R.id.calendar)
        assertEquals(3, rows.size)
        val todayRow = rows.single { row -> row.children(R.id.row_days).any { it.shown(R.id.iv_calendar_today) } }
        // Five full weeks after the term's first Monday, this week is week 6.
        assertEquals("6", todayRow.text(R.id.tv_week_num))
    }

    @Test
    fun dayOpensTheAppAtItsDateAndTipOpensTheCalendar() {
        val v = view(place(CalendarWidget::class.java, R.layout.month_layout))
        val cell = v.children(R.id.calendar).flatMap { it.children(R.id.row_days) }[monthGrid().indexOf(day())]
        cell.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("yxcalendar://message?type=calendar&year=${day(0, "yyyy")}&month=${day(0, "M")}&day=${day(0, "d")}&homeWidget",
            opened.dataString)
        // The launch URI is also passed as the homeWidgetLaunchUri extra.
        assertEquals(opened.dataString, opened.getStringExtra("homeWidgetLaunchUri"))
        // Before the app stores its config, only the tip shows.
        putPrefs("weekInfo" to "")
        // Blank weekInfo and no config count as no data.
        prefs().edit().remove("config").commit()
        val tip = view(place(CalendarWidget::class.java, R.layout.month_layout))
        assertTrue(tip.shown(R.id.tvTip))
        assertFalse(tip.shown(R.id.llData))
        assertEquals("yxcalendar://message?type=calendar&homeWidget", tip.click(R.id.tvTip)?.dataString)
        val medium = view(place(CalendarWidgetMedium::class.java, R.layout.calendar_medium_layout))
        assertTrue(medium.shown(R.id.tvTip))
        // The medium size opens the calendar from its whole root.
        assertEquals("yxcalendar://message?type=calendar&homeWidget", medium.click(R.id.root)?.dataString)
    }

    @Test
    fun resizingRedrawsAndASmallRowDropsTheLunarText() {
        val id = place(CalendarWidget::class.java, R.layout.month_layout)
        // At 170 × 150 the title drops to just the month plus 月, and the cells lose their lunar
        // text.
        resize(id, 170, 150)
        val v = view(id)
        assertEquals(day(0, "M") + "月", v.text(R.id.tvMonth))
        assertFalse(v.children(R.id.calendar)[0].children(R.id.row_days)[0].shown(R.id.tv_extra))
        resize(id, 300, 260)
        assertTrue(view(id).children(R.id.calendar)[0].children(R.id.row_days)[0].shown(R.id.tv_extra))
    }

    @Test
    fun weekNumbersFollowTheCustomTermOrIso() {
        // 2024-03-01 is a Friday: week 1 starts on Monday 02-26, so 03-11 is week 3, though New
        // York's clocks sprang forward on 03-10.
        assertEquals("3", inZone(TimeZone.getTimeZone("America/New_York")) {
            CalendarWidget.isoWeekNumber(2024, 3, 11, "2024-03-01", "2024-06-30", 1)
        })
        // Start 0 gives 2 for Sunday 03-03, which a Monday start would put in week 1. Weeks
        // starting on Sunday 02-25 fit this result.
        assertEquals("2", CalendarWidget.isoWeekNumber(2024, 3, 3, "2024-03-01", "2024-06-30", 0))
        // 07-01 is after the term's end, so there is no number.
        assertNull(CalendarWidget.isoWeekNumber(2024, 7, 1, "2024-03-01", "2024-06-30", 1))
        // With term strings that don't parse, the ISO week is used. 2021-01-01 is a Friday, in ISO
        // week 53 of 2020.
        assertEquals("53", CalendarWidget.isoWeekNumber(2021, 1, 1, "null", ""))
    }
}
