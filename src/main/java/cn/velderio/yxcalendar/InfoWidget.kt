/*
 * Renders a home-screen info widget from values cached in the "HomeWidgetPreferences"
 * SharedPreferences: a clock, a header with date, weekday, lunar date and shichen, weather, the
 * next holiday, upcoming events, the nearest countdown, and quick-action buttons. Every entry
 * point (onUpdate, onReceive, onAppWidgetOptionsChanged) funnels into updateOne. updateOne picks a
 * layout from the widget height, fills a RemoteViews and pushes it to AppWidgetManager. Two alarms
 * carrying ACTION_REFRESH bring control back to onReceive so the date and shichen stay current: a
 * daily one handed to scheduleWidgetDailyRefresh and one at each odd hour. The holiday, event and
 * countdown builders prefer structured JSON lists and fall back to precomputed text only when no
 * entry has a complete date.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

/**
 * 信息看板小组件。
 *
 * 显示内容：
 * - 时钟、日期、星期、农历与时辰
 * - 天气
 * - 下一个节假日
 * - 近期事件汇总与最近倒数日
 * - 快捷入口按钮
 */
class InfoWidget : AppWidgetProvider() {

    companion object {
        private const val TAG = "InfoWidget"
        /**
         * The two alarms share one action, so these request codes are what keep their
         * PendingIntents distinct; with equal codes, scheduling one would replace the other and
         * cancelAlarm could not remove them separately.
         */
        private const val REQ_MIDNIGHT = 23001
        private const val REQ_SHICHEN = 23002
        /**
         * Both alarms carry this action. onReceive redraws on it and also reschedules the daily
         * alarm, so even the shichen alarm re-arms the daily one.
         */
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.INFO_WIDGET_REFRESH"

        /**
         * Indexed 0 = Sunday, matching DAY_OF_WEEK minus 1 as computed in updateOne.
         */
        private val WEEK_CN = arrayOf("日", "一", "二", "三", "四", "五", "六")

        /** 十二时辰 */
        private val SHICHEN = arrayOf(
            "子", "丑", "寅", "卯", "辰", "巳",
            "午", "未", "申", "酉", "戌", "亥",
        )

        /** 获取当前时辰（如 "子时"、"丑时"） */
        fun getShiChen(hour: Int): String {
            // Each shichen covers an odd hour plus the even hour after it. Hours 23 and 0 fall
            // outside 1..22 and give index 0 (子). Hour 1 gives (1+1)/2 = 1 and hour 2 gives 3/2 =
            // 1, both 丑. Hour 22 gives 23/2 = 11 (亥).
            val idx = if (hour in 1..22) (hour + 1) / 2 else 0
            return SHICHEN[idx] + "时"
        }

        /** 根据天气图标代码返回对应的 drawable 资源 ID（PNG 加载失败时使用） */
        fun weaImgToDrawable(weaImg: String): Int {
            // Branches are tried top to bottom and the first substring match wins, so "yun" maps
            // to cloudy even though it also contains "yu". Matching is case-sensitive, and
            // updateOne lowercases the code first. An empty or unknown code falls through to
            // sunny.
            return when {
                weaImg.contains("sun") || weaImg.contains("qing") -> R.drawable.ic_weather_sunny
                weaImg.contains("cloud") || weaImg.contains("yun") -> R.drawable.ic_weather_cloudy
                weaImg.contains("overcast") || weaImg.contains("yin") -> R.drawable.ic_weather_overcast
                weaImg.contains("rain") || weaImg.contains("yu") -> R.drawable.ic_weather_rain
                weaImg.contains("snow") || weaImg.contains("xue") -> R.drawable.ic_weather_snow
                weaImg.contains("thunder") || weaImg.contains("lei") -> R.drawable.ic_weather_thunder
                weaImg.contains("fog") || weaImg.contains("wu") -> R.drawable.ic_weather_fog
                weaImg.contains("sand") || weaImg.contains("sha") -> R.drawable.ic_weather_sand
                else -> R.drawable.ic_weather_sunny
            }
        }

        /** 将 weaImg 图标代码映射为 assets PNG 路径并加载 Bitmap（Flutter assets/images/weather/） */
        fun weaImgToBitmap(context: Context, weaImg: String): Bitmap? {
            // PNG 文件名映射（对应 Flutter assets/images/weather/ 文件名）
            val assetName = when {
                // This uses the same first-match order as weaImgToDrawable, but it yields asset
                // file names and adds a hail case that the drawable mapping lacks.
                weaImg.contains("sun") || weaImg.contains("qing") -> "qing"
                weaImg.contains("cloud") || weaImg.contains("yun") -> "yun"
                weaImg.contains("overcast") || weaImg.contains("yin") -> "yin"
                weaImg.contains("rain") || weaImg.contains("yu") -> "yu"
                weaImg.contains("snow") || weaImg.contains("xue") -> "xue"
                weaImg.contains("thunder") || weaImg.contains("lei") -> "lei"
                weaImg.contains("fog") || weaImg.contains("wu") -> "wu"
                weaImg.contains("sand") || weaImg.contains("sha") || weaImg.contains("shachen") -> "shachen"
                weaImg.contains("bingbao") || weaImg.contains("hail") -> "bingbao"
                else -> "qing"
            }

            // Step 1: inJustDecodeBounds 读取图片尺寸
            val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Any Throwable from opening or decoding, including a missing asset or running out of
            // memory, yields null, and updateOne then falls back to weaImgToDrawable. The first
            // decode sets inJustDecodeBounds, so it returns no bitmap and only fills outWidth and
            // outHeight.
            return try {
                context.assets.open("flutter_assets/assets/images/weather/$assetName.png").use { inputStream ->
                    BitmapFactory.decodeStream(inputStream, null, boundsOpts)
                }
                // Step 2: 按 128 像素计算 inSampleSize
                val sampleSize = maxOf(1, maxOf(boundsOpts.outWidth, boundsOpts.outHeight) / 128)
                val decodeOpts = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // The asset is opened a second time because the bounds pass consumed the first
                // stream; use closes each stream after its pass.
                context.assets.open("flutter_assets/assets/images/weather/$assetName.png").use { inputStream ->
                    BitmapFactory.decodeStream(inputStream, null, decodeOpts)
                }
            } catch (_: Throwable) {
                null
            }
        }
    }

    // AlarmManager 辅助
    private fun alarmPI(ctx: Context, action: String, reqCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            reqCode,
            Intent(ctx, InfoWidget::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun scheduleMidnight(ctx: Context) {
        // The daily alarm always uses REQ_MIDNIGHT, so each call builds an equal PendingIntent and
        // replaces any pending one instead of stacking another.
        val pi = alarmPI(ctx, ACTION_REFRESH, REQ_MIDNIGHT)
        scheduleWidgetDailyRefresh(ctx, pi)
    }

    /** 预约下一个时辰交替时刻刷新（每 2 小时，奇数时跳转） */
    private fun scheduleNextShiChen(ctx: Context) {
        // The next boundary is the next odd hour. At 14:30 the hour is even, so the trigger is
        // 15:00:10 today. At 15:05 the hour is odd, so it is 17:00:10. At 23:xx the computed 25
        // wraps to 01:00:10 the next day. The trigger lands ten seconds past the hour.
        val cal = java.util.Calendar.getInstance()
        val curHour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        // 下一个时辰交替点：奇数时（1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23）
        val nextHour = if (curHour % 2 == 0) curHour + 1 else curHour + 2
        val triggerCal = Calendar.getInstance().apply {
            if (nextHour >= 24) {
                add(java.util.Calendar.DAY_OF_MONTH, 1)
                set(java.util.Calendar.HOUR_OF_DAY, nextHour - 24)
            } else {
                set(java.util.Calendar.HOUR_OF_DAY, nextHour)
            }
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 10)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        // The fixed REQ_SHICHEN code means each call replaces the previous shichen alarm rather
        // than adding a new one.
        val pi = alarmPI(ctx, ACTION_REFRESH, REQ_SHICHEN)
        scheduleWidgetAlarm(ctx, triggerCal.timeInMillis, pi)
    }

    /**
     * This rebuilds a PendingIntent with the same component, action and request code as the
     * scheduled one. The AlarmManager matches on those, so the cancel hits the alarm set earlier.
     */
    private fun cancelAlarm(ctx: Context, action: String, reqCode: Int) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(alarmPI(ctx, action, reqCode))
    }

    /**
     * A resize can move the height across the 133 dp and 145 dp thresholds in resolveLayoutSpec,
     * so the widget is redrawn to switch layouts. Failures are only logged.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        try { updateOne(context, appWidgetManager, appWidgetId) } catch (e: Exception) {
            Log.e(TAG, "onAppWidgetOptionsChanged[$appWidgetId] failed", e)
        }
    }

    /**
     * This runs when the first instance is placed, so both refresh alarms are armed once for all
     * instances.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
        scheduleNextShiChen(context)
    }

    /**
     * This runs when the last instance is removed. It cancels both alarms with the same action and
     * request codes used to schedule them.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        cancelAlarm(context, ACTION_REFRESH, REQ_MIDNIGHT)
        cancelAlarm(context, ACTION_REFRESH, REQ_SHICHEN)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts, such as the update broadcast, to
        // onUpdate and the other callbacks before the custom handling below.
        super.onReceive(context, intent)
        val action = intent.action ?: return
        if (action == ACTION_REFRESH ||
            action == Intent.ACTION_DATE_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_BOOT_COMPLETED ||
            action == "cn.velderio.yxcalendar.action.ACTION_REFRESH_INFO_WIDGET"
        ) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(
                ComponentName(context, InfoWidget::class.java),
            )
            // Each instance is redrawn separately, so one failing widget does not stop the rest.
            for (id in ids) {
                try { updateOne(context, mgr, id) } catch (e: Exception) {
                    Log.e(TAG, "onReceive updateOne[$id] failed", e)
                }
            }
            // Only the alarm action and a date change re-arm the daily alarm. Time, timezone and
            // boot broadcasts redraw without touching it.
            if (action == ACTION_REFRESH || action == Intent.ACTION_DATE_CHANGED) {
                scheduleMidnight(context)
            }
            // 每个广播都重新预约下一个时辰（确保时辰交替时自动刷新）
            scheduleNextShiChen(context)
        }
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            // When a normal render throws, the instance falls back to the full layout with the
            // main content hidden and only tv_tip shown. If even that fails, the widget keeps
            // whatever it showed before.
            try { updateOne(context, mgr, id) } catch (e: Exception) {
                Log.e(TAG, "onUpdate[$id] failed", e)
                // 渲染失败时显示提示文本
                try {
                    val views = RemoteViews(context.packageName, R.layout.info_widget_layout)
                    val tc = loadWidgetTheme(context)
                    val readableSecondary = readableSecondaryColor(tc)
                    applyWidgetBg(views, R.id.root, tc)
                    views.setViewVisibility(R.id.ll_main, android.view.View.GONE)
                    views.setViewVisibility(R.id.tv_tip, android.view.View.VISIBLE)
                    views.setTextColor(R.id.tv_tip, readableSecondary)
                    mgr.updateAppWidget(id, views)
                    WidgetThemeRefreshGuard.onWidgetRendered(context, id, tc.isDark)
                } catch (_: Exception) { /* 完全无法渲染，放弃 */ }
            }
        }
        // Both alarms are re-armed after every update pass, whether or not any instance rendered.
        scheduleMidnight(context)
        scheduleNextShiChen(context)
    }

    private fun updateOne(context: Context, mgr: AppWidgetManager, id: Int) {
        val layoutSpec = resolveLayoutSpec(context, mgr, id)
        // The compact layout is chosen only for heights in 1..144 dp, as decided by
        // resolveLayoutSpec.
        val layoutId = if (layoutSpec.compact) R.layout.info_widget_layout_compact else R.layout.info_widget_layout

        val views = RemoteViews(context.packageName, layoutId)
        val tc = loadWidgetTheme(context)
        val readablePrimary = tc.primary
        val readableSecondary = readableSecondaryColor(tc)
        val readableTertiary = readableTertiaryColor(tc)
        val readableAccentSecondary = readableAccentSecondaryColor(tc)
        val quickActionIconColor = quickActionIconColor(tc)
        val dividerColor = subtleDividerColor(tc)
        applyWidgetBg(views, R.id.root, tc)
        // Top and bottom padding come from the layout spec. Horizontal padding stays at 14 dp, and
        // it may be overwritten further down when quick actions are hidden.
        views.setViewPadding(
            R.id.ll_main,
            dp(context, 14f),
            dp(context, layoutSpec.paddingTopDp),
            dp(context, 14f),
            dp(context, layoutSpec.paddingBottomDp),
        )

        val cal = java.util.Calendar.getInstance()

        // 读取 config 缓存
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // A missing or unparsable config becomes an empty object, so every opt call below falls
        // back to its default: seconds off, weather shown, quick actions shown.
        val configStr = prefs.getString("config", null) ?: "{}"
        val config = runCatching { JSONObject(configStr) }.getOrElse { JSONObject() }

        val showSeconds = config.optBoolean("widgetShowSeconds", false)
        // These call setFormat12Hour and setFormat24Hour on tv_time through RemoteViews, so that
        // view must have those methods, as TextClock does.
        views.setCharSequence(R.id.tv_time, "setFormat12Hour", if (showSeconds) "hh:mm:ss" else "hh:mm")
        views.setCharSequence(R.id.tv_time, "setFormat24Hour", if (showSeconds) "HH:mm:ss" else "HH:mm")
        // With seconds shown the clock shrinks to 38 sp. Otherwise it is 50 sp in the compact
        // layout and 52 sp in the full one.
        views.setTextViewTextSize(R.id.tv_time, TypedValue.COMPLEX_UNIT_SP, if (showSeconds) 38f else if (layoutSpec.compact) 50f else 52f)

        val year = cal.get(java.util.Calendar.YEAR)
        val month = cal.get(java.util.Calendar.MONTH) + 1
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0..6 for WEEK_CN.
        val weekOfDay = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1 // 0=Sunday
        val currentHour = cal.get(java.util.Calendar.HOUR_OF_DAY)

        // 农历信息：以 yyyyMMdd 为键存储的 JSON
        val dateKey = String.format("%04d%02d%02d", year, month, day)
        // Lunar data is stored under a zero-padded yyyyMMdd key; month 3, day 7 ends in "0307".
        // The same key is compared with the weather's "date" below.
        val lunarRaw = prefs.getString(dateKey, "") ?: ""

        // 解析农历
        var lunarMonth = ""
        var lunarDay = ""
        // If the stored JSON is malformed, runCatching swallows the error and both lunar fields
        // stay empty, so the header simply omits the lunar part.
        if (lunarRaw.isNotEmpty()) {
            runCatching {
                val json = JSONObject(lunarRaw)
                lunarMonth = json.optString("lunarMonth", "")
                lunarDay = json.optString("lunarDay", "")
            }
        }

        // 时辰：根据当前小时计算（名称中已带"时"字）
        val timeSlot = getShiChen(currentHour)

        val weekDateText = "周" + WEEK_CN[weekOfDay]

        // 月日
        val monthDayText = String.format("%02d月%02d日", month, day)

        // 农历日期：农历月+农历日
        val lunarDateText = when {
            // With both parts present this gives lunarMonth + "月" + lunarDay. A day alone is shown
            // as is, while a month without a day shows nothing.
            lunarMonth.isNotEmpty() && lunarDay.isNotEmpty() -> "${lunarMonth}月$lunarDay"
            lunarDay.isNotEmpty()  -> lunarDay
            else                   -> ""
        }

        // 顶栏：月日、星期、农历日期、时辰
        val headerParts = mutableListOf<String>()
        // The header has three parts without lunar data and four with it, joined by two spaces.
        headerParts.add(monthDayText)
        headerParts.add(weekDateText)
        if (lunarDateText.isNotEmpty()) headerParts.add(lunarDateText)
        headerParts.add(timeSlot)
        views.setTextViewText(
            R.id.tv_date_header,
            headerParts.joinToString("  "), // 两个空格分隔
        )
        views.setTextColor(R.id.tv_date_header, readableSecondary)
        views.setTextColor(R.id.tv_time, readablePrimary)

        // ── 天气数据 ──
        val weatherJson = prefs.getString("weatherData", "") ?: ""
        val showWeather = config.optBoolean("showWeather", true)
        // Weather is drawn only if the user has not turned it off and a cached payload exists.
        // Otherwise both weather views are collapsed further down.
        val weatherHasData = showWeather && weatherJson.isNotEmpty()

        if (weatherHasData) {
            try {
                val wd = JSONObject(weatherJson)
                val weatherDate = wd.optString("date")
                // Weather cached for another day is never shown. The throw lands in the catch
                // below, which hides the weather views.
                if (weatherDate != dateKey) throw IllegalArgumentException("Weather belongs to a different day")
                var tem = wd.optString("tem", "")           // 当前温度
                val wea = wd.optString("wea", "")           // 天气描述
                val weaImg = wd.optString("weaImg", "")     // 天气图标代码
                var tem1 = wd.optString("tem1", "")         // 最高温
                var tem2 = wd.optString("tem2", "")         // 最低温
                val city = wd.optString("city", "")
                val air = wd.optString("air", "")           // 空气质量
                val airLevel = wd.optString("airLevel", "") // 空气等级
                val win = wd.optString("win", "")           // 风向
                val winSpeed = wd.optString("winSpeed", "") // 风力

                // Without a current temperature, the icon block and detail line are hidden even if
                // other weather fields are present.
                if (tem.isNotEmpty()) {
                    // 有当前温度 => 显示图标 + 当前温度 + 描述
                    val iconCode = weaImg.lowercase()

                    // 尝试加载本地 PNG 图标
                    val pngBitmap = weaImgToBitmap(context, iconCode)
                    if (pngBitmap != null) {
                        views.setImageViewBitmap(R.id.iv_weather_icon, pngBitmap)
                    } else {
                        // PNG 加载失败时回退到 drawable 资源
                        views.setImageViewResource(R.id.iv_weather_icon, weaImgToDrawable(iconCode))
                    }

                    // 温度处理：为数值时取整显示
                    var temClean = tem
                    // Numeric temperatures are rounded half-up to whole degrees, so "23.6" becomes
                    // "24". A non-numeric value is shown unchanged.
                    val temNum = temClean.toDoubleOrNull()
                    if (temNum != null) {
                        temClean = String.format("%.0f", temNum)
                    }
                    // This yields text such as "24° " followed by the weather description.
                    views.setTextViewText(R.id.tv_weather_cur, "$temClean°" + " " + wea)

                    views.setTextColor(R.id.tv_weather_cur, readableSecondary)
                    views.setViewVisibility(R.id.ll_weather_icon_block, android.view.View.VISIBLE)

                    // Parts are appended with two-space gaps and trimmed at the end. With all
                    // fields present the result reads city, then low/high (tem2/tem1) such as
                    // "18/26°", then airLevel with air in brackets such as "良[45]", then wind
                    // direction followed directly by wind speed.
                    val detailParts = StringBuilder()
                    if (city.isNotEmpty()) detailParts.append(city).append("  ")
                    if (tem1.isNotEmpty() && tem2.isNotEmpty()) {
                        val tem1Num = tem1.toDoubleOrNull()
                        if (tem1Num != null) tem1 = String.format("%.0f", tem1Num)
                        val tem2Num = tem2.toDoubleOrNull()
                        if (tem2Num != null) tem2 = String.format("%.0f", tem2Num)
                        detailParts.append("$tem2/$tem1°  ")
                    }
                    if (airLevel.isNotEmpty()) {
                        detailParts.append(airLevel)
                        if (air.isNotEmpty()) detailParts.append("[$air]")
                        detailParts.append("  ")
                    }
                    if (win.isNotEmpty()) {
                        detailParts.append(win)
                        if (winSpeed.isNotEmpty()) detailParts.append(winSpeed)
                    }
                    val detailText = detailParts.toString().trimEnd()
                    // In the compact layout a hidden detail line is INVISIBLE so its space stays
                    // reserved; in the full layout it is collapsed. The 1..132 dp spec disables
                    // the detail line regardless of content.
                    if (detailText.isNotEmpty() && layoutSpec.showWeatherDetail) {
                        views.setTextViewText(R.id.tv_weather_detail, detailText)
                        views.setTextColor(R.id.tv_weather_detail, readableTertiary)
                        views.setViewVisibility(R.id.tv_weather_detail, android.view.View.VISIBLE)
                    } else {
                        views.setViewVisibility(
                            R.id.tv_weather_detail,
                            if (layoutSpec.compact) android.view.View.INVISIBLE else android.view.View.GONE,
                        )
                    }
                } else {
                    views.setViewVisibility(R.id.ll_weather_icon_block, android.view.View.GONE)
                    views.setViewVisibility(R.id.tv_weather_detail, android.view.View.GONE)
                }
            } catch (_: Throwable) {
                views.setViewVisibility(R.id.ll_weather_icon_block, android.view.View.GONE)
                views.setViewVisibility(R.id.tv_weather_detail, android.view.View.GONE)
            }
        } else {
            views.setViewVisibility(R.id.ll_weather_icon_block, android.view.View.GONE)
            views.setViewVisibility(R.id.tv_weather_detail, android.view.View.GONE)
        }

        // This returns an empty string when nothing upcoming is found, which collapses the holiday
        // row.
        val nextHolidayText = buildNextHolidayText(prefs, cal)
        if (nextHolidayText.isNotEmpty()) {
            views.setTextViewText(R.id.tv_next_holiday, nextHolidayText)
            views.setTextColor(R.id.tv_next_holiday, readableAccentSecondary)
            views.setViewVisibility(R.id.tv_next_holiday, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.tv_next_holiday, android.view.View.GONE)
        }

        val todayEventsText = buildInfoSummaryText(prefs, cal)
        val countdownText = buildNearestCountdownText(prefs, cal)
        // If only the countdown has text, the events row turns INVISIBLE instead of GONE. It keeps
        // its space so the countdown line stays in place; with both empty, the row collapses.
        if (todayEventsText.isNotEmpty()) {
            views.setTextViewText(R.id.tv_today_events, todayEventsText)
            views.setTextColor(R.id.tv_today_events, readablePrimary)
            views.setViewVisibility(R.id.tv_today_events, android.view.View.VISIBLE)
        } else if (countdownText.isNotEmpty()) {
            // 仅倒数日有内容：事件行保留为不可见占位
            views.setTextViewText(R.id.tv_today_events, "")
            views.setViewVisibility(R.id.tv_today_events, android.view.View.INVISIBLE)
        } else {
            views.setViewVisibility(R.id.tv_today_events, android.view.View.GONE)
        }

        if (countdownText.isNotEmpty()) {
            views.setTextViewText(R.id.tv_nearest_countdown, countdownText)
            views.setTextColor(R.id.tv_nearest_countdown, readableAccentSecondary)
            views.setViewVisibility(R.id.tv_nearest_countdown, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.tv_nearest_countdown, android.view.View.GONE)
        }

        views.setViewVisibility(R.id.ll_main, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.tv_tip, android.view.View.GONE)

        val showVipBadge = shouldShowVipBadge(context)
        if (showVipBadge) {
            views.setImageViewResource(R.id.iv_vip_badge, R.drawable.ic_shield)
        }
        views.setViewVisibility(R.id.iv_vip_badge, if (showVipBadge) android.view.View.VISIBLE else android.view.View.GONE)
        // Quick actions need both the config flag and a layout spec that allows them. In
        // resolveLayoutSpec only the non-compact band passes true in that position.
        val showQuickActions = config.optBoolean("infoShowQuickActions", true) && layoutSpec.showQuickActions
        val quickActionsVisibility = if (showQuickActions) android.view.View.VISIBLE else android.view.View.GONE
        views.setViewVisibility(R.id.iv_quick_actions_divider, quickActionsVisibility)
        views.setViewVisibility(R.id.ll_quick_actions, quickActionsVisibility)
        views.setInt(R.id.iv_quick_actions_divider, "setBackgroundColor", dividerColor)
        // A full layout without quick actions gets uniform 14 dp padding, replacing the spec's top
        // and bottom values set earlier.
        if (!showQuickActions && !layoutSpec.compact) {
            views.setViewPadding(
                R.id.ll_main,
                dp(context, 14f),
                dp(context, 14f),
                dp(context, 14f),
                dp(context, 14f),
            )
        }

        views.setImageViewResource(R.id.iv_btn_calendar, R.drawable.ic_widget_calendar)
        views.setImageViewResource(R.id.iv_btn_todo, R.drawable.ic_widget_todo)
        views.setImageViewResource(R.id.iv_btn_birthday, R.drawable.ic_widget_birthday)
        views.setImageViewResource(R.id.iv_btn_remember, R.drawable.ic_widget_remember)
        views.setImageViewResource(R.id.iv_btn_countdown, R.drawable.ic_widget_countdown)
        views.setImageViewResource(R.id.iv_btn_upcoming, R.drawable.ic_widget_upcoming)

        // The same tint goes to all six buttons. It comes from quickActionIconColor, which blends
        // secondary only slightly toward primary.
        views.setInt(R.id.iv_btn_calendar, "setColorFilter", quickActionIconColor)
        views.setInt(R.id.iv_btn_todo, "setColorFilter", quickActionIconColor)
        views.setInt(R.id.iv_btn_birthday, "setColorFilter", quickActionIconColor)
        views.setInt(R.id.iv_btn_remember, "setColorFilter", quickActionIconColor)
        views.setInt(R.id.iv_btn_countdown, "setColorFilter", quickActionIconColor)
        views.setInt(R.id.iv_btn_upcoming, "setColorFilter", quickActionIconColor)

        // 点击交互：日历区域 → 日历页，快捷按钮 → 对应页面，天气 → 天气页
        views.setOnClickPendingIntent(
            R.id.ll_main,
            launchPI(context, Uri.parse("yxcalendar://message?type=calendar&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.ll_weather_icon_block,
            launchPI(context, Uri.parse("yxcalendar://message?type=weather&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.tv_weather_detail,
            launchPI(context, Uri.parse("yxcalendar://message?type=weather&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.iv_btn_calendar,
            launchPI(context, Uri.parse("yxcalendar://message?type=calendar&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.iv_btn_todo,
            launchPI(context, Uri.parse("yxcalendar://message?type=todo&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.iv_btn_birthday,
            launchPI(context, Uri.parse("yxcalendar://message?type=birthday&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.iv_btn_remember,
            launchPI(context, Uri.parse("yxcalendar://message?type=remember&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.iv_btn_countdown,
            launchPI(context, Uri.parse("yxcalendar://message?type=countdown&homeWidget")),
        )
        views.setOnClickPendingIntent(
            R.id.iv_btn_upcoming,
            launchPI(context, Uri.parse("yxcalendar://message?type=upcoming&homeWidget")),
        )

        // The render is pushed first. WidgetThemeRefreshGuard is then told which theme mode (dark
        // or light) this instance was drawn with.
        mgr.updateAppWidget(id, views)
        WidgetThemeRefreshGuard.onWidgetRendered(context, id, tc.isDark)
    }

    private fun resolveLayoutSpec(
        context: Context,
        mgr: AppWidgetManager,
        widgetId: Int,
    ): InfoWidgetLayoutSpec {
        // Only the height from widgetSizeDp is used. The width is discarded.
        val (_, heightDp) = widgetSizeDp(
            context,
            mgr,
            widgetId,
            270,
            145,
        )

        // There are three height bands. Heights 1..132 dp and 133..144 dp give the two specs whose
        // first argument is true. Anything else, including 145 dp and above and any value outside
        // 1..144 such as 0, gives the remaining spec.
        return when {
            heightDp in 1..132 -> InfoWidgetLayoutSpec(
                true,
                false,
                false,
                8f,
                6f,
            )
            heightDp in 133..144 -> InfoWidgetLayoutSpec(
                true,
                true,
                false,
                8f,
                4f,
            )
            else -> InfoWidgetLayoutSpec(
                false,
                true,
                true,
                12f,
                8f,
            )
        }
    }

    /**
     * Upcoming dated events are grouped into at most two day groups, and consecutive events with
     * the same day label are merged. For example, today A, today B, tomorrow C and a day-after D
     * give "[今天] A B [明天] C"; D is dropped when a third label appears. Merging only joins adjacent
     * entries, so the stored order decides the grouping.
     */
    private fun buildInfoSummaryText(prefs: SharedPreferences, today: Calendar): String {
        val todayStart = startOfDayCalendar(
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH) + 1,
            today.get(Calendar.DAY_OF_MONTH),
        )
        val eventsText = prefs.getString("todayEventsText", "") ?: ""
        val eventsJsonStr = prefs.getString("infoSummaryEvents", "[]") ?: "[]"
        val events = parseInfoSummaryEvents(eventsJsonStr)

        // With no parsable events, the precomputed todayEventsText is returned as is.
        if (events.isEmpty()) return eventsText

        val hasStructuredDates = events.any {
            it.year > 0 && it.month > 0 && it.day > 0
        }
        val groupedDates = mutableListOf<String>()
        val groupedTitles = mutableListOf<MutableList<String>>()

        for (event in events) {
            // Undated entries (null) and past entries are skipped without counting toward the two
            // groups.
            val daysFromToday = daysUntil(todayStart, event.year, event.month, event.day) ?: continue
            if (daysFromToday < 0) continue

            val dateLabel = summaryDayLabel(daysFromToday)

            // 合并同一天的事件
            if (groupedDates.isNotEmpty() && groupedDates.last() == dateLabel) {
                groupedTitles.last().add(event.title)
                continue
            }

            if (groupedDates.size >= 2) break

            groupedDates.add(dateLabel)
            groupedTitles.add(mutableListOf(event.title))
        }

        // If no entry qualifies, the fallback text is used only when no entry had a complete date.
        // If dated entries exist but are all past, the row is empty rather than showing stale
        // text.
        if (groupedDates.isEmpty()) return if (hasStructuredDates) "" else eventsText

        return groupedDates.indices.joinToString(" ") { index ->
            val dateLabel = groupedDates[index]
            val titles = groupedTitles[index].joinToString(" ")
            "[$dateLabel] $titles"
        }
    }

    /**
     * This returns the first entry, in stored order, dated today or later; it does not compare
     * entries, so the list order decides which one is "nearest". An entry 5 days away titled T
     * gives "T·5天", and one due today gives "T·今天".
     */
    private fun buildNearestCountdownText(prefs: SharedPreferences, today: Calendar): String {
        val todayStart = startOfDayCalendar(
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH) + 1,
            today.get(Calendar.DAY_OF_MONTH),
        )
        val nearestText = prefs.getString("nearestCountdownText", "") ?: ""
        val eventsJsonStr = prefs.getString("countdownInfo", "[]") ?: "[]"
        val events = parseCountdownEvents(eventsJsonStr)
        if (events.isEmpty()) return nearestText

        val hasStructuredDates = events.any {
            it.year > 0 && it.month > 0 && it.day > 0
        }

        // 找第一个未过的
        for (event in events) {
            val daysUntil = daysUntil(todayStart, event.year, event.month, event.day) ?: continue
            if (daysUntil < 0) continue
            return "${event.title}·${countdownDayLabel(daysUntil)}"
        }

        return if (hasStructuredDates) "" else nearestText
    }

    /** 解析 countdownInfo JSON 为 InfoCountdownEvent 列表 */
    private fun parseCountdownEvents(jsonStr: String): List<InfoCountdownEvent> {
        // Each array element may be a JSON object or a string holding JSON. Other types and blank
        // strings become an empty object, which is dropped because its title is empty. A malformed
        // string element throws, and runCatching then returns an empty list for the whole array. A
        // missing year, month or day defaults to 0, which daysUntil treats as undated.
        return runCatching {
            val array = JSONArray(jsonStr)
            val result = mutableListOf<InfoCountdownEvent>()
            for (i in 0 until array.length()) {
                val json = array.opt(i).run {
                    if (this is JSONObject) this else if (this is String) this.let {
                        if (it.isNotBlank()) JSONObject(it) else JSONObject()
                    } else JSONObject()
                }
                val title = json.optString("title", "").trim()
                if (title.isNotEmpty()) {
                    result += InfoCountdownEvent(
                        title = title,
                        year = json.optInt("year", 0),
                        month = json.optInt("month", 0),
                        day = json.optInt("day", 0),
                    )
                }
            }
            result.toList()
        }.getOrDefault(emptyList())
    }

    /** 解析 holidayInfo JSON 为 InfoHolidayEvent 列表 */
    private fun parseHolidayEvents(jsonStr: String): List<InfoHolidayEvent> {
        // This parses in the same way as parseCountdownEvents, so one malformed string element
        // empties the whole holiday list.
        return runCatching {
            val array = JSONArray(jsonStr)
            val result = mutableListOf<InfoHolidayEvent>()
            for (i in 0 until array.length()) {
                val json = array.opt(i).run {
                    if (this is JSONObject) this else if (this is String) this.let {
                        if (it.isNotBlank()) JSONObject(it) else JSONObject()
                    } else JSONObject()
                }
                val title = json.optString("title", "").trim()
                if (title.isNotEmpty()) {
                    result += InfoHolidayEvent(
                        title = title,
                        year = json.optInt("year", 0),
                        month = json.optInt("month", 0),
                        day = json.optInt("day", 0),
                    )
                }
            }
            result.toList()
        }.getOrDefault(emptyList())
    }

    /**
     * This uses the same first-not-past rule as buildNearestCountdownText. It falls back to
     * nextHolidayText only when the list is empty or has no fully dated entry.
     */
    private fun buildNextHolidayText(prefs: SharedPreferences, today: Calendar): String {
        val todayStart = startOfDayCalendar(
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH) + 1,
            today.get(Calendar.DAY_OF_MONTH),
        )
        val nextHolidayText = prefs.getString("nextHolidayText", "") ?: ""
        val eventsJsonStr = prefs.getString("holidayInfo", "[]") ?: "[]"
        val events = parseHolidayEvents(eventsJsonStr)
        if (events.isEmpty()) return nextHolidayText

        val hasStructuredDates = events.any {
            it.year > 0 && it.month > 0 && it.day > 0
        }

        for (event in events) {
            val daysUntil = daysUntil(todayStart, event.year, event.month, event.day) ?: continue
            if (daysUntil < 0) continue
            return "${event.title}·${countdownDayLabel(daysUntil)}"
        }

        return if (hasStructuredDates) "" else nextHolidayText
    }

    private fun parseInfoSummaryEvents(jsonStr: String): List<InfoSummaryEvent> {
        // This parses in the same way as the countdown and holiday parsers, producing the events
        // for buildInfoSummaryText.
        return runCatching {
            val array = JSONArray(jsonStr)
            val result = mutableListOf<InfoSummaryEvent>()
            for (i in 0 until array.length()) {
                val json = array.opt(i).run {
                    if (this is JSONObject) this else if (this is String) this.let {
                        if (it.isNotBlank()) JSONObject(it) else JSONObject()
                    } else JSONObject()
                }
                val title = json.optString("title", "").trim()
                if (title.isNotEmpty()) {
                    result += InfoSummaryEvent(
                        title = title,
                        year = json.optInt("year", 0),
                        month = json.optInt("month", 0),
                        day = json.optInt("day", 0),
                    )
                }
            }
            result.toList()
        }.getOrDefault(emptyList())
    }

    private fun startOfDayCalendar(year: Int, month: Int, day: Int): Calendar {
        // A Calendar from getInstance is lenient, so out-of-range parts roll over instead of
        // failing. Day 30 of month 2 resolves into March. Time fields are zeroed so that day
        // differences compare midnights.
        return Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    private fun daysUntil(todayStart: Calendar, year: Int, month: Int, day: Int): Int? {
        // A zero or negative part marks the entry as undated. Returning null makes every caller
        // skip it.
        if (year <= 0 || month <= 0 || day <= 0) return null
        val targetStart = runCatching {
            startOfDayCalendar(year, month, day)
        }.getOrNull() ?: return null
        // The difference is counted in whole days, rounded so that a 23- or 25-hour daylight-saving
        // day counts as one. A target three days ahead gives 259,200,000 ms, which is 3. Past dates
        // give negative values.
        return Math.round((targetStart.timeInMillis - todayStart.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble()).toInt()
    }

    /**
     * Zero days reads 今天. Any other count N reads "N天"; callers never pass negatives.
     */
    private fun countdownDayLabel(days: Int): String {
        return when {
            days == 0 -> "今天"
            else -> "${days}天"
        }
    }

    /**
     * 0, 1 and 2 days get word labels. From 3 on the label is "N天后", for example "5天后".
     */
    private fun summaryDayLabel(days: Int): String {
        return when {
            days == 0 -> "今天"
            days == 1 -> "明天"
            days == 2 -> "后天"
            else -> "${days}天后"
        }
    }

    /**
     * Each readable colour moves secondary toward primary by a fixed ratio, with smaller ratios
     * for dark themes. For a channel of 100 moving to 200, a ratio of 0.12 gives 112 and a ratio
     * of 0.04 gives 104.
     */
    private fun quickActionIconColor(tc: WidgetThemeColors): Int =
        blendColor(tc.secondary, tc.primary, if (tc.isDark) 0.04f else 0.12f)

    private fun readableSecondaryColor(tc: WidgetThemeColors): Int =
        blendColor(tc.secondary, tc.primary, if (tc.isDark) 0.2f else 0.32f)

    private fun readableTertiaryColor(tc: WidgetThemeColors): Int =
        blendColor(tc.secondary, tc.primary, if (tc.isDark) 0.12f else 0.22f)

    private fun readableAccentSecondaryColor(tc: WidgetThemeColors): Int =
        blendColor(tc.secondary, tc.primary, if (tc.isDark) 0.28f else 0.4f)

    /**
     * The divider blends secondary 74% (dark) or 58% (light) toward the background. The result's
     * alpha is then replaced with 0.42 or 0.7, which is 107 or 178 out of 255.
     */
    private fun subtleDividerColor(tc: WidgetThemeColors): Int =
        withAlpha(
            blendColor(
                base = tc.secondary,
                tint = tc.bg,
                ratio = if (tc.isDark) 0.74f else 0.58f,
            ),
            if (tc.isDark) 0.42f else 0.7f,
        )

    private fun withAlpha(color: Int, alpha: Float): Int {
        // The alpha is replaced rather than multiplied, after clamping to 0..1. For example, 0.7 ×
        // 255 = 178.5 truncates to 178.
        val safeAlpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return Color.argb(
            safeAlpha,
            Color.red(color),
            Color.green(color),
            Color.blue(color),
        )
    }

    private fun blendColor(base: Int, tint: Int, ratio: Float): Int {
        val clampedRatio = ratio.coerceIn(0f, 1f)

        // Each channel, alpha included, is interpolated linearly and truncated by toInt. Going
        // from 100 to 200 at a ratio of 0.32 gives 132; a ratio of 0 returns base and 1 returns
        // tint.
        fun mix(from: Int, to: Int): Int = ((to - from) * clampedRatio + from).toInt()

        return Color.argb(
            mix(Color.alpha(base), Color.alpha(tint)),
            mix(Color.red(base), Color.red(tint)),
            mix(Color.green(base), Color.green(tint)),
            mix(Color.blue(base), Color.blue(tint)),
        )
    }

}
