/*
 * Robolectric tests for the countdown, birthday, holiday and remember list widgets, which all read
 * the same four stored rows. placedList places a widget, builds the RemoteViewsService named in
 * its remote adapter intent and fetches that service's factory, so the rows come from whichever
 * service the provider bound. checkFamily then checks row order, day labels, dates and links for
 * each family. Later tests cover the VIP badge rules driven by userInfo and which broadcasts
 * redraw which widget.
 */
package cn.velderio.yxcalendar

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.RemoteViewsService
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ListWidgetsTest {
    /**
     * days is the offset from today and also sets the yyyy-MM-dd date; star marks a pinned row.
     */
    private fun row(title: String, days: Int, id: Int, star: Boolean = false) =
        JSONObject().put("title", title).put("days", days).put("date", day(days, "yyyy-MM-dd")).put("eventId", id).put("star", star)

    @Before
    fun store() {
        // The expected order 考试, 今天, 交房租 shows the rules. Starred rows come first, then rows by
        // ascending days. The past row 旧事 at -1 is dropped, and a row stored as a JSON string is
        // read like an object.
        val rows = JSONArray().put(row("考试", 10, 12, star = true)).put(row("交房租", 3, 13).toString()).put(row("旧事", -1, 14)).put(row("今天", 0, 15))
        // The same rows go under all four keys, so one set of expectations fits every family.
        listOf("countdownInfo", "birthdayInfo", "holidayInfo", "rememberInfo").forEach { putPrefs(it to rows) }
    }

    /** Places the widget, then serves its list through the service it bound, as the launcher does. */
    private fun placedList(cls: Class<out AppWidgetProvider>, layout: Int): Pair<View, RemoteViewsService.RemoteViewsFactory> {
        val id = place(cls, layout)
        // The adapter intent is read back from the placed widget, and its component names the
        // service class to build.
        val intent = remoteAdapterIntent(id)!!
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<RemoteViewsService>, intent).create().get()
        val factory = ReflectionHelpers.callInstanceMethod<RemoteViewsService.RemoteViewsFactory>(service,
            "onGetViewFactory", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        // onCreate and then onDataSetChanged are called in the order a host calls them, before
        // count is read.
        factory.onCreate(); factory.onDataSetChanged()
        return view(id) to factory
    }

    /**
     * Inflates each row's RemoteViews into a real view so its text can be read.
     */
    private fun RemoteViewsService.RemoteViewsFactory.rows() = (0 until count).map { getViewAt(it).apply(app, null) }

    private fun checkFamily(cls: Class<out AppWidgetProvider>, layout: Int, type: String, action: String?) {
        val (v, factory) = placedList(cls, layout)
        val rows = factory.rows()
        assertEquals(listOf("考试", "今天", "交房租"), rows.map { it.text(R.id.tv_name) })
        // Zero days shows 今 instead of a number.
        assertEquals(listOf("10", "今", "3"), rows.map { it.text(R.id.tv_days_value) })
        assertEquals(day(3, "yyyy-MM-dd"), rows[2].text(R.id.tv_date))
        // Row 0 is 考试, so its link carries eventId 12 with the family's type.
        assertEquals("yxcalendar://message?type=$type&id=12&homeWidget", factory.getViewAt(0).fillIn()?.dataString)
        assertEquals("yxcalendar://message?type=$type&homeWidget", v.click(R.id.root)?.dataString)
        // A null action skips the tv_action check; the holiday family passes null.
        if (action != null) assertEquals(action, v.click(R.id.tv_action)?.dataString)
    }

    @Test
    fun countdownListsStarredThenNearestDays() = checkFamily(CountdownWidgetLarge::class.java, R.layout.countdown_widget_large_layout,
        "countdown", "yxcalendar://message?type=countdown&homeWidget")

    @Test
    fun birthdayListsItsDays() = checkFamily(BirthdayWidgetMedium::class.java, R.layout.birthday_widget_medium_layout,
        "birthday", "yxcalendar://message?type=birthday&homeWidget")

    @Test
    fun holidayListsItsDays() = checkFamily(HolidayWidgetLarge::class.java, R.layout.holiday_widget_large_layout, "holiday", null)

    @Test
    fun rememberListsItsDaysAndItsActionCreates() = checkFamily(RememberWidgetLarge::class.java, R.layout.remember_widget_large_layout,
        "remember", "yxcalendar://message?type=remember&action=create&homeWidget")

    @Test
    fun everySizeShowsTheBadgeRuleAndTheEmptyView() {
        for (cls in listOf(CountdownWidgetSmall::class.java, BirthdayWidgetSmall::class.java, HolidayWidgetSmall::class.java, RememberWidgetSmall::class.java)) {
            // Each small class extends its medium one, which is why every small widget is placed
            // with the medium layout.
            assertTrue(cls.superclass.simpleName.endsWith("Medium"))
            val v = placedList(cls, R.layout.countdown_widget_medium_layout).first
            assertTrue(v.shown(R.id.iv_vip_badge))
            assertEquals(R.id.empty_view, v.findViewById<android.widget.ListView>(R.id.list)!!.emptyView?.id)
        }
        // An empty array must yield no rows.
        putPrefs("countdownInfo" to "[]")
        assertTrue(placedList(CountdownWidgetMedium::class.java, R.layout.countdown_widget_medium_layout).second.rows().isEmpty())
        val now = System.currentTimeMillis() / 1000
        // The cases checked: vipType 5 hides the badge only while vipExpireTime, in seconds, is
        // ahead of now. isVip 0 shows the badge. vipType 2 hides it with no expiry at all.
        mapOf("""{"isVip":1,"vipType":5,"vipExpireTime":${now + 3600}}""" to false, """{"isVip":1,"vipType":5,"vipExpireTime":${now - 3600}}""" to true,
            """{"isVip":0}""" to true, """{"isVip":1,"vipType":2}""" to false).forEach { (user, shown) ->
            putPrefs("userInfo" to user)
            // The user string serves as the assertion message, so a failure names its case.
            assertEquals(user, shown, view(place(HolidayWidgetMedium::class.java, R.layout.holiday_widget_medium_layout)).shown(R.id.iv_vip_badge))
        }
    }

    @Test
    fun ownRefreshAndTimeChangesRedrawTheirOwnWidgets() {
        val small = place(CountdownWidgetSmall::class.java, R.layout.countdown_widget_medium_layout)
        putPrefs("userInfo" to """{"isVip":1,"vipType":2}""")
        // The time-zone change alone must redraw the small widget with the new userInfo.
        provider(small).onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertFalse(view(small).shown(R.id.iv_vip_badge))
        val large = place(BirthdayWidgetLarge::class.java, R.layout.birthday_widget_large_layout)
        putPrefs("userInfo" to "{}")
        // The large birthday widget answers its own refresh action and redraws with the empty
        // userInfo.
        provider(large).onReceive(app, Intent("cn.velderio.yxcalendar.action.ACTION_REFRESH_BIRTHDAY_WIDGET_LARGE"))
        assertTrue(view(large).shown(R.id.iv_vip_badge))
        // RememberWidgetMedium only reloads its list: the badge waits for the next update.
        val remember = place(RememberWidgetMedium::class.java, R.layout.remember_widget_medium_layout)
        putPrefs("userInfo" to """{"isVip":1,"vipType":2}""")
        provider(remember).onReceive(app, Intent(Intent.ACTION_DATE_CHANGED))
        assertTrue(view(remember).shown(R.id.iv_vip_badge))
    }
}
