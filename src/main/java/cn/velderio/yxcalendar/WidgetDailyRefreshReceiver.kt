/*
 * Keeps the app's home-screen widgets current by rescheduling three refresh alarms (next midnight,
 * next quarter hour for chart widgets, next odd hour for almanac widgets) and then sending widget
 * update broadcasts. System time, date, boot, package-replace and configuration broadcasts, plus
 * the receiver's own alarm and resume actions, all enter through onReceive. onReceive first clears
 * some of the cached trigger times, then calls each schedule function, and only then sends the
 * updates. Each schedule function cancels its alarm when no matching widget is placed. It stores
 * the trigger time in the companion only when scheduleWidgetAlarm reports success, so repeated
 * calls for the same time skip re-registering.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.util.Calendar

class WidgetDailyRefreshReceiver : BroadcastReceiver() {
    companion object {
        private const val DAILY_REQUEST_CODE = 25001
        const val ACTION_DAILY = "cn.velderio.yxcalendar.REFRESH_WIDGET_DAY"
        private const val CHART_REQUEST_CODE = 25002
        private const val ALMANAC_REQUEST_CODE = 25003
        const val ACTION_CHARTS = "cn.velderio.yxcalendar.REFRESH_WIDGET_CHARTS"
        const val ACTION_ALMANAC = "cn.velderio.yxcalendar.REFRESH_WIDGET_ALMANAC"
        const val ACTION_APP_RESUME = "cn.velderio.yxcalendar.REFRESH_WIDGET_RESUME"

        /**
         * Trigger times last registered for each alarm, with 0 meaning none. They live in the
         * companion, so they are process-wide and start at 0 again in a new process.
         */
        private var scheduledDay = 0L
        private var scheduledCharts = 0L
        private var scheduledAlmanac = 0L

        /**
         * Used by the full refresh, while almanacHourProviders drives the odd-hour alarm and
         * ACTION_ALMANAC.
         */
        private val almanacProviders = listOf(
            AlmanacWidgetExtraLarge::class.java,
        )

        // Currently equal to almanacProviders.
        private val almanacHourProviders = almanacProviders

        /** Schedules the next refresh at the next odd hour (01:00, 03:00, …, 23:00). */
        fun scheduleAlmanac(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val hasAlmanacWidget = almanacHourProviders.any { provider ->
                mgr.getAppWidgetIds(ComponentName(context, provider)).isNotEmpty()
            }
            // The PendingIntent is built even on the cancel path, because cancel matches it by
            // request code and intent. The fixed request code with FLAG_UPDATE_CURRENT means each
            // call replaces the same alarm rather than adding one.
            val pi = PendingIntent.getBroadcast(
                context, ALMANAC_REQUEST_CODE,
                ReminderIntentFactory.createActionIntent(
                    context,
                    ACTION_ALMANAC,
                    WidgetDailyRefreshReceiver::class.java,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            if (!hasAlmanacWidget) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi)
                scheduledAlmanac = 0L
                return
            }
            // Truncating to the hour and then stepping at least once means the result is always in
            // the future. At 14:37 it goes 14:00 then 15:00. At 15:20 it goes 15:00, 16:00 (even),
            // then 17:00. At exactly 13:00 it skips to 15:00.
            val cal = Calendar.getInstance()
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // Advance to the next odd hour in the future.
            do {
                cal.add(Calendar.HOUR_OF_DAY, 1)
            } while (cal.get(Calendar.HOUR_OF_DAY) % 2 == 0)
            val at = cal.timeInMillis
            // Unlike the other two schedulers, the cache is compared only after the widget check,
            // so a removed almanac widget always gets its alarm cancelled.
            if (scheduledAlmanac != at && scheduleWidgetAlarm(context, at, pi)) {
                scheduledAlmanac = at
            }
        }

        fun scheduleCharts(context: Context) {
            val at = WidgetRefreshSchedule.nextChartUpdate()
            // Returns before looking up widgets when this quarter-hour time is already cached, so
            // the widget check only runs once the target time changes or onReceive has cleared the
            // cache.
            if (scheduledCharts == at) return

            val mgr = AppWidgetManager.getInstance(context)
            val hasChartWidget = listOf(
                ThreeDayScheduleWidget::class.java,
                WeekScheduleWidget::class.java,
            ).any { provider ->
                mgr.getAppWidgetIds(ComponentName(context, provider)).isNotEmpty()
            }
            val pi = PendingIntent.getBroadcast(
                context, CHART_REQUEST_CODE,
                ReminderIntentFactory.createActionIntent(
                    context,
                    ACTION_CHARTS,
                    WidgetDailyRefreshReceiver::class.java,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            if (!hasChartWidget) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi)
                scheduledCharts = 0L
                return
            }

            if (scheduleWidgetAlarm(context, at, pi)) {
                scheduledCharts = at
            }
        }

        /**
         * Schedules the midnight alarm if any widget provider belonging to this package has placed
         * instances, not only the classes listed in this file.
         */
        fun scheduleDaily(context: Context) {
            val at = WidgetRefreshSchedule.nextMidnight()
            if (scheduledDay == at) return

            val mgr = AppWidgetManager.getInstance(context)
            val hasAppWidget = mgr.installedProviders.any { provider ->
                provider.provider.packageName == context.packageName &&
                    mgr.getAppWidgetIds(provider.provider).isNotEmpty()
            }
            val pi = PendingIntent.getBroadcast(
                context, DAILY_REQUEST_CODE,
                ReminderIntentFactory.createActionIntent(
                    context,
                    ACTION_DAILY,
                    WidgetDailyRefreshReceiver::class.java,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            if (!hasAppWidget) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi)
                scheduledDay = 0L
                return
            }

            if (scheduleWidgetAlarm(context, at, pi, 0, true)) {
                scheduledDay = at
            }
        }

        /**
         * Debounce state for the day refresh in onReceive: the midnight key last refreshed and the
         * elapsedRealtime when that happened.
         */
        private var lastDailyUpdateAt = 0L
        private var lastDailyUpdateKey = 0L

        /**
         * Sends an explicit ACTION_APPWIDGET_UPDATE carrying the currently placed ids to one
         * provider class. Classes with no placed widgets are skipped. A RuntimeException is only
         * logged, so one failing class does not stop the rest of the list.
         */
        private fun broadcastUpdate(mgr: AppWidgetManager, context: Context, cls: Class<*>) {
            try {
                val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
                if (ids == null || ids.isEmpty()) return
                val update = Intent(context, cls).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                context.sendBroadcast(update)
            } catch (e: RuntimeException) {
                Log.w("WidgetDailyRefresh", "Unable to refresh ${cls.simpleName}", e)
            }
        }
    }

    /** 跟随系统的主题下，系统日夜间模式变化时也要刷新组件 */
    private fun shouldRefreshForSystemTheme(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val themeJson = prefs.getString("widgetTheme", null)
            if (themeJson.isNullOrEmpty()) return true
            // A missing "theme" key counts as "system". Only the "system" and "frost" modes
            // refresh on configuration changes, and any other stored mode ignores them.
            val mode = JSONObject(themeJson).optString("theme", "system")
            mode == "system" || mode == "frost"
        } catch (_: Exception) {
            // 读不到偏好时保守地刷新一次
            true
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val refreshes = listOf(
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_DAILY,
            ACTION_CHARTS,
            ACTION_ALMANAC,
            ACTION_APP_RESUME,
        )
        // Configuration changes refresh only when the widget theme follows the system. The listed
        // actions always refresh, and any other action is ignored.
        val shouldRefresh = when (intent.action) {
            Intent.ACTION_CONFIGURATION_CHANGED -> shouldRefreshForSystemTheme(context)
            in refreshes -> true
            else -> false
        }
        if (!shouldRefresh) return

        // Forget cached alarm times so the affected alarms are scheduled again
        if (intent.action != ACTION_CHARTS && intent.action != ACTION_ALMANAC && intent.action != ACTION_APP_RESUME) scheduledDay = 0L
        // Net effect of these three lines: ACTION_CHARTS clears only the chart cache,
        // ACTION_ALMANAC clears only the almanac cache, and ACTION_APP_RESUME clears none. System
        // broadcasts and ACTION_DAILY clear all three caches. So on resume, each scheduler
        // re-registers only when its computed time differs from the cached one.
        if (intent.action != ACTION_ALMANAC && intent.action != ACTION_APP_RESUME) scheduledCharts = 0L
        if (intent.action != ACTION_CHARTS && intent.action != ACTION_APP_RESUME) scheduledAlmanac = 0L

        // Each scheduler is wrapped separately, so a failure in one neither blocks the others nor
        // stops the widget updates below.
        runCatching { scheduleDaily(context) }.onFailure {
            Log.w("WidgetDailyRefresh", "Unable to schedule midnight refresh", it)
        }
        runCatching { scheduleCharts(context) }.onFailure {
            Log.w("WidgetDailyRefresh", "Unable to schedule chart refresh", it)
        }
        runCatching { scheduleAlmanac(context) }.onFailure {
            Log.w("WidgetDailyRefresh", "Unable to schedule almanac refresh", it)
        }

        // Skip a repeated day refresh for the same midnight within one minute.
        if (intent.action == ACTION_DAILY || intent.action == Intent.ACTION_DATE_CHANGED) {
            // The key is the upcoming midnight. For example, the midnight alarm fires at 00:00:00
            // and the system's DATE_CHANGED arrives seconds later. Both compute the same next
            // midnight, so the second returns here, after rescheduling but before any update
            // broadcast. elapsedRealtime keeps the one-minute window unaffected by wall-clock
            // changes.
            val key = WidgetRefreshSchedule.nextMidnight()
            val now = SystemClock.elapsedRealtime()
            if (lastDailyUpdateKey == key && now - lastDailyUpdateAt < 60_000L) return
            lastDailyUpdateKey = key
            lastDailyUpdateAt = now
        }

        val mgr = AppWidgetManager.getInstance(context)
        when (intent.action) {
            // The quarter-hour alarm refreshes only the two chart widget classes that
            // scheduleCharts checks for.
            ACTION_CHARTS -> {
                broadcastUpdate(mgr, context, ThreeDayScheduleWidget::class.java)
                broadcastUpdate(mgr, context, WeekScheduleWidget::class.java)
            }
            ACTION_ALMANAC -> {
                for (provider in almanacHourProviders) {
                    broadcastUpdate(mgr, context, provider)
                }
            }
            // All other refresh actions update every widget class.
            else -> {
                // Every other accepted action sends an update to each listed class.
                // broadcastUpdate skips the classes that have no placed widgets.
                for (provider in almanacProviders) {
                    broadcastUpdate(mgr, context, provider)
                }
                broadcastUpdate(mgr, context, ThreeDayScheduleWidget::class.java)
                broadcastUpdate(mgr, context, WeekScheduleWidget::class.java)
                broadcastUpdate(mgr, context, MonthAgendaWidget::class.java)
                broadcastUpdate(mgr, context, MonthScheduleWidget::class.java)
                broadcastUpdate(mgr, context, OverviewWidget::class.java)
                broadcastUpdate(mgr, context, TodayWidget::class.java)
                broadcastUpdate(mgr, context, TodayCalendarWidget::class.java)
                broadcastUpdate(mgr, context, CalendarWidget::class.java)
                broadcastUpdate(mgr, context, CalendarWidgetMedium::class.java)
                broadcastUpdate(mgr, context, InfoWidget::class.java)
                broadcastUpdate(mgr, context, CourseWidget::class.java)
                broadcastUpdate(mgr, context, CourseWidgetSmall::class.java)
                broadcastUpdate(mgr, context, CourseWidgetLarge::class.java)
                broadcastUpdate(mgr, context, ArrangeWidgetMedium::class.java)
                broadcastUpdate(mgr, context, ArrangeWidgetLarge::class.java)
                broadcastUpdate(mgr, context, TodoQuadrantWidget::class.java)
                broadcastUpdate(mgr, context, UpcomingEventWidgetSmall::class.java)
                broadcastUpdate(mgr, context, UpcomingEventWidgetMedium::class.java)
                broadcastUpdate(mgr, context, UpcomingEventWidgetLarge::class.java)
                broadcastUpdate(mgr, context, BirthdayWidgetSmall::class.java)
                broadcastUpdate(mgr, context, BirthdayWidgetMedium::class.java)
                broadcastUpdate(mgr, context, BirthdayWidgetLarge::class.java)
                broadcastUpdate(mgr, context, RememberWidgetSmall::class.java)
                broadcastUpdate(mgr, context, RememberWidgetMedium::class.java)
                broadcastUpdate(mgr, context, RememberWidgetLarge::class.java)
                broadcastUpdate(mgr, context, CountdownWidgetSmall::class.java)
                broadcastUpdate(mgr, context, CountdownWidgetMedium::class.java)
                broadcastUpdate(mgr, context, CountdownWidgetLarge::class.java)
                broadcastUpdate(mgr, context, HolidayWidgetSmall::class.java)
                broadcastUpdate(mgr, context, HolidayWidgetMedium::class.java)
                broadcastUpdate(mgr, context, HolidayWidgetLarge::class.java)
            }
        }
    }
}
