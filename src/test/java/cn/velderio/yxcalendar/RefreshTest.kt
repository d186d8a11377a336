/*
 * Robolectric tests for the widget refresh machinery. WidgetDailyRefreshReceiver arms alarms and
 * turns actions into APPWIDGET_UPDATE broadcasts. WidgetRefreshSchedule computes the alarm times.
 * WidgetThemeRefreshGuard and its job service redraw widgets whose drawn theme no longer matches.
 * Widgets are placed as installed, bound providers. Each received action starts from a cleared
 * broadcast list, and updatesSent reduces what was sent to pairs of provider class and widget ids.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    /**
     * A getter, so each read sees the alarms scheduled so far.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
    /**
     * The guard's own preferences, holding per-widget records such as dark_<id>.
     */
    private val guard get() = app.getSharedPreferences(WidgetThemeRefreshGuard.PREFS, Context.MODE_PRIVATE)

    @Before
    fun fresh() {
        // Runs before each test. The midnight test calls it again after placing a widget, so the
        // second scheduleDaily there starts from a reset state.
        resetRefreshCache()
        putPrefs("config" to """{"showOtherMonth":true}""")
    }

    /** Places a widget the way a launcher does: the provider is installed and an id is bound. */
    private fun placed(cls: Class<out AppWidgetProvider>, layout: Int): Int {
        // Registers the provider as installed so the manager lists it alongside the bound id.
        shadowOf(manager()).addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName(app, cls) })
        return place(cls, layout).also { bind(it, cls) }
    }

    /**
     * Maps each update broadcast to its class name without the leading dot, e.g.
     * CalendarWidgetMedium, paired with its id list.
     */
    private fun updatesSent() = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        .map { it.component?.shortClassName?.removePrefix(".") to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList() }

    private fun receive(action: String) {
        // Clears earlier broadcasts so updatesSent reports only what this action caused.
        shadowOf(app).clearBroadcastIntents()
        WidgetDailyRefreshReceiver().onReceive(app, Intent(action))
    }

    @Test
    fun midnightAlarmUpdatesEveryPlacedWidgetAndNeedsOne() {
        WidgetDailyRefreshReceiver.scheduleDaily(app)
        // With no widget placed, scheduleDaily arms no midnight alarm.
        assertTrue(alarms.none { it.triggerAtTime == WidgetRefreshSchedule.nextMidnight() })
        val id = placed(CalendarWidgetMedium::class.java, R.layout.calendar_medium_layout)
        resetRefreshCache()
        WidgetDailyRefreshReceiver.scheduleDaily(app)
        // Exactly one alarm may sit at the next midnight; single fails on zero or on duplicates.
        val alarm = alarms.single { it.triggerAtTime == WidgetRefreshSchedule.nextMidnight() }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(WidgetDailyRefreshReceiver.ACTION_DAILY, shadowOf(alarm.operation).savedIntent.action)
        receive(WidgetDailyRefreshReceiver.ACTION_DAILY)
        assertEquals(listOf("CalendarWidgetMedium" to listOf(id)), updatesSent())
        // The date change for the same midnight right after is not sent twice.
        receive(Intent.ACTION_DATE_CHANGED)
        // The daily alarm already updated this midnight, so the date change that follows sends
        // nothing.
        assertEquals(emptyList<Any>(), updatesSent())
    }

    @Test
    fun quarterHourAlarmUpdatesOnlyTheChartWidgets() {
        val chart = placed(ThreeDayScheduleWidget::class.java, R.layout.schedule_widget_layout)
        placed(OverviewWidget::class.java, R.layout.schedule_widget_layout)
        // Placing a chart widget arms a non-waking RTC alarm at the next quarter hour.
        assertTrue(alarms.any { it.triggerAtTime == WidgetRefreshSchedule.nextChartUpdate() && it.type == AlarmManager.RTC })
        receive(WidgetDailyRefreshReceiver.ACTION_CHARTS)
        // OverviewWidget is placed too, but only the three-day widget is updated.
        assertEquals(listOf("ThreeDayScheduleWidget" to listOf(chart)), updatesSent())
    }

    @Test
    fun oddHourAlarmUpdatesOnlyTheAlmanac() {
        val almanac = placed(AlmanacWidgetExtraLarge::class.java, R.layout.almanac_widget_extra_large)
        placed(InfoWidget::class.java, R.layout.info_widget_layout)
        val next = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Truncates to the hour, then adds hours until the hour is odd. From 13:20 this gives
            // 14:00, which is even, then 15:00; from 15:20 it gives 16:00, then 17:00.
            do add(Calendar.HOUR_OF_DAY, 1) while (get(Calendar.HOUR_OF_DAY) % 2 == 0) }
        assertTrue(alarms.any { it.triggerAtTime == next.timeInMillis })
        receive(WidgetDailyRefreshReceiver.ACTION_ALMANAC)
        // The info widget is placed but is left out of this update.
        assertEquals(listOf("AlmanacWidgetExtraLarge" to listOf(almanac)), updatesSent())
    }

    @Test
    fun timeChangesUpdateAllAndConfigurationOnlyForTheSystemTheme() {
        placed(InfoWidget::class.java, R.layout.info_widget_layout)
        placed(AlmanacWidgetExtraLarge::class.java, R.layout.almanac_widget_extra_large)
        for (action in listOf(Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED, WidgetDailyRefreshReceiver.ACTION_APP_RESUME)) {
            receive(action)
            // The action is the assertion message, so a failure names the broadcast.
            assertEquals(action, setOf("AlmanacWidgetExtraLarge", "InfoWidget"), updatesSent().map { it.first }.toSet())
        }
        putPrefs("widgetTheme" to """{"theme":"light"}""")
        receive(Intent.ACTION_CONFIGURATION_CHANGED)
        // With a fixed light theme, a configuration change redraws nothing.
        assertEquals(emptyList<Any>(), updatesSent())
        putPrefs("widgetTheme" to """{"theme":"system"}""")
        receive(Intent.ACTION_CONFIGURATION_CHANGED)
        // With the system theme, each of the two placed widgets is updated.
        assertEquals(2, updatesSent().size)
    }

    private fun flushGuard() {
        // Submits an empty task and waits for it, then runs the work posted to the main looper.
        WidgetThemeRefreshGuard.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun themeGuardRepairsStaleWidgetsAndKeepsItsJobForTheLease() {
        val id = placed(CalendarWidgetMedium::class.java, R.layout.calendar_medium_layout)
        flushGuard()
        // After placing, the guard has stored false for this widget; the default true would show
        // as a missing record.
        assertFalse(guard.getBoolean("dark_$id", true))
        RuntimeEnvironment.setQualifiers("+night")
        shadowOf(app).clearBroadcastIntents()
        WidgetThemeRefreshGuard.check(app)
        flushGuard()
        // Under the night qualifier, the widget recorded as light is stale and is updated.
        assertEquals(listOf("CalendarWidgetMedium" to listOf(id)), updatesSent())
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(WidgetThemeRefreshGuard.JOB_ID)!!
        assertEquals(WidgetThemeRefreshGuard.CHECK_INTERVAL_MS, job.intervalMillis)
        // The pending job repeats at CHECK_INTERVAL_MS and survives reboot.
        assertTrue(job.isPersisted)
        // Within 30 s the same widget is not asked again.
        shadowOf(app).clearBroadcastIntents()
        WidgetThemeRefreshGuard.check(app)
        assertEquals(emptyList<Any>(), updatesSent())
        // The job runs a check and finishes itself.
        val service = Robolectric.buildService(WidgetThemeRefreshJobService::class.java).create().get()
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java)
        // onStartJob returning true means the job stays running until the check finishes it.
        assertTrue(service.onStartJob(params))
        flushGuard()
        assertTrue(shadowOf(service).isJobFinished)
        // A fixed theme clears the records and drops the job.
        putPrefs("widgetTheme" to """{"theme":"dark"}""")
        WidgetThemeRefreshGuard.check(app)
        // Switching to a fixed theme must empty the guard's records and cancel the job.
        assertTrue(guard.all.isEmpty())
        assertEquals(null, app.getSystemService(JobScheduler::class.java)!!.getPendingJob(WidgetThemeRefreshGuard.JOB_ID))
    }

    @Test
    fun scheduleTimesAreTheNextMidnightAndQuarterHour() {
        // The last minute-quarter of a year: 23:45:00 on the final day of a year.
        val at = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 31, 23, 45, 0); set(Calendar.MILLISECOND, 0) }
        val midnight = Calendar.getInstance().apply { timeInMillis = WidgetRefreshSchedule.nextMidnight(at) }
        // The next midnight rolls into the next year, month and day.
        assertEquals(listOf(2027, Calendar.JANUARY, 1, 0, 0), listOf(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH),
            midnight.get(Calendar.DAY_OF_MONTH), midnight.get(Calendar.HOUR_OF_DAY), midnight.get(Calendar.MINUTE)))
        // Exactly on a quarter hour, the next chart update is a full 15 minutes later.
        assertEquals(at.timeInMillis + 15 * 60_000, WidgetRefreshSchedule.nextChartUpdate(at))
        // At 23:07:30 the next quarter hour is 23:15:00.
        at.set(Calendar.MINUTE, 7); at.set(Calendar.SECOND, 30)
        assertEquals(Calendar.getInstance().apply { timeInMillis = at.timeInMillis; set(Calendar.MINUTE, 15); set(Calendar.SECOND, 0) }.timeInMillis,
            WidgetRefreshSchedule.nextChartUpdate(at))
    }
}
