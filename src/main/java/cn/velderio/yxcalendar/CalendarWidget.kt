/*
 * Renders a month-grid home screen widget from data the app stores in the "HomeWidgetPreferences"
 * shared preferences: a JSON list of weekday headers, a JSON list of day keys for each "yyyyMM"
 * month, and a JSON object for each day key, parsed into DayBean. onUpdate reads the config and a
 * stored month offset, builds one row view per seven days, and pushes the result to each widget
 * id. Taps on the previous, next and month controls send broadcasts back to onReceive, which
 * changes the offset and re-renders. Refresh, boot, time and date broadcasts reset the offset and
 * reschedule the daily refresh. The companion functions give each row either an ISO-style week
 * number or a week count from a configured date range.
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
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class CalendarWidget : AppWidgetProvider() {
    companion object {
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_CALENDAR_WIDGET"
        private const val ACTION_NEXT_MONTH = "cn.velderio.yxcalendar.action.ACTION_NEXT_MONTH"
        private const val ACTION_PREV_MONTH = "cn.velderio.yxcalendar.action.ACTION_PREV_MONTH"
        private const val ACTION_RESET_MONTH = "cn.velderio.yxcalendar.action.ACTION_RESET_MONTH"
        /**
         * Preference key for how many months the shown month is away from the current one.
         * onReceive writes it and onUpdate reads it, and 0 means the current month.
         */
        private const val PREF_MONTH_OFFSET = "calendarMonthOffset"
        /**
         * Request code for the daily refresh PendingIntent. Because the same code and
         * FLAG_UPDATE_CURRENT are reused, each call to scheduleMidnight refers to the same
         * PendingIntent rather than adding another one.
         */
        private const val REQ_CODE = 22003

        /**
         * 计算某日期的周数。
         * @param customStart 自定义开始日期（如 "2024-03-01"），为 null 时使用 ISO
         * @param customEnd 自定义结束日期（如 "2024-06-30"），为 null 时使用 ISO
         * @param weekStart 周开始日：0=周日，1=周一
         * @return 周数如 "11"，不在自定义范围内时返回 null，由 rowWeekNumber 跳过不显示
         */
        fun isoWeekNumber(
            year: Int,
            month: Int,
            day: Int,
            customStart: String? = null,
            customEnd: String? = null,
            weekStart: Int = 1
        ): String? {
            // The custom path below is taken only when both bounds parse. If just one of them
            // parses, the method falls through to ISO numbering.
            val startCal = parseConfigDate(customStart)
            val endCal = parseConfigDate(customEnd)

            // 有自定义范围：不在范围内返回 null，不显示周数
            if (startCal != null && endCal != null) {
                try {
                    val dayCal = java.util.Calendar.getInstance().apply {
                        set(year, month - 1, day, 0, 0, 0)
                        set(java.util.Calendar.MILLISECOND, 0)
                    }
                    // Both ends are inclusive, and every calendar here is set to midnight, so the
                    // end date itself still gets a week number.
                    if (dayCal.timeInMillis < startCal.timeInMillis || dayCal.timeInMillis > endCal.timeInMillis) {
                        return null
                    }
                    // Finds the weekStart day on or before the range start. Example: the start
                    // 2024-03-01 is a Friday, so firstDow is 6 and firstDowIdx is 5. With
                    // weekStart 1 the offset is (5-1+7)%7 = 4, so week 1 begins on Monday 02-26.
                    // With weekStart 0 the offset is 5, which gives Sunday 02-25.
                    val firstDow = startCal.get(java.util.Calendar.DAY_OF_WEEK) // 1=周日
                    val firstDowIdx = if (firstDow == java.util.Calendar.SUNDAY) 7 else firstDow - 1
                    val offset = (firstDowIdx - weekStart + 7) % 7
                    // The calendar is cloned so that startCal itself is not moved back.
                    val firstWeekStart = (startCal.clone() as java.util.Calendar).apply {
                        add(java.util.Calendar.DAY_OF_YEAR, -offset)
                    }
                    val days = Math.round((dayCal.timeInMillis - firstWeekStart.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble()).toInt()
                    // Counts whole days from the start of week 1, rounded so that a 23- or 25-hour
                    // daylight-saving day still counts as one. Continuing the example,
                    // 2024-03-11 is 14 days after 02-26, so 14/7+1 gives week "3".
                    return (days / 7 + 1).toString()
                } catch (e: Exception) { }
                // Reached only when building or comparing the dates throws, and then no week
                // number is shown.
                return null
            }

            // ISO-style numbering, with Monday as the first day and at least four days in week 1.
            // The weekStart argument has no effect on this path. Example: 2021-01-01 is a Friday
            // and gives "53", because it belongs to the last week of the previous year.
            val c = java.util.Calendar.getInstance()
            c.minimalDaysInFirstWeek = 4
            @Suppress("SetFirstDayOfWeekConflict")
            c.firstDayOfWeek = java.util.Calendar.MONDAY
            // The time of day is left as it is, which does not change the week.
            c.set(year, month - 1, day)
            return c.get(java.util.Calendar.WEEK_OF_YEAR).toString()
        }

        /**
         * Treats null, blank text and the literal text "null" as an absent date.
         */
        private fun normalizeConfigDate(s: String?): String? = s?.takeIf { it.isNotBlank() && it != "null" }

        private fun parseConfigDate(s: String?): java.util.Calendar? {
            // Only the first 10 characters are read as "yyyy-MM-dd", so text after the date, such
            // as a time, is ignored. A shorter or non-numeric string throws, and the catch turns
            // that into null.
            val trimmed = normalizeConfigDate(s) ?: return null
            return try {
                val parts = trimmed.substring(0, 10).split("-")
                if (parts.size == 3) java.util.Calendar.getInstance().apply {
                    set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt(), 0, 0, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                } else null
            } catch (e: Exception) { null }
        }

        /**
         * 返回当前行的周数（从 dayBeans 中取首个非空周数，与首日所在月份解耦）。
         */
        fun rowWeekNumber(
            dayBeans: List<DayBean>,
            startIndex: Int,
            customStart: String? = null,
            customEnd: String? = null,
            weekStart: Int = 1
        ): String? {
            // A row covers up to seven days starting at startIndex and is cut short at the end of
            // the list. The number comes from the first day that has one, so a row that straddles
            // the start of a custom range still shows a number.
            for (i in startIndex until minOf(startIndex + 7, dayBeans.size)) {
                val day = dayBeans[i]
                val key = day.getKey_()
                // Keys are "yyyyMMdd". For example, "20240311" gives 2024, 3 and 11.
                val y = key.substring(0, 4).toInt()
                val m = key.substring(4, 6).toInt()
                val d = key.substring(6, 8).toInt()
                val w = isoWeekNumber(y, m, d, customStart, customEnd, weekStart)
                if (!w.isNullOrEmpty()) return w
            }
            return null
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize changes the width and height thresholds used in onUpdate, so the widget is
        // rebuilt at its new size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // 重新布局
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Starts the daily refresh when the first widget instance is added.
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            // Browse actions change only the stored offset. Every CalendarWidget instance is then
            // re-rendered, so all of them show the same month.
            ACTION_PREV_MONTH, ACTION_NEXT_MONTH, ACTION_RESET_MONTH -> {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                when (intent.action) {
                    // The offset may go negative or grow without bound. Example: from 0, two taps
                    // on prev give -2, and onUpdate then shows the month two months back.
                    ACTION_PREV_MONTH -> editor.putInt(PREF_MONTH_OFFSET, prefs.getInt(PREF_MONTH_OFFSET, 0) - 1)
                    ACTION_NEXT_MONTH -> editor.putInt(PREF_MONTH_OFFSET, prefs.getInt(PREF_MONTH_OFFSET, 0) + 1)
                    ACTION_RESET_MONTH -> editor.putInt(PREF_MONTH_OFFSET, 0)
                }
                editor.apply()
                val mgr = AppWidgetManager.getInstance(context)
                val ids = ReminderIntentFactory.getWidgetIds(mgr, context, CalendarWidget::class.java)
                if (ids.isNotEmpty()) onUpdate(context, mgr, ids)
            }
            // External time changes and the daily refresh bring the widget back to the current
            // month. They also reschedule the refresh for the next day.
            ACTION_REFRESH,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                prefs.edit().putInt(PREF_MONTH_OFFSET, 0).apply()
                val mgr = AppWidgetManager.getInstance(context)
                val ids = ReminderIntentFactory.getWidgetIds(mgr, context, CalendarWidget::class.java)
                if (ids.isNotEmpty()) onUpdate(context, mgr, ids)
                scheduleMidnight(context)
            }
        }
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
    }

    /**
     * The whole layout is rebuilt from scratch for each widget id, because RemoteViews are sent as
     * a full description.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (i in appWidgetIds.indices) {
            val views = RemoteViews(context.packageName, R.layout.month_layout)
            val theme = loadWidgetTheme(context)
            applyWidgetBg(views, R.id.root, theme)
            val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val weekInfo = widgetData.getString("weekInfo", "")
            val configJson = widgetData.getString("config", "")
            // A missing or empty config is read as an empty object, so every option falls back to
            // the default given in its opt call.
            val config = JSONObject(if (configJson.isNullOrEmpty()) "{}" else configJson)
            val hasMonth = config.optBoolean("showOtherMonth", true)
            val isCircle = widgetDaySelectionIsRoundedRect(config)
            val showWeeks = config.optBoolean("showWeeks", false)
            val weekStart = config.optInt("weekStart", 1)
            // Both custom bounds go through the same normalisation as parseConfigDate, so "null"
            // or blank values fall back to ISO numbering.
            val customWeekStart = normalizeConfigDate(config.optString("customWeekStartDate", null))
            val customWeekEnd = normalizeConfigDate(config.optString("customWeekEndDate", null))
            val calendar = java.util.Calendar.getInstance()
            val monthOffset = widgetData.getInt(PREF_MONTH_OFFSET, 0)
            if (monthOffset != 0) {
                // Calendar.add carries over year boundaries. Example: from January, an offset of
                // -1 gives December of the previous year.
                calendar.add(java.util.Calendar.MONTH, monthOffset)
            }
            // The pair holds the width and the height in dp. The width chooses the label form and
            // the visibility of the reset button and work-state tags, and the height sets the row
            // size below.
            val size = widgetSizeDp(context, appWidgetManager, appWidgetIds[i], 270, 192)
            val widgetWidthDp = size.first
            val widgetHeightDp = size.second
            val calYear = calendar.get(java.util.Calendar.YEAR)
            val calMonth = calendar.get(java.util.Calendar.MONTH) + 1

            // 1. 点击提示进入app
            views.setOnClickPendingIntent(
                R.id.tvTip, launchPI(context, Uri.parse("yxcalendar://message?type=calendar&homeWidget"))
            )

            // 2. 上一月、下一月、重置
            val prevIntent = ReminderIntentFactory.createActionIntent(context, ACTION_PREV_MONTH, CalendarWidget::class.java)
            val nextIntent = ReminderIntentFactory.createActionIntent(context, ACTION_NEXT_MONTH, CalendarWidget::class.java)
            val resetIntent = ReminderIntentFactory.createActionIntent(context, ACTION_RESET_MONTH, CalendarWidget::class.java)
            // Each action has its own request code, so the three PendingIntents stay separate.
            val pendingPrev = PendingIntent.getBroadcast(context, 22010, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val pendingNext = PendingIntent.getBroadcast(context, 22011, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val pendingReset = PendingIntent.getBroadcast(context, 22012, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_prev_month, pendingPrev)
            views.setOnClickPendingIntent(R.id.btn_next_month, pendingNext)
            views.setOnClickPendingIntent(R.id.tvMonth, pendingReset)
            views.setOnClickPendingIntent(R.id.tvReset, pendingReset)
            views.setTextColor(R.id.tvReset, theme.primary)
            views.setInt(
                R.id.tvReset,
                "setBackgroundResource",
                if (theme.isDark) R.drawable.bg_row_card_dark else R.drawable.bg_row_card,
            )
            // The reset button shows only while another month is displayed and the widget is at
            // least 200 dp wide.
            views.setViewVisibility(R.id.tvReset, if (monthOffset != 0 && widgetWidthDp >= 200) View.VISIBLE else View.GONE)

            // If no header data has been stored yet, the grid is hidden and the tip that opens the
            // app is shown instead.
            if (weekInfo == "") {
                views.setViewVisibility(R.id.llData, View.GONE)
                views.setViewVisibility(R.id.tvTip, View.VISIBLE)
            }else{
                try {
                    views.setViewVisibility(R.id.llData, View.VISIBLE)
                    views.setViewVisibility(R.id.tvTip, View.GONE)

                    val weeks: List<String> = Gson()
                        .fromJson(weekInfo, object : TypeToken<List<String?>?>() {}.type)
                    // 3. 周信息（周末单独高亮）
                    val weekTextColor = theme.secondary
                    for (i in 0 until weeks.size) {
                        // Headers for Saturday and Sunday, in Chinese, are drawn in red. Only the
                        // first seven entries have a target view, and any extra entries are
                        // ignored.
                        val weekTint = if (weeks[i] == "六" || weeks[i] == "日") {
                            0xFFE64D3D.toInt()
                        } else {
                            weekTextColor
                        }
                        when (i) {
                            0 -> {
                                views.setTextViewText(R.id.tvWeek1, weeks[i])
                                views.setTextColor(R.id.tvWeek1, weekTint)
                            }
                            1 -> {
                                views.setTextViewText(R.id.tvWeek2, weeks[i])
                                views.setTextColor(R.id.tvWeek2, weekTint)
                            }
                            2 -> {
                                views.setTextViewText(R.id.tvWeek3, weeks[i])
                                views.setTextColor(R.id.tvWeek3, weekTint)
                            }
                            3 -> {
                                views.setTextViewText(R.id.tvWeek4, weeks[i])
                                views.setTextColor(R.id.tvWeek4, weekTint)
                            }
                            4 -> {
                                views.setTextViewText(R.id.tvWeek5, weeks[i])
                                views.setTextColor(R.id.tvWeek5, weekTint)
                            }
                            5 -> {
                                views.setTextViewText(R.id.tvWeek6, weeks[i])
                                views.setTextColor(R.id.tvWeek6, weekTint)
                            }
                            6 -> {
                                views.setTextViewText(R.id.tvWeek7, weeks[i])
                                views.setTextColor(R.id.tvWeek7, weekTint)
                            }
                        }
                    }
                    views.setViewVisibility(
                        R.id.tvWeekNumHeader,
                        if (showWeeks) View.VISIBLE else View.GONE,
                    )

                    // 4. 月份：某年某月；窄列仅显示「某月」
                    val monthDesc = "${calYear}年${calMonth}月"
                    val monthLabel =
                        if (widgetWidthDp < 180) "${calMonth}月" else monthDesc
                    views.setContentDescription(R.id.tvMonth, monthDesc)
                    views.setTextViewText(R.id.tvMonth, monthLabel)
                    val monthHPad =
                        when {
                            widgetWidthDp < 180 -> 0
                            else -> dp(context, 8f)
                        }
                    views.setViewPadding(
                        R.id.tvMonth,
                        monthHPad,
                        0,
                        monthHPad,
                        0,
                    )

                    // 6. 日期
                    views.removeAllViews(R.id.calendar)
                    val todayTs = DateFormat.format("yyyyMMdd", java.util.Calendar.getInstance())
                    // The month key comes from the offset calendar, while todayTs always comes
                    // from the current date.
                    val monthTs = DateFormat.format("yyyyMM", calendar)
                    val monthJson: String? = widgetData.getString(monthTs.toString(), "")
                    Log.d("zephyr monthJson", "$monthTs $monthJson")
                    val monthDays: List<String> = Gson()
                        .fromJson(monthJson, object : TypeToken<List<String?>?>() {}.type)
                    var currentRow: RemoteViews? = null

                    var dayBeans: ArrayList<DayBean> = ArrayList<DayBean>()
                    var i = 0
                    // Each day key is looked up for its own JSON. A missing key falls back to
                    // "{}", which gives a bean with default fields. Today is flagged by comparing
                    // keys, and in-month is flagged by comparing the month number.
                    while (i < monthDays.size) {
                        val keyValue = monthDays[i]
                        val dayJson: String? = widgetData.getString(keyValue, "{}")
                        Log.d("zephyr dayJson", "$keyValue $dayJson")
                        val dayBean =
                            Gson().fromJson(dayJson, DayBean::class.java)
                        if (todayTs == keyValue) {
                            dayBean.setToday(true)
                        }
                        if (calMonth == dayBean.month_) {
                            dayBean.setInMonth(true)
                        }
                        dayBean.setKey_(keyValue)
                        dayBeans.add(dayBean)
                        i += 1
                    }
                    // The number of rows is rounded up. For example, 35 days give 5 rows and 36
                    // days give 6 rows.
                    val visibleRows = (dayBeans.size + 6) / 7
                    val calendarDetailDp =
                        calendarWidgetRowHeight(widgetHeightDp, 68, visibleRows)
                    var rowIndex = 0
                    // This index walks over days, not rows. A new row view starts at each multiple
                    // of seven, and every day is then added to the row most recently started.
                    while (rowIndex < dayBeans.size) {
                        if (rowIndex % 7 == 0) {
                            currentRow = RemoteViews(context.packageName, R.layout.row_week)
                            views.addView(R.id.calendar, currentRow)
                            if (showWeeks) {
                                val weekNum =
                                    rowWeekNumber(dayBeans, rowIndex, customWeekStart, customWeekEnd, weekStart)
                                currentRow.setViewVisibility(R.id.tv_week_num, View.VISIBLE)
                                currentRow.setTextViewText(R.id.tv_week_num, weekNum ?: "")
                                currentRow.setTextColor(R.id.tv_week_num, theme.primary)
                                // 略减水平缩放
                                currentRow.setFloat(R.id.tv_week_num, "setTextScaleX", 0.94f)
                            } else {
                                currentRow.setViewVisibility(R.id.tv_week_num, View.GONE)
                            }
                        }
                        val itemRemoteView = RemoteViews(
                            context.packageName,
                            R.layout.month_view_day_item
                        )
                        applyCalendarDetailTypography(itemRemoteView, calendarDetailDp)
                        val day: Int = dayBeans.get(rowIndex)!!.day_

                        itemRemoteView.setTextViewText(R.id.tv_day, day.toString())

                        // The first lunar day shows the lunar month name instead. For example,
                        // "初一" with lunarMonth_ "二" shows "二月". A non-empty starday_ replaces
                        // either text, and the result is cut to four characters to fit the cell.
                        var description = if (dayBeans.get(rowIndex)!!.lunarDay_ == "初一" && dayBeans.get(rowIndex)!!.lunarMonth_.isNotEmpty()) {
                            dayBeans.get(rowIndex)!!.lunarMonth_ + "月"
                        } else {
                            dayBeans.get(rowIndex)!!.lunarDay_
                        }
                        val starday = dayBeans.get(rowIndex)!!.starday_
                        if (starday.isNotEmpty()) {
                            description = starday
                        }
                        if (description.length > 4) {
                            description = description.take(4)
                        }
                        itemRemoteView.setTextViewText(R.id.tv_extra, description)

                        // INVISIBLE keeps the space of the tag, so day numbers stay aligned
                        // whether or not a tag is shown.
                        itemRemoteView.setViewVisibility(
                            R.id.tv_weekend,
                            when {
                                dayBeans.get(rowIndex)!!.workState_.isEmpty() -> View.INVISIBLE
                                widgetWidthDp < 200 -> View.INVISIBLE
                                calendarDetailDp < 22f -> View.INVISIBLE
                                else -> View.VISIBLE
                            }
                        )

                        itemRemoteView.setTextViewText(R.id.tv_weekend, dayBeans.get(rowIndex)!!.workState_)
                        itemRemoteView.setInt(R.id.tv_weekend, "setBackgroundResource",
                            if(dayBeans.get(rowIndex)!!.workState_ == "休"){
                                R.drawable.xiu
                            }else{
                                R.drawable.ban
                            }
                        )
                        // The hex literals are above the Int range, so they are Long values. For
                        // that reason, theme.primary is widened with a mask that keeps its bits,
                        // and toInt() restores it later. Example: -1 becomes 0xFFFFFFFF and
                        // converts back to -1.
                        var mainColor = if (!dayBeans.get(rowIndex)!!.isInMonth()) {
                            0xFFA7A7A7
                        } else if (dayBeans.get(rowIndex)!!.isToday) {
                            0xFF2B98F0
                        } else {
                            if (dayBeans.get(rowIndex)!!.isWeekend_) {
                                0xFFE53935
                            } else {
                                theme.primary.toLong() and 0xFFFFFFFF
                            }
                        }
                        var lunarColor = if (!dayBeans.get(rowIndex)!!.isInMonth()) {
                            0xFFA7A7A7
                        } else if (dayBeans.get(rowIndex)!!.isToday) {
                            0xFF2B98F0
                        } else {
                            if (dayBeans.get(rowIndex)!!.starday_.isEmpty()) {
                                theme.primary.toLong() and 0xFFFFFFFF
                            } else {
                                0xFF2B98F0
                            }
                        }
                        // The filled today marker and white text are used only when cells are at
                        // least 12 in size. Otherwise today keeps its blue text.
                        if (dayBeans[rowIndex]!!.isInMonth() && dayBeans[rowIndex]!!.isToday) {
                            if (calendarDetailDp >= 12f) {
                                mainColor = 0xFFFFFFFF
                                lunarColor = 0xFFFFFFFF
                                applyCalendarTodayMarker(itemRemoteView, isCircle)
                            }
                        }
                        itemRemoteView.setTextColor(
                            R.id.tv_day,
                            mainColor.toInt()
                        )
                        itemRemoteView.setTextColor(
                            R.id.tv_extra,
                            lunarColor.toInt()
                        )
                        // When days of other months are turned off, their cells become invisible
                        // rather than gone, so the seven-column grid stays aligned.
                        if(!hasMonth){
                            if(!dayBeans[rowIndex]!!.isInMonth()){
                                itemRemoteView.setViewVisibility(R.id.reDay, View.INVISIBLE)
                            }
                        }
                        currentRow?.addView(R.id.row_days, itemRemoteView)
                        val dayNum = dayBeans[rowIndex]!!.getKey_()
                        val yearTo = dayNum.substring(0, 4)
                        // Leading zeros are stripped for the deep link, and an all-zero part
                        // becomes "0". For example, "20240305" gives year=2024, month=3 and day=5.
                        val monthTo = dayNum.substring(4, 6).trimStart('0').ifEmpty { "0" }
                        val dayOfMonth = dayNum.substring(6, 8).trimStart('0').ifEmpty { "0" }
                        val uri = Uri.parse("yxcalendar://message?type=calendar&year=$yearTo&month=$monthTo&day=$dayOfMonth&homeWidget")
                        itemRemoteView.setOnClickPendingIntent(R.id.reDay, launchPI(context, uri))
                        rowIndex += 1
                    }
                }catch (ex: RuntimeException) {
                    views.setViewVisibility(R.id.llData, View.GONE)
                    views.setViewVisibility(R.id.tvTip, View.VISIBLE)
                }
            }
            views.setViewVisibility(R.id.iv_vip_badge, View.GONE)
            appWidgetManager.updateAppWidget(appWidgetIds[i], views)
            // Passes the dark flag that this render used for this widget id.
            WidgetThemeRefreshGuard.onWidgetRendered(context, appWidgetIds[i], theme.isDark)
        }
        // The daily refresh is rescheduled after every render, so the broadcast set up for the
        // next day does not depend on onEnabled alone.
        scheduleMidnight(context)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    private fun scheduleMidnight(context: Context) {
        scheduleWidgetDailyRefresh(
            context,
            PendingIntent.getBroadcast(
                context,
                REQ_CODE,
                ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, CalendarWidget::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ),
        )
    }
}
