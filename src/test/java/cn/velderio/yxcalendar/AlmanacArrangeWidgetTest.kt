/*
 * Robolectric tests, with native graphics, for the almanac and shift-arrangement widgets. Each
 * test stores JSON in preferences, places a widget, then reads the inflated views. They follow
 * clicks into started activities, or deliver the broadcast a click sent back to the provider and
 * read the redrawn view. Paging state is kept per widget id in preferences, and the tests edit it
 * directly to check the fallbacks.
 */
package cn.velderio.yxcalendar

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlmanacArrangeWidgetTest {
    /**
     * The lunar text "冬月初$offset" carries the offset, so a rendered label shows which day is
     * drawn. Thirty yi entries overflow the chips, and hours defaults to the 12 needed for a valid
     * day.
     */
    private fun almanacDay(offset: Int, hours: Int = 12) = JSONObject().put("date", day(offset)).put("lunar", "冬月初$offset").put("ganzhi", "丙午年")
        .put("season", "大雪").put("era", 4723).put("yi", JSONArray((1..30).map { "宜事$it" })).put("ji", JSONArray(listOf("词讼")))
        .put("hours", JSONArray((0 until hours).map { JSONObject().put("ganzhi", "甲子").put("luck", "吉") })).put("nayin", "杨柳木")

    /**
     * Days are stored under their own date string, the same key the provider looks up.
     */
    private fun storeAlmanac(vararg days: JSONObject) = putPrefs("almanacWidgetData" to JSONObject().put("version", 1)
        .put("days", JSONObject().apply { days.forEach { put(it.getString("date"), it) } }))

    /**
     * Binding lets the placed widget's clicks and broadcasts reach a provider instance.
     */
    private fun placedAlmanac() = place(AlmanacWidgetExtraLarge::class.java, R.layout.almanac_widget_extra_large)
        .also { bind(it, AlmanacWidgetExtraLarge::class.java) }

    private fun View.hourCells() = findViewById<ViewGroup>(R.id.almanac_hour_cells)!!.let { g -> (0 until g.childCount).map(g::getChildAt) }

    @Test
    fun almanacShowsTheDayWithChipsHoursAndFacts() {
        storeAlmanac(almanacDay(0))
        val v = view(placedAlmanac())
        assertEquals("冬月初0", v.text(R.id.almanac_lunar))
        assertTrue(v.texts().any { it.startsWith("+") && it.endsWith("项") })
        assertEquals("黄帝纪元 4723 年", v.text(R.id.almanac_era))
        val cells = v.hourCells()
        assertEquals(12, cells.size)
        // Each two-hour slot starts at an odd hour. For example, 23:00 gives 24 / 2 % 12 = 0,
        // 01:00 gives 1 and 13:00 gives 7.
        val current = ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) / 2) % 12
        // Exactly one cell, the current slot, has a description ending in "当前时辰".
        assertEquals(listOf(current), cells.indices.filter { (cells[it].contentDescription ?: "").endsWith("当前时辰") })
        assertTrue("杨柳木" in v.texts())
        // A day with 11 hours is not valid: the empty text shows.
        storeAlmanac(almanacDay(0, hours = 11))
        val empty = view(placedAlmanac())
        assertTrue(empty.shown(R.id.almanac_empty))
        assertEquals(app.getString(R.string.almanac_widget_empty), empty.text(R.id.almanac_empty))
    }

    @Test
    fun almanacPagesToDaysWithDataAndLinksToDetails() {
        // Clears a cached refresh state so that the alarm checked at the end comes from this
        // test's render.
        resetRefreshCache()
        storeAlmanac(almanacDay(0), almanacDay(1))
        val id = placedAlmanac()
        // Today is the first stored day, so the previous arrow starts disabled.
        assertFalse(view(id).findViewById<View>(R.id.almanac_previous)!!.isEnabled)
        // Month and day appear without leading zeros, e.g. 3 and 7 rather than 03 and 07.
        assertEquals("yxcalendar://message?type=huangli&year=${day(0, "yyyy")}&month=${day(0, "M")}&day=${day(0, "d")}&action=auspicious&homeWidget",
            view(id).click(R.id.almanac_auspicious)?.dataString)
        view(id).findViewById<View>(R.id.almanac_next)!!.performClick()
        // The click only sends a broadcast; the provider redraws once it is delivered.
        val nav = deliverLastBroadcast(id)
        assertEquals("cn.velderio.yxcalendar.ALMANAC_NAV", nav.action)
        assertEquals("冬月初1", view(id).text(R.id.almanac_lunar))
        // The current-slot marker is shown only when today's day is displayed.
        assertTrue(view(id).hourCells().none { (it.contentDescription ?: "").endsWith("当前时辰") })
        assertEquals("yxcalendar://message?type=huangli&year=${day(1, "yyyy")}&month=${day(1, "M")}&day=${day(1, "d")}&action=details&homeWidget",
            view(id).click(R.id.almanac_details)?.dataString)
        // A selection kept from another day falls back to today.
        putPrefs("almanac.$id.navigationDay" to day(-1))
        provider(id).onUpdate(app, manager(), intArrayOf(id))
        assertEquals("冬月初0", view(id).text(R.id.almanac_lunar))
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms
        // The refresh alarm falls on an odd hour, the start of the next two-hour slot.
        assertTrue(alarms.any { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY) % 2 == 1 })
    }

    /**
     * The range runs from the first of this month to 40 days ahead. The days cover a plain shift,
     * an adjusted shift, and a rest day whose stored name is not what the cell shows.
     */
    private fun arrange(account: String = "42", schema: Int = 2) = JSONObject().put("schema_version", schema).put("account", account)
        .put("enabled", true).put("has_plan", true).put("plan_id", 7).put("plan_name", "四班三倒").put("start", day(-10)).put("end", day(40))
        .put("range_start", day(0, "yyyyMM") + "01").put("range_end", day(40)).put("week_start", 1)
        .put("days", JSONObject().put(day(0), JSONObject().put("state", "shift").put("name", "早班").put("color", 0xFFFF9800))
            .put(day(1), JSONObject().put("state", "shift").put("name", "夜班").put("adjusted", true))
            .put(day(2), JSONObject().put("state", "rest").put("name", "未设置")))

    @Test
    fun arrangeMediumShowsTheNextSevenDays() {
        // The account "42" matches the userId in userInfo, so the data is accepted.
        putPrefs("userInfo" to """{"userId":42}""", "arrangeWidgetData" to arrange())
        val v = view(place(ArrangeWidgetMedium::class.java, R.layout.arrange_widget_layout))
        val cells = v.children(R.id.arrange_content).flatMap { it.children(R.id.arrange_row) }
        assertEquals(7, cells.size)
        // The third cell shows "未排班", not its stored name "未设置".
        assertEquals(listOf("早班", "夜班", "未排班"), cells.take(3).map { it.text(R.id.arrange_cell_name) })
        assertTrue(cells[1].shown(R.id.arrange_cell_adjusted))
        assertEquals(day(0, "d"), cells[0].text(R.id.arrange_cell_day))
        // The medium size shows no paging arrows.
        assertFalse(v.shown(R.id.arrange_previous))
        // The account must match userInfo.userId (or be "local").
        putPrefs("arrangeWidgetData" to arrange(account = "99"))
        // The same layout drawn for account 99 falls back to the empty view.
        assertTrue(view(place(ArrangeWidgetMedium::class.java, R.layout.arrange_widget_layout)).shown(R.id.arrange_empty))
        putPrefs("userInfo" to "{}", "arrangeWidgetData" to arrange(account = "local"))
        // "local" is accepted even though userInfo has no userId.
        assertFalse(view(place(ArrangeWidgetMedium::class.java, R.layout.arrange_widget_layout)).shown(R.id.arrange_empty))
    }

    @Test
    fun arrangeLargePagesWithinTheRangeForItsOwnPlan() {
        putPrefs("userInfo" to """{"userId":42}""", "arrangeWidgetData" to arrange())
        val id = place(ArrangeWidgetLarge::class.java, R.layout.arrange_widget_layout).also { bind(it, ArrangeWidgetLarge::class.java) }
        var v = view(id)
        assertEquals(day(0, "yyyy年M月"), v.text(R.id.arrange_date))
        // The range starts in this month, so there is nothing before it to page to.
        assertFalse(v.findViewById<View>(R.id.arrange_previous)!!.isEnabled)
        // The first child of arrange_content is skipped, and today's cell is searched for among
        // the remaining rows.
        val cell = v.children(R.id.arrange_content).drop(1).flatMap { it.children(R.id.arrange_row) }
            .first { it.shown(R.id.arrange_cell_content) && it.text(R.id.arrange_cell_day) == day(0, "d") }
        cell.findViewById<View>(R.id.arrange_cell_content)!!.performClick()
        // This link ends with "homeWidget=", unlike the almanac links.
        assertEquals("yxcalendar://message?type=arrange&plan=7&account=42&year=${day(0, "yyyy")}&month=${day(0, "M")}&day=${day(0, "d")}&homeWidget=",
            shadowOf(app).nextStartedActivity.dataString)
        v.findViewById<View>(R.id.arrange_next)!!.performClick()
        val nav = deliverLastBroadcast(id)
        val next = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        assertEquals("${next.get(Calendar.YEAR)}年${next.get(Calendar.MONTH) + 1}月", view(id).text(R.id.arrange_date))
        // Another plan's arrow and a month outside the range are refused.
        provider(id).onReceive(app, Intent(nav).putExtra("plan", "42:8:x:y"))
        provider(id).onReceive(app, Intent(nav).putExtra("month", "20000101"))
        // Neither refused broadcast moved the page, so the title still shows the month reached by
        // the next arrow.
        assertEquals("${next.get(Calendar.YEAR)}年${next.get(Calendar.MONTH) + 1}月", view(id).text(R.id.arrange_date))
        // No plan: the empty state of schema 2.
        putPrefs("arrangeWidgetData" to arrange().put("has_plan", false))
        // With has_plan false, even an accepted account draws the empty state.
        provider(id).onUpdate(app, manager(), intArrayOf(id))
        v = view(id)
        assertTrue(v.shown(R.id.arrange_empty))
        assertEquals("排班未开启", v.text(R.id.arrange_empty_title))
        provider(id).onDeleted(app, intArrayOf(id))
        // onDeleted removes the per-widget month key, so a reused id starts again at the current
        // month.
        assertNull(prefs().getString("arrange.$id.month", null))
    }
}
