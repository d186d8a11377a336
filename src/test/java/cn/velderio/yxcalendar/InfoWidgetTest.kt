/*
 * Robolectric tests for the info widget and its list service. The @Before step writes the shared
 * preferences that feed every part of the widget: config, a lunar entry keyed by today, weather,
 * holidays, summary events and countdowns. Tests that need other data overwrite keys with putPrefs
 * before placing. Each test then places the widget at a given height and reads back the rendered
 * view, its click intents, the scheduled alarms or the factory rows.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.content.Intent
import android.widget.TextClock
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoWidgetTest {
    /**
     * Builds an entry whose year, month and day come from today shifted by offset days. Each part
     * is formatted by day with the given pattern and parsed to Int, so an offset of -3 names the
     * day three days ago.
     */
    private fun dated(title: String, offset: Int) = JSONObject().put("title", title)
        .put("year", day(offset, "yyyy").toInt()).put("month", day(offset, "M").toInt()).put("day", day(offset, "d").toInt())

    /**
     * The data exercises the selection rules. 国庆 is past, so the next holiday is 冬至 in four days.
     * Only today's two events and tomorrow's one reach the summary line, and the event two days
     * out is left off. The past countdown is skipped, while 考试, stored as a JSON string rather
     * than an object, still shows as today's.
     */
    @Before
    fun store() = putPrefs(
        "config" to """{"widgetShowSeconds":true}""",
        day() to """{"lunarMonth":"冬","lunarDay":"廿八"}""",
        "weatherData" to JSONObject().put("date", day()).put("tem", "23.6").put("wea", "多云").put("weaImg", "yun").put("city", "深圳")
            .put("tem1", "26").put("tem2", "15"),
        "holidayInfo" to JSONArray().put(dated("国庆", -3)).put(dated("冬至", 4)),
        "infoSummaryEvents" to JSONArray().put(dated("组会", 0)).put(dated("体检", 0)).put(dated("评审", 1)).put(dated("出差", 2)),
        "countdownInfo" to JSONArray().put(dated("旧事", -1)).put(dated("考试", 0).toString()),
    )

    /**
     * Width 270 with height 160 gives the full layout; height 130 gives the compact one, as the
     * second test checks.
     */
    private fun placed(height: Int) = place(InfoWidget::class.java, R.layout.info_widget_layout).also { resize(it, 270, height) }

    @Test
    fun fullLayoutShowsTimeDateWeatherAndLists() = springForward(2) {
        // The clocks spring forward before 冬至, and it still counts four days.
        val v = view(placed(160))
        val clock = v.findViewById<TextClock>(R.id.tv_time)!!
        // Seconds show because the stored config sets widgetShowSeconds.
        assertEquals("HH:mm:ss", clock.format24Hour.toString())
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The weekday is DAY_OF_WEEK minus one, used as an index into the seven characters: Sunday
        // (1) gives 日 and Monday (2) gives 一. The stored lunar month 冬 shows as 冬月.
        assertEquals("${day(0, "MM月dd日")}  周${"日一二三四五六"[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]}  冬月廿八  ${InfoWidget.getShiChen(hour)}",
            v.text(R.id.tv_date_header))
        // The stored temperature 23.6 shows rounded to 24.
        assertEquals("24° 多云", v.text(R.id.tv_weather_cur))
        // The city comes first, then tem2 and tem1 as low/high, giving 15/26.
        assertEquals("深圳  15/26°", v.text(R.id.tv_weather_detail))
        assertEquals("冬至·4天", v.text(R.id.tv_next_holiday))
        assertEquals("[今天] 组会 体检 [明天] 评审", v.text(R.id.tv_today_events))
        assertEquals("考试·今天", v.text(R.id.tv_nearest_countdown))
        assertTrue(v.shown(R.id.ll_quick_actions))
    }

    @Test
    fun shortWidgetUsesTheCompactLayoutAndHidesWeatherOfAnotherDay() {
        // Weather dated yesterday must not show, and the empty config turns seconds off.
        putPrefs("weatherData" to JSONObject().put("date", day(-1)).put("tem", "20"), "config" to "{}")
        val v = view(placed(130))
        assertEquals(R.layout.info_widget_layout_compact, v.sourceLayoutResId)
        assertFalse(v.shown(R.id.ll_quick_actions))
        assertFalse(v.shown(R.id.ll_weather_icon_block))
        assertFalse(v.shown(R.id.tv_weather_detail))
        assertEquals("HH:mm", v.findViewById<TextClock>(R.id.tv_time)!!.format24Hour.toString())
    }

    @Test
    fun bodyWeatherAndQuickActionsOpenTheirLinks() {
        val v = view(placed(160))
        assertEquals("yxcalendar://message?type=calendar&homeWidget", v.click(R.id.ll_main)?.dataString)
        assertEquals("yxcalendar://message?type=weather&homeWidget", v.click(R.id.ll_weather_icon_block)?.dataString)
        mapOf(R.id.iv_btn_todo to "todo", R.id.iv_btn_birthday to "birthday", R.id.iv_btn_remember to "remember",
            R.id.iv_btn_countdown to "countdown", R.id.iv_btn_upcoming to "upcoming", R.id.iv_btn_calendar to "calendar")
            .forEach { (id, type) -> assertEquals("yxcalendar://message?type=$type&homeWidget", v.click(id)?.dataString) }
    }

    @Test
    fun refreshRedrawsAndArmsTheNextOddHourThenDisablingCancels() {
        val id = placed(160)
        // The holiday list changes after placing, so only the refresh broadcast below can make 元旦
        // appear.
        putPrefs("holidayInfo" to JSONArray().put(dated("元旦", 10)))
        provider(id).onReceive(app, Intent("cn.velderio.yxcalendar.action.INFO_WIDGET_REFRESH"))
        assertEquals("元旦·10天", view(id).text(R.id.tv_next_holiday))
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            // The expected alarm is the next odd hour at ten seconds past. At 14:20 one hour is
            // added, giving 15:00:10; at 15:20 two are added, giving 17:00:10.
            add(Calendar.HOUR_OF_DAY, if (now.get(Calendar.HOUR_OF_DAY) % 2 == 0) 1 else 2)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 10); set(Calendar.MILLISECOND, 0)
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == next.timeInMillis })
        // Disabling the widget must remove that exact alarm.
        provider(id).onDisabled(app)
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime == next.timeInMillis })
    }

    @Test
    fun serviceListsTheWeeksTitledEntries() {
        putPrefs("${day(0)}-eventInfo" to """[{"title":"组会","eventId":5},{"title":" "},"{\"title\":\"交作业\",\"eventType\":3,\"eventId\":6,\"isComplete\":true}"]""",
            "${day(6)}-eventInfo" to """[{"title":"体检","eventId":7}]""", "${day(7)}-eventInfo" to """[{"title":"太远"}]""")
        val service = Robolectric.buildService(InfoWidgetService::class.java).create().get()
        val factory = service.onGetViewFactory(Intent())
        factory.onCreate(); factory.onDataSetChanged()
        assertEquals(3, factory.count)
        val row = factory.getViewAt(2).apply(app, null)
        assertEquals("体检", row.text(R.id.item_title))
        assertEquals(day(6, "MM-dd"), row.text(R.id.item_time))
        val todo = factory.getViewAt(1).apply(app, null)
        assertEquals("今天", todo.text(R.id.item_time))
        assertEquals("yxcalendar://message?type=todo&id=6&year=${day(0, "yyyy")}&month=${day(0, "M")}&day=${day(0, "d")}&homeWidget",
            factory.getViewAt(1).fillIn()?.dataString)
    }

    @Test
    fun shiChenCoversTwoHourSlots() {
        // 23 and 0 share 子时, so the two-hour slots begin at odd hours; 12 falls in 午时 and 22 in
        // 亥时.
        assertEquals("子时", InfoWidget.getShiChen(23))
        assertEquals("子时", InfoWidget.getShiChen(0))
        assertEquals("丑时", InfoWidget.getShiChen(1))
        assertEquals("午时", InfoWidget.getShiChen(12))
        assertEquals("亥时", InfoWidget.getShiChen(22))
    }
}
