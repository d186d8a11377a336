/*
 * Draws a medium home-screen calendar widget from the "HomeWidgetPreferences" shared preferences:
 * a JSON list of weekday titles, a per-month JSON list of day keys, and one JSON day record per
 * key. The provider callbacks and the refresh, date, time, timezone and boot broadcasts all go
 * through updateOne, which rebuilds the whole RemoteViews tree for one widget id. onUpdate,
 * onEnabled and the broadcast path also re-arm the daily refresh broadcast. updateOne shows three
 * week rows around today, colours each cell and gives each day its own deep link. rowWeekNumber,
 * isoWeekNumber and parseConfigDate fill the optional week-number column with either ISO weeks or
 * weeks counted from a configured custom start date, and missing or unparseable data shows the tip
 * view instead of the grid.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar
import org.json.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 日历小组件 — 中尺寸 (270x118)
 * 星期标题 + 3 行日期，带背景月份数字和今日高亮
 */
class CalendarWidgetMedium : AppWidgetProvider() {

    /**
     * Resizing changes the row height and badge visibility that are computed from the widget size,
     * so the widget is redrawn; the refresh schedule is left as it is.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateOne(context, appWidgetManager, appWidgetId)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    /**
     * super.onReceive still dispatches the standard widget broadcasts to the other callbacks. Only
     * the listed actions redraw every instance here and renew the schedule, including after boot.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action in listOf(
                ACTION_REFRESH,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_BOOT_COMPLETED,
            )
        ) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = ReminderIntentFactory.getWidgetIds(mgr, context, CalendarWidgetMedium::class.java)
            if (ids.isNotEmpty()) {
                ids.forEach { id -> updateOne(context, mgr, id) }
            }
            scheduleMidnight(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id -> updateOne(context, appWidgetManager, id) }
        scheduleMidnight(context)
    }

    /**
     * A fresh RemoteViews is built from the layout on every call and pushed whole with
     * updateAppWidget, so the grid, tip and badge states below are all set explicitly each time.
     */
    private fun updateOne(context: Context, mgr: AppWidgetManager, id: Int) {
        val views = RemoteViews(context.packageName, R.layout.calendar_medium_layout)
        val colors = loadWidgetTheme(context)
        applyWidgetBg(views, R.id.root, colors)
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        // The empty-string defaults send a key that was never written into the tip branch.
        val weekJson = prefs.getString("weekInfo", "")
        val configJson = prefs.getString("config", "")
        val today = Calendar.getInstance()
        val todayYear = today.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added to match the one-based month_ in the day
        // records and the background month text.
        val todayMonth = today.get(Calendar.MONTH) + 1
        val todayDay = today.get(Calendar.DAY_OF_MONTH)

        // 背景月份
        views.setTextViewText(R.id.tv_bg_month, todayMonth.toString())

        // Click → open app
        val openPI = launchPI(context, Uri.parse("yxcalendar://message?type=calendar&homeWidget"))
        views.setOnClickPendingIntent(R.id.root, openPI)

        // Any exception inside this block, whether from JSON, Gson or a short day key, lands in
        // the catch and shows the tip instead of a half-built grid.
        if (!weekJson.isNullOrEmpty()) {
            try {
                views.setViewVisibility(R.id.llData, View.VISIBLE)
                views.setViewVisibility(R.id.tvTip, View.GONE)

                // 从配置读取
                var showOtherMonth = true
                var showWeeks = false
                var weekStartValue = 1
                var customWeekStartDate: String? = null
                var customWeekEndDate: String? = null
                var todaySquare = false
                // Without a stored config the defaults apply: other-month days are shown, there is
                // no week column, the week-start value is 1, there is no custom range and the
                // today marker is not square.
                if (!configJson.isNullOrEmpty()) {
                    val cfg = JSONObject(configJson)
                    showOtherMonth = cfg.optBoolean("showOtherMonth", true)
                    showWeeks = cfg.optBoolean("showWeeks", false)
                    weekStartValue = cfg.optInt("weekStart", 1)
                    // normalizeConfigDate turns blank text and the literal "null" into null, so
                    // the custom range is used only when both ends hold real text.
                    customWeekStartDate = cfg.optString("customWeekStartDate", null).normalizeConfigDate()
                    customWeekEndDate = cfg.optString("customWeekEndDate", null).normalizeConfigDate()
                    todaySquare = widgetDaySelectionIsRoundedRect(cfg)
                }

                // 星期标题
                val dayOfWeek = Gson().fromJson(weekJson, object : TypeToken<List<String>>(){}.type) as List<String>
                val headerColor = colors.secondary
                val weekHeaderIds = intArrayOf(
                    R.id.tvWeek1, R.id.tvWeek2, R.id.tvWeek3,
                    R.id.tvWeek4, R.id.tvWeek5, R.id.tvWeek6,
                    R.id.tvWeek7
                )
                // Only the first seven titles are used. "六" and "日" are drawn in a fixed red and
                // all other titles in the theme's secondary colour.
                dayOfWeek.forEachIndexed { i, text ->
                    if (i < 7) {
                        val isWeekend = text == "六" || text == "日"
                        views.setTextViewText(weekHeaderIds[i], text)
                        views.setTextColor(weekHeaderIds[i], if (isWeekend) 0xFFE64D3D.toInt() else headerColor)
                    }
                }
                views.setViewVisibility(R.id.tvWeekNumHeader, if (showWeeks) View.VISIBLE else View.GONE)

                // The month key names a stored JSON list of yyyyMMdd day keys for the grid, and
                // each of those keys names one JSON day record.
                val monthKey = DateFormat.format("yyyyMM", today).toString()
                val dayKey = DateFormat.format("yyyyMMdd", today).toString()
                val dayInfoList = prefs.getString(monthKey, "")
                if (!dayInfoList.isNullOrEmpty()) {
                    val listDayKey = Gson().fromJson(dayInfoList, object : TypeToken<List<String>>(){}.type) as List<String>
                    val dataList = ArrayList<DayBean>()
                    for (dk in listDayKey) {
                        val json = prefs.getString(dk, "{}") ?: "{}"
                        val bean = Gson().fromJson(json, DayBean::class.java)
                        // The flags are only ever set to true here, so every other day keeps the
                        // value it was deserialized with.
                        if (dayKey == dk) bean.isToday = true
                        if (todayMonth == bean.month_) bean.isInMonth = true
                        bean.key_ = dk
                        dataList.add(bean)
                    }

                    // Row window example: 42 cells give maxRow (42+6)/7-1 = 5. Today at index 20
                    // is in row 2, so rows 1..3 are shown; index 40 is in row 5, giving rows 3..5;
                    // index 3 gives rows 0..2. With no today, index 42/2 = 21 lands in row 3,
                    // giving rows 2..4.
                    val todayIndex = dataList.indexOfFirst { it.isToday }
                    val maxRow = (dataList.size + 6) / 7 - 1
                    var beginRow = if (todayIndex < 0) dataList.size / 2 else todayIndex
                    beginRow /= 7
                    beginRow = when {
                        beginRow >= maxRow -> Math.max(0, beginRow - 2)
                        beginRow == 0 -> 0
                        else -> beginRow - 1
                    }
                    // Fewer than three rows appear only when maxRow is below 2; for example, 14
                    // cells give rows 0..1.
                    var endRow = Math.min(maxRow, beginRow + 2)

                    // 动态计算行高
                    val sizeDp = widgetSizeDp(context, mgr, id, 270, 118)
                    val cellHeight = calendarWidgetRowHeight(
                        sizeDp.second,
                        reservedHeight = 36,
                        rows = endRow - beginRow + 1,
                    )

                    // Clears the container so that it holds only the rows added in the loop below.
                    views.removeAllViews(R.id.calendar)
                    for (i in beginRow..endRow) {
                        val rowView = RemoteViews(context.packageName, R.layout.row_week)
                        views.addView(R.id.calendar, rowView)

                        val rowBaseIndex = i * 7
                        // An empty string is shown when no cell in the row yields a number, for
                        // example when every cell lies outside the custom range.
                        if (showWeeks && rowBaseIndex < dataList.size) {
                            val wn = rowWeekNumber(dataList, rowBaseIndex, customWeekStartDate, customWeekEndDate, weekStartValue)
                            rowView.setViewVisibility(R.id.tv_week_num, View.VISIBLE)
                            rowView.setTextViewText(R.id.tv_week_num, wn ?: "")
                            rowView.setTextColor(R.id.tv_week_num, colors.primary)
                            rowView.setFloat(R.id.tv_week_num, "setTextScaleX", 0.94f)
                        } else {
                            rowView.setViewVisibility(R.id.tv_week_num, View.GONE)
                        }

                        // 7 列：当前行 i 的 7 个格子
                        for (j in 0..6) {
                            // Cells past the end of the data are still added, empty, so every row
                            // keeps seven columns.
                            val dayIndex = i * 7 + j
                            val dayView = RemoteViews(context.packageName, R.layout.month_view_day_item)
                            if (dayIndex < dataList.size) {
                                applyCalendarDetailTypography(dayView, cellHeight)
                                val bean = dataList[dayIndex]
                                dayView.setTextViewText(R.id.tv_day, bean.day_.toString())

                                // 优先级：starday > 农历月份（初一时）> 农历日
                                var extra = if (bean.lunarDay_ == "初一" && bean.lunarMonth_.isNotEmpty()) {
                                    "${bean.lunarMonth_}月"
                                } else {
                                    bean.lunarDay_
                                }
                                // Example: lunarDay_ "初一" with lunarMonth_ "二" shows "二月", but any
                                // non-empty starday_ replaces it. Text longer than four characters
                                // is cut to its first four.
                                val starday = bean.starday_
                                if (starday.isNotEmpty()) extra = starday
                                if (extra.length > 4) extra = extra.take(4)
                                dayView.setTextViewText(R.id.tv_extra, extra)

                                // 休/班 角标
                                dayView.setViewVisibility(
                                    R.id.tv_weekend,
                                    if (bean.workState_.isEmpty() || sizeDp.first < 200 || cellHeight < 22f) View.INVISIBLE else View.VISIBLE,
                                )
                                // The badge is made INVISIBLE rather than GONE, so the cell keeps
                                // its space. It is hidden when there is no work state, when the
                                // widget is under 200 wide or when cells are under 22 tall. Any
                                // state other than "休" gets the ban drawable.
                                dayView.setTextViewText(R.id.tv_weekend, bean.workState_)
                                dayView.setInt(R.id.tv_weekend, "setBackgroundResource",
                                    if (bean.workState_ == "休") R.drawable.xiu else R.drawable.ban)

                                // 颜色 — 按优先级：本月外 > 今天 > 普通日期
                                val normal = colors.primary.toLong() and 0xFFFFFFFFL
                                var dayColor: Long
                                var extraColor: Long

                                // The order matters: being outside the month wins over being
                                // today, so today is marked only when isInMonth is also true.
                                // Weekend days are red, and days with a starday_ label get a blue
                                // label.
                                when {
                                    !bean.isInMonth -> {
                                        // 本月外
                                        extraColor = 0xFFA7A7A7
                                        dayColor = extraColor
                                    }
                                    !bean.isToday -> {
                                        // 普通日期
                                        dayColor = if (bean.isWeekend_) 0xFFE53935 else normal
                                        extraColor = if (bean.starday_.isEmpty()) normal else 0xFF2B98F0
                                    }
                                    else -> {
                                        // 今天
                                        applyCalendarTodayMarker(dayView, todaySquare)
                                        dayColor = 0xFFFFFFFFL
                                        extraColor = dayColor
                                    }
                                }

                                dayView.setTextColor(R.id.tv_day, dayColor.toInt())
                                dayView.setTextColor(R.id.tv_extra, extraColor.toInt())

                                // 不显示非本月
                                if (!showOtherMonth && !bean.isInMonth) {
                                    dayView.setViewVisibility(R.id.reDay, View.INVISIBLE)
                                }

                                // 传递到应用
                                val yr = bean.key_.substring(0, 4)
                                val mh = bean.key_.substring(4, 6).trimStart('0').ifEmpty { "0" }
                                val dh = bean.key_.substring(6, 8).trimStart('0').ifEmpty { "0" }
                                val dayUri = Uri.parse("yxcalendar://message?type=calendar&year=$yr&month=$mh&day=$dh&homeWidget")
                                dayView.setOnClickPendingIntent(R.id.reDay, launchPI(context, dayUri))
                            }
                            rowView.addView(R.id.row_days, dayView)
                        }
                    }
                } else {
                    // A month with no stored day list also shows the tip.
                    views.setViewVisibility(R.id.llData, View.GONE)
                    views.setViewVisibility(R.id.tvTip, View.VISIBLE)
                }
            } catch (e: Exception) {
                views.setViewVisibility(R.id.llData, View.GONE)
                views.setViewVisibility(R.id.tvTip, View.VISIBLE)
            }
        } else {
            views.setViewVisibility(R.id.llData, View.GONE)
            views.setViewVisibility(R.id.tvTip, View.VISIBLE)
        }

        // This widget always hides the badge.
        views.setViewVisibility(R.id.iv_vip_badge, View.GONE)
        mgr.updateAppWidget(id, views)
        // Passes the widget id and the isDark flag it was drawn with to WidgetThemeRefreshGuard.
        WidgetThemeRefreshGuard.onWidgetRendered(context, id, colors.isDark)
    }

    /**
     * ISO 周序号（周一为每周第一天，每年首周至少 4 天）。
     * 若配置了自定义起止日期，则返回目标日期相对自定义起始周的序号，超出范围时返回 null。
     */
    private fun isoWeekNumber(
        year: Int,
        month: Int,
        day: Int,
        weekStartDateStr: String? = null,
        weekEndDateStr: String? = null,
        weekStartValue: Int = 1,
    ): String? {
        // Custom mode needs both ends to parse; if either one is missing or malformed, the ISO
        // week of the target date is returned instead.
        val weekStart = parseConfigDate(weekStartDateStr)
        val weekEnd = parseConfigDate(weekEndDateStr)
        if (weekStart != null && weekEnd != null) {
            try {
                val target = Calendar.getInstance().apply {
                    set(year, month - 1, day, 0, 0, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                if (target.timeInMillis < weekStart.timeInMillis || target.timeInMillis > weekEnd.timeInMillis) {
                    return null
                }
                // DAY_OF_WEEK is mapped to Monday=1..Sunday=7, then the count steps back to the
                // start of the grid row holding the start date. Example: a Wednesday start gives
                // ws 3. With weekStartValue 1 the offset is 2 (the Monday before), and with 7 it
                // is 3 (the Sunday before). A target ten days after that Wednesday is 12 days
                // after the Monday, so it falls in week 12/7+1 = 2.
                val weekStartDow = weekStart.get(Calendar.DAY_OF_WEEK)
                val ws = if (weekStartDow == Calendar.SUNDAY) 7 else weekStartDow - 1
                val offsetToFirstRow = ((ws - weekStartValue) + 7) % 7
                val firstRowWeekStart = (weekStart.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, -offsetToFirstRow)
                }
                // Whole days, rounded so that a 23- or 25-hour daylight-saving day counts as one.
                val diffDays = Math.round((target.timeInMillis - firstRowWeekStart.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble())
                return (diffDays / 7 + 1).toInt().toString()
            } catch (e: Exception) {
                return null
            }
        }
        // Early-January days in a week holding fewer than four days of the new year report the
        // previous year's last week, 52 or 53, as ISO weeks do.
        val cal = Calendar.getInstance()
        cal.minimalDaysInFirstWeek = 4
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.set(year, month - 1, day)
        return cal.get(Calendar.WEEK_OF_YEAR).toString()
    }

    private fun String?.normalizeConfigDate(): String? {
        return this?.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Only the first ten characters are read, as year-month-day split on "-", so a trailing time
     * part is ignored. Shorter text, a part count other than three or a non-numeric part gives
     * null.
     */
    private fun parseConfigDate(value: String?): Calendar? {
        if (value.isNullOrBlank() || value == "null" || value.length < 10) return null
        return try {
            val datePart = value.substring(0, 10)
            val parts = datePart.split("-")
            if (parts.size != 3) return null
            Calendar.getInstance().apply {
                set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt(), 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Cells are scanned left to right and the first non-empty number is returned, so a row that
     * only partly lies inside the custom range is numbered from its first in-range day.
     */
    private fun rowWeekNumber(
        dataList: List<DayBean>,
        baseIndex: Int,
        weekStartDateStr: String? = null,
        weekEndDateStr: String? = null,
        weekStartValue: Int = 1,
    ): String? {
        val end = minOf(baseIndex + 7, dataList.size)
        for (idx in baseIndex until end) {
            val key = dataList[idx].key_
            val wn = isoWeekNumber(
                key.substring(0, 4).toInt(),
                key.substring(4, 6).toInt(),
                key.substring(6, 8).toInt(),
                weekStartDateStr,
                weekEndDateStr,
                weekStartValue,
            )
            if (!wn.isNullOrEmpty()) return wn
        }
        return null
    }

    companion object {
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_CALENDAR_WIDGET_MEDIUM"
        /**
         * With this fixed request code and FLAG_UPDATE_CURRENT, each scheduling call reuses and
         * updates the same PendingIntent instead of adding another.
         */
        private const val REQ_CODE = 22050

        private fun scheduleMidnight(context: Context) {
            val pi = PendingIntent.getBroadcast(context, REQ_CODE,
                ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, CalendarWidgetMedium::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            scheduleWidgetDailyRefresh(context, pi)
        }
    }
}
