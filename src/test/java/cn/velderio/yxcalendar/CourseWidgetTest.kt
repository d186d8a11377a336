/*
 * Robolectric tests for the course widget. A term of five weeks is stored, in which this week is
 * week 3, along with two lessons a day from three days back to three days ahead, and a lunar
 * record for today. The tests place the base, small or large provider at a given size and read
 * which of the row list, day agenda or week grid is shown. They page through COURSE_* broadcasts
 * whose offsets live in preferences, check the empty states and their links, and check the alarm
 * set for the next lesson boundary.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.content.Intent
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
class CourseWidgetTest {
    /**
     * Epoch milliseconds for the given day offset at the given hour, with minutes and below set to
     * zero.
     */
    private fun ms(offset: Int, hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, offset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Each lesson runs 45 minutes from the top of its hour. end_ms is start_ms plus 2700000.
     */
    private fun lesson(title: String, offset: Int, hour: Int) = JSONObject().put("title", title).put("date", day(offset, "yyyy-MM-dd"))
        .put("start", "%02d:00".format(hour)).put("end", "%02d:45".format(hour)).put("start_ms", ms(offset, hour))
        .put("end_ms", ms(offset, hour) + 45 * 60_000).put("start_period", hour - 7).put("color", 0xFF4C8EE8)

    /** A term of five weeks: week 1 starts two weeks before this week's Monday. */
    private fun data(): JSONObject {
        // The number of days back to this week's Monday, as in the calendar tests.
        val monday = -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7)
        val lessons = JSONArray()
        // Titles carry the day offset: "高数$offset" at 23:00 and "英语$offset" at 00:00.
        for (offset in -3..3) lessons.put(lesson("高数$offset", offset, 23)).put(lesson("英语$offset", offset, 0))
        // Week 1 begins on the Monday 14 days before this week's Monday, so this week is week 3.
        // The term ends at monday + 20, the Sunday of week 5.
        return JSONObject().put("has_timetable", true).put("course_count", 2).put("active_course_count", 2)
            .put("timetable_name", "秋季学期").put("term_start", day(monday - 14, "yyyy-MM-dd")).put("term_end", day(monday + 20, "yyyy-MM-dd"))
            .put("total_weeks", 5).put("week_start", 1).put("first_week_start", day(monday - 14, "yyyy-MM-dd")).put("lessons", lessons)
    }

    @Before
    fun store() = putPrefs("courseWidgetData" to data(), day(0) to """{"lunarMonth":"冬","lunarDay":"初八","starday":"腊八"}""")

    private fun sized(cls: Class<out CourseWidget>, w: Int, h: Int) = place(cls, R.layout.course_widget_layout).also { resize(it, w, h) }

    @Test
    fun smallListsTheNextLessonDay() {
        val v = view(sized(CourseWidgetSmall::class.java, 150, 150))
        assertTrue(v.shown(R.id.course_row_1))
        // The first row holds today's 23:00 lesson.
        assertEquals("高数0", v.text(R.id.course_title_1))
        assertFalse(v.shown(R.id.course_widget_week))
        assertFalse(v.shown(R.id.course_medium_agenda))
    }

    @Test
    fun mediumAgendaPagesDaysWithinTheTerm() {
        // 250 × 150 selects the medium day agenda.
        val id = sized(CourseWidget::class.java, 250, 150)
        var v = view(id)
        assertTrue(v.shown(R.id.course_medium_agenda))
        assertEquals("今天", v.text(R.id.course_widget_week))
        assertEquals("腊八", v.text(R.id.course_agenda_holiday))
        // The lunar line is "农历", then lunarMonth plus 月, then lunarDay.
        assertEquals("农历冬月初八", v.text(R.id.course_agenda_lunar))
        v.findViewById<android.view.View>(R.id.course_widget_next_week)!!.performClick()
        assertEquals("cn.velderio.yxcalendar.action.COURSE_NEXT_DAY", deliverLastBroadcast(id).action)
        v = view(id)
        assertEquals(1, prefs().getInt("courseDayOffset", 0))
        assertEquals(day(1, "d"), v.text(R.id.course_agenda_day))
        // Tomorrow has no stored record, so no holiday is shown.
        assertFalse(v.shown(R.id.course_agenda_holiday))
        // Rows follow start time: tomorrow's 00:00 "英语1" comes first and "高数1" second.
        assertEquals("高数1", v.text(R.id.course_agenda_title_2))
        // Paging past the term's end stops at its last day.
        repeat(60) { provider(id).onReceive(app, Intent("cn.velderio.yxcalendar.action.COURSE_NEXT_DAY")) }
        val monday = -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7)
        // Paging stops at the term's last day. On a Wednesday, monday is -2, giving 18.
        assertEquals(monday + 20, prefs().getInt("courseDayOffset", 0))
        // On the last day the next arrow has no click action.
        assertNull(shadowOf(view(id).findViewById<android.view.View>(R.id.course_widget_next_week)).onClickListener)
    }

    @Test
    fun largeGridShowsTheWeekAndPagesWithinTotalWeeks() {
        val id = sized(CourseWidgetLarge::class.java, 320, 300)
        var v = view(id)
        // The week label follows the term start: this week is week 3.
        assertEquals("第3周", v.text(R.id.course_widget_week))
        val columns = v.children(R.id.course_large_day_columns)
        assertEquals(7, columns.size)
        // The column index is the number of days since Monday, so columns run from Monday to
        // Sunday.
        val todayColumn = columns[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]
        assertEquals("周" + "一二三四五六日"[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day(0, "d"),
            todayColumn.text(R.id.course_large_day_header))
        // Five presses stop at an offset of 2, reaching total_weeks, 5.
        repeat(5) { provider(id).onReceive(app, Intent("cn.velderio.yxcalendar.action.COURSE_NEXT_WEEK")) }
        v = view(id)
        assertEquals(2, prefs().getInt("courseWeekOffset", 0))
        assertEquals("第5周", v.text(R.id.course_widget_week))
        // Week 5 starts at least 8 days ahead, beyond every stored lesson, so it is empty.
        assertTrue(v.shown(R.id.course_widget_empty))
        assertEquals("第5周没有课程", v.text(R.id.course_widget_empty_title))
        v.findViewById<android.view.View>(R.id.course_widget_week)!!.performClick()
        assertEquals("cn.velderio.yxcalendar.action.COURSE_RESET_WEEK", deliverLastBroadcast(id).action)
        // Clicking the week label resets to the current week.
        assertEquals("第3周", view(id).text(R.id.course_widget_week))
    }

    @Test
    fun emptyStatesOpenTheCreateOrTheOpenLink() {
        // An empty data string gives the create-timetable state.
        putPrefs("courseWidgetData" to "")
        val v = view(sized(CourseWidget::class.java, 250, 200))
        assertEquals("还没有课程表", v.text(R.id.course_widget_empty_title))
        assertTrue(v.shown(R.id.course_widget_empty_action))
        assertEquals("yxcalendar://message?type=course&action=create&homeWidget", v.click(R.id.course_widget_empty)?.dataString)
        // A term start 30 days ahead with no lessons gives the not-started title.
        putPrefs("courseWidgetData" to data().put("term_start", day(30, "yyyy-MM-dd")).put("lessons", JSONArray()))
        val notStarted = view(sized(CourseWidgetSmall::class.java, 150, 150))
        assertEquals("学期尚未开始", notStarted.text(R.id.course_widget_empty_title))
        // Courses exist but none are active, so the root opens the plain course link.
        putPrefs("courseWidgetData" to data().put("course_count", 2).put("active_course_count", 0))
        val large = view(sized(CourseWidgetLarge::class.java, 320, 300))
        assertEquals("课程暂未启用", large.text(R.id.course_widget_empty_title))
        assertEquals("yxcalendar://message?type=course&homeWidget", large.click(R.id.course_widget_root)?.dataString)
    }

    @Test
    fun refreshRedrawsEverySizeAndArmsTheNextLessonBoundary() {
        val small = sized(CourseWidgetSmall::class.java, 150, 150)
        val large = sized(CourseWidgetLarge::class.java, 320, 300)
        // The new data is stored after both widgets are placed, so only the refresh can show it.
        putPrefs("courseWidgetData" to data().put("timetable_name", "春季学期"))
        CourseWidget().onReceive(app, Intent("cn.velderio.yxcalendar.action.COURSE_REFRESH"))
        assertEquals("春季学期", view(large).text(R.id.course_widget_title))
        assertEquals("高数0", view(small).text(R.id.course_title_1))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val now = System.currentTimeMillis()
        // The alarm goes to the earliest future boundary among today's 23:00 start, one minute
        // after its 23:45 end, and tomorrow's 00:00 start. At 23:50, for example, that is
        // tomorrow's 00:00.
        val expected = listOf(ms(0, 23), ms(1, 0), ms(0, 23) + 46 * 60_000).filter { it > now }.min()
        assertTrue(alarms.any { it.triggerAtTime == expected })
        putPrefs("courseWidgetData" to data().put("lessons", JSONArray()))
        CourseWidget().onReceive(app, Intent("cn.velderio.yxcalendar.action.COURSE_REFRESH"))
        // With no lessons, that boundary alarm is no longer scheduled.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.none { it.triggerAtTime == expected })
    }

    @Test
    fun sizeClassesFollowTheReportedSize() {
        // Width 170 gives the row list even at height 300.
        val id = sized(CourseWidget::class.java, 170, 300)
        assertTrue(view(id).shown(R.id.course_row_1))
        resize(id, 300, 244)
        assertTrue(view(id).shown(R.id.course_medium_agenda))
        resize(id, 300, 245)
        // At width 300, height 245 is the first to switch from the agenda to the grid.
        assertTrue(view(id).shown(R.id.course_large_grid))
    }
}
