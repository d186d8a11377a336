/*
 * Renders a shift-schedule widget from a JSON plan that the app stores in shared preferences. The
 * size passed by subclasses selects the mode: 1 shows seven days from today, and 2 shows a month
 * grid whose arrows send ARRANGE_NAV broadcasts back to the same class. onReceive stores the
 * chosen month per instance together with today's key and the plan identity. render honours that
 * month only while both still match, so the widget returns to the current month on a later day or
 * when the plan changes. readData accepts the payload only for the current account, and cell draws
 * each day from the plan's days map.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Action of the month-navigation broadcasts; only size 2 instances act on it.
 */
private const val ARRANGE_NAV = "cn.velderio.yxcalendar.ARRANGE_NAV"

/**
 * size 1 draws the seven-day strip; any other value draws the month grid, and only size 2 gets
 * navigation.
 */
open class ArrangeWidget(private val size: Int) : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val data = readData(context)
        // The secondary colour becomes an opaque 72/28 blend of primary over background in each
        // channel; a primary channel of 0 over a background channel of 255 gives 71.
        val theme = loadWidgetTheme(context).let { it.copy(secondary = 0xFF000000.toInt() or blendedChannel(it, 0) or blendedChannel(it, 8) or blendedChannel(it, 16)) }
        val today = Calendar.getInstance()
        for (id in appWidgetIds) {
            render(context, appWidgetManager, id, data, theme, today)
        }
        scheduleWidgetDailyRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != ARRANGE_NAV || size != 2) return
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        val manager = AppWidgetManager.getInstance(context)
        // The widget must exist and belong to this exact provider class.
        if (id < 0 || manager.getAppWidgetInfo(id)?.provider?.className != javaClass.name) return
        val data = readData(context)
        // The plan identity in the intent must equal the current one, so an arrow drawn for an
        // earlier plan does nothing.
        if (intent.getStringExtra("plan") != identity(data)) return
        // An unparsable or missing month ends handling; a valid month is stored as the first day
        // of that month.
        val requested = intent.getStringExtra("month")?.let(::parse) ?: return
        if (!containsMonth(data, requested)) return
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putString("arrange.$id.month", key(month(requested)))
            .putString("arrange.$id.navigationDay", key(Calendar.getInstance()))
            .putString("arrange.$id.plan", identity(data))
            .apply()
        onUpdate(context, manager, intArrayOf(id))
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        onUpdate(context, manager, intArrayOf(id))
    }

    /**
     * Clears all three per-instance navigation keys of each removed widget.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        appWidgetIds.forEach { id ->
            listOf("month", "navigationDay", "plan").forEach { editor.remove("arrange.$id.$it") }
        }
        editor.apply()
        scheduleWidgetDailyRefresh(context)
    }

    override fun onDisabled(context: Context) = scheduleWidgetDailyRefresh(context)

    /**
     * Draws one instance. It chooses displayMonth, sets the header, empty state and arrows, then
     * either returns early when there is no plan or fills the content with seven cells or a month
     * grid plus a footer.
     */
    private fun render(context: Context, manager: AppWidgetManager, id: Int, data: JSONObject, theme: WidgetThemeColors, today: Calendar) {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val saved = prefs.getString("arrange.$id.month", null)
        val navigationDay = prefs.getString("arrange.$id.navigationDay", null)
        val plan = prefs.getString("arrange.$id.plan", null)
        val selectedMonth = month(today)
        // A saved month is used only for size 2, and only when it was chosen today under the same
        // plan identity.
        val month = if (size == 2 && navigationDay == key(today) && plan == identity(data) && saved != null) parse(saved)
        else null
        // A month outside the plan range falls back to the first day of the current month.
        val displayMonth = month?.takeIf { containsMonth(data, it) } ?: selectedMonth
        val views = RemoteViews(context.packageName, R.layout.arrange_widget_layout)
        applyWidgetBg(views, R.id.arrange_root, theme)
        // Size 2 opens the app at the first day of the displayed month, size 1 at today.
        views.setOnClickPendingIntent(R.id.arrange_root, launchPI(context, uri(data, if (size == 2) displayMonth else today)))
        val hasPlan = hasPlan(data)
        views.setViewVisibility(R.id.arrange_content, if (hasPlan) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.arrange_empty, if (hasPlan) View.GONE else View.VISIBLE)
        // schema_version 2 means readData accepted the payload but no plan is active. Any other
        // value, including the 0 read from the empty object readData returns on rejection, asks
        // the user to open the calendar.
        val capabilityVersion = data.optInt("schema_version")
        val emptyTitle = if (capabilityVersion == 2) "排班未开启" else "打开日历更新排班"
        val emptyHint = if (capabilityVersion == 2) "请先在日历中开启排班" else "同步当前账号的排班状态"
        renderText(theme, views, R.id.arrange_empty_title, emptyTitle)
        renderText(theme, views, R.id.arrange_empty_hint, emptyHint, theme.secondary)
        renderText(theme, views, R.id.arrange_empty_action, if (capabilityVersion == 2) "去开启排班  ›" else "打开日历  ›", theme.secondary)
        renderText(theme, views, R.id.arrange_title, if (hasPlan) data.optString("plan_name") else "排班日历")
        renderText(theme, views, R.id.arrange_date,
            if (size == 2) "${displayMonth.get(Calendar.YEAR)}年${displayMonth.get(Calendar.MONTH) + 1}月"
            else "${today.get(Calendar.MONTH) + 1}月${today.get(Calendar.DAY_OF_MONTH)}日", theme.secondary)
        views.setViewVisibility(R.id.arrange_previous, if (size == 2 && hasPlan) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.arrange_next, if (size == 2 && hasPlan) View.VISIBLE else View.GONE)
        val density = context.resources.displayMetrics.density
        views.setInt(
            R.id.arrange_date,
            "setMinimumHeight",
            ((if (size == 2) 44 else 20) * density).toInt()
        )
        views.setViewVisibility(R.id.arrange_date, if (hasPlan) View.VISIBLE else View.GONE)
        // Each arrow targets the month before or after the displayed one, and is enabled only when
        // that month overlaps the plan range.
        listOf(R.id.arrange_previous to -1, R.id.arrange_next to 1).forEach { (action, delta) ->
            val target = displayMonth.clone() as Calendar
            target.add(Calendar.MONTH, delta)
            val enabled = hasPlan && containsMonth(data, target)
            // Disabled arrows keep their colour at a fixed low alpha
            renderText(theme, views, action, if (delta < 0) "‹" else "›",
                if (enabled) theme.secondary else theme.secondary and 0xFFFFFF or 0x33000000)
            views.setBoolean(action, "setEnabled", enabled)
            views.setOnClickPendingIntent(action, if (enabled) nav(context, id, data, target) else null)
        }
        // Tapping the month title navigates back to the current month.
        if (size == 2 && hasPlan) views.setOnClickPendingIntent(R.id.arrange_date, nav(context, id, data, today))
        views.setContentDescription(R.id.arrange_date,
            if (size == 2) "${displayMonth.get(Calendar.YEAR)}年${displayMonth.get(Calendar.MONTH) + 1}月，回到本月"
            else "${today.get(Calendar.MONTH) + 1}月${today.get(Calendar.DAY_OF_MONTH)}日")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setBoolean(R.id.arrange_date, "setFocusable", size == 2 && hasPlan)
        }
        views.setInt(
            R.id.arrange_header,
            "setMinimumHeight",
            ((if (size == 2 && hasPlan) 44 else 20) * density).toInt()
        )
        views.setViewVisibility(R.id.iv_vip_badge, if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE)
        // Without a plan, the footer is hidden and the views are pushed before any content is
        // built.
        if (!hasPlan) {
            views.setViewVisibility(R.id.arrange_footer, View.GONE)
            manager.updateAppWidget(id, views)
            WidgetThemeRefreshGuard.onWidgetRendered(context, id, theme.isDark)
            return
        }
        views.removeAllViews(R.id.arrange_content)
        // Size 1 shows seven cells starting today, crossing month ends as needed, with weekday
        // labels shown because compact is false.
        if (size == 1) {
            val row = RemoteViews(context.packageName, R.layout.arrange_widget_row)
            for (index in 0 until 7) {
                val date = today.clone() as Calendar
                date.add(Calendar.DAY_OF_MONTH, index)
                row.addView(R.id.arrange_row, cell(context, data, theme, date, today, false))
            }
            views.addView(R.id.arrange_content, row)
            renderText(theme, views, R.id.arrange_footer, "未来七天 · 点击查看完整班次", theme.secondary)
        } else {
            // Week start: 1 = Monday … 7 = Sunday, 0 is treated as Sunday
            val start = data.optInt("week_start", 1).let { if (it == 0) 7 else it.coerceIn(1, 7) }
            // Blank cells before day 1. DAY_OF_WEEK is first turned into a Monday-based index,
            // from Monday 0 to Sunday 6, then shifted by the week start. A month beginning on a
            // Wednesday gives 2 blanks with start 1 and 3 blanks with start 7.
            val firstOffset = (((displayMonth.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7) - (start - 1) + 7) % 7
            val monthLength = displayMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Rows round up; 2 blanks plus 31 days gives (2 + 31 + 6) / 7 = 5 rows.
            val rows = (firstOffset + monthLength + 6) / 7
            val weekdays = RemoteViews(context.packageName, R.layout.arrange_widget_weekdays)
            for (index in 0 until 7) {
                val views = RemoteViews(context.packageName, R.layout.arrange_widget_weekday)
                // The header labels rotate the Monday-first list by the week start, so start 7
                // puts 日 first.
                views.setTextViewText(
                    R.id.arrange_weekday,
                    listOf("一", "二", "三", "四", "五", "六", "日")[(start - 1 + index) % 7]
                )
                views.setTextColor(R.id.arrange_weekday, theme.secondary)
                weekdays.addView(R.id.arrange_weekdays, views)
            }
            views.addView(R.id.arrange_content, weekdays)
            for (line in 0 until rows) {
                val row = RemoteViews(context.packageName, R.layout.arrange_widget_row)
                for (column in 0 until 7) {
                    // Cells outside 1..monthLength are still added, but invisible, so the grid
                    // columns stay aligned.
                    val day = line * 7 + column - firstOffset + 1
                    if (day !in 1..monthLength) {
                        row.addView(R.id.arrange_row, RemoteViews(context.packageName, R.layout.arrange_widget_cell).apply {
                            setViewVisibility(R.id.arrange_cell_content, View.INVISIBLE)
                        })
                        continue
                    }
                    val date = displayMonth.clone() as Calendar
                    date.set(Calendar.DAY_OF_MONTH, day)
                    row.addView(R.id.arrange_row, cell(context, data, theme, date, today, true))
                }
                views.addView(R.id.arrange_content, row)
            }
            val monthEnd = displayMonth.clone() as Calendar
            monthEnd.set(Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH))
            // Compares yyyyMMdd strings, which order like dates because they are fixed width. A
            // month ending before start shows the start date, a month starting after end says the
            // plan has ended, and any other month shows the start to end span.
            val footer = when {
                key(monthEnd) < data.optString("start") -> "${displayDate(data.optString("start"))} 起生效"
                key(displayMonth) > data.optString("end") -> "方案已结束"
                else -> "${displayDate(data.optString("start"))} — ${displayDate(data.optString("end"))}"
            }
            renderText(theme, views, R.id.arrange_footer, footer, theme.secondary)
        }
        manager.updateAppWidget(id, views)
        WidgetThemeRefreshGuard.onWidgetRendered(context, id, theme.isDark)
    }

    /**
     * Returns the plan payload only when schema_version is 2 and its account equals the stored
     * user id, or local when no positive id is stored. A mismatch, missing data or a JSON error
     * gives an empty object, which hasPlan treats as no plan.
     */
    private fun readData(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        return runCatching {
            val value = JSONObject(prefs.getString("arrangeWidgetData", null) ?: "{}")
            val userId = JSONObject(prefs.getString("userInfo", null) ?: "{}").optLong("userId", -1)
            val account = if (userId > 0) userId.toString() else "local"
            value.takeIf {
                it.optInt("schema_version") == 2 &&
                    it.optString("account") == account
            }
        }.getOrNull() ?: JSONObject()
    }

    /**
     * Builds one day cell; compact hides the weekday line and shrinks the text for the month grid.
     * Days in state shift get a readable version of their colour, and today gets the highlight
     * drawables. On Android 12 and later, other shift days also get a translucent tint of their
     * colour.
     */
    private fun cell(context: Context, data: JSONObject, theme: WidgetThemeColors, date: Calendar, today: Calendar, compact: Boolean): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.arrange_widget_cell)
        val item = day(data, date)
        val isToday = key(date) == key(today)
        val shift = item.optString("state") == "shift"
        views.setTextViewText(R.id.arrange_cell_week, if (isToday) "今天" else "周${weekday(date)}")
        views.setTextColor(R.id.arrange_cell_week, theme.secondary)
        views.setViewVisibility(R.id.arrange_cell_week, if (compact) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.arrange_cell_day, date.get(Calendar.DAY_OF_MONTH).toString())
        views.setTextColor(R.id.arrange_cell_day, if (isToday) 0xFFFFFFFF.toInt() else theme.primary)
        views.setInt(R.id.arrange_cell_day, "setBackgroundResource", if (isToday) R.drawable.arrange_day_today else android.R.color.transparent)
        views.setTextViewTextSize(R.id.arrange_cell_day, TypedValue.COMPLEX_UNIT_SP, if (compact) 12f else 15f)
        views.setViewVisibility(R.id.arrange_cell_adjusted, if (item.optBoolean("adjusted")) View.VISIBLE else View.GONE)
        views.setTextColor(R.id.arrange_cell_adjusted, theme.secondary)
        // outside days show a dash, and the placeholder name 未设置 shows as 未排班; other names appear
        // as given.
        views.setTextViewText(R.id.arrange_cell_name, when {
            item.optString("state") == "outside" -> "—"
            item.optString("name") == "未设置" -> "未排班"
            else -> item.optString("name")
        })
        // A missing colour falls back to the theme primary; the stored long is truncated to an
        // ARGB int.
        val color = item.optLong("color", theme.primary.toLong()).toInt()
        // 72% of the shift colour, blended with 28% white on dark themes
        fun readableChannel(shift: Int): Int {
            val value = (color ushr shift) and 0xFF
            val floor = if (theme.isDark) 255 * 28 else 0
            // On a dark theme, a channel of 200 becomes (200 × 72 + 7140) / 100 = 215; on a light
            // theme it becomes 144.
            val target = (value * 72 + floor) / 100
            return target shl shift
        }
        // Assembles an opaque colour from the three adjusted channels.
        val readable = 0xFF000000.toInt() or readableChannel(16) or readableChannel(8) or readableChannel(0)
        views.setTextColor(R.id.arrange_cell_name, if (!shift) theme.secondary else readable)
        views.setTextViewTextSize(R.id.arrange_cell_name, TypedValue.COMPLEX_UNIT_SP, if (compact) 9f else 10f)
        // Today is excluded because it has its own background.
        val dynamicTint = shift && !isToday && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        views.setInt(R.id.arrange_cell_content, "setBackgroundResource", when {
            isToday -> R.drawable.arrange_today_bg
            dynamicTint -> R.drawable.arrange_shift_tint_bg
            else -> R.drawable.arrange_shift_bg
        })
        // On Android 12 and later the tint is set for every cell, null for cells without the
        // dynamic tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(
                R.id.arrange_cell_content,
                "setBackgroundTintList",
                if (dynamicTint) ColorStateList.valueOf(color and 0x00FFFFFF or 0x1A000000) else null
            )
        }
        // The spoken label combines the key, shift name, time and a marker for adjusted shifts.
        val label = "${key(date)} ${item.optString("name")} ${item.optString("time")}${if (item.optBoolean("adjusted")) "，自定义班次" else ""}"
        views.setContentDescription(R.id.arrange_cell_content, label)
        views.setOnClickPendingIntent(R.id.arrange_cell_content, launchPI(context, uri(data, date)))
        return views
    }

    /**
     * Deep link to the plan's day in the app; Uri.Builder encodes each value, and homeWidget is
     * added with an empty value.
     */
    private fun uri(data: JSONObject, date: Calendar) = Uri.Builder()
        .scheme("yxcalendar")
        .authority("message")
        .appendQueryParameter("type", "arrange")
        .appendQueryParameter("plan", data.optInt("plan_id").toString())
        .appendQueryParameter("account", data.optString("account", "local"))
        .appendQueryParameter("year", date.get(Calendar.YEAR).toString())
        .appendQueryParameter("month", (date.get(Calendar.MONTH) + 1).toString())
        .appendQueryParameter("day", date.get(Calendar.DAY_OF_MONTH).toString())
        .appendQueryParameter("homeWidget", "")
        .build()

    /**
     * Broadcast for an arrow or title tap. The data URI includes the widget id, plan identity and
     * month, so each PendingIntent stays distinct despite request code 0.
     */
    private fun nav(context: Context, id: Int, data: JSONObject, target: Calendar): PendingIntent {
        val month = key(month(target))
        val intent = Intent(context, javaClass).apply {
            action = ARRANGE_NAV
            setData(Uri.parse("yxcalendar://arrange-widget/$id/${identity(data)}/$month"))
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            putExtra("month", month)
            putExtra("plan", identity(data))
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * True when the plan is on and the calendar month of date overlaps range_start..range_end,
     * compared as yyyyMMdd strings. The month's last day comes from adding one month to the first
     * and stepping back one day.
     */
    private fun containsMonth(data: JSONObject, date: Calendar): Boolean {
        val start = month(date)
        val end = start.clone() as Calendar
        end.add(Calendar.MONTH, 1)
        end.add(Calendar.DAY_OF_MONTH, -1)
        return hasPlan(data) &&
            key(start) <= data.optString("range_end") &&
            key(end) >= data.optString("range_start")
    }

    /**
     * Returns the stored record for the date, or a placeholder: stale with a prompt to open the
     * app when the date lies between start and end, and outside otherwise.
     */
    private fun day(data: JSONObject, date: Calendar): JSONObject {
        val value = key(date)
        data.optJSONObject("days")?.optJSONObject(value)?.let { return it }
        val inside = value in data.optString("start")..data.optString("end")
        return JSONObject()
            .put("state", if (inside) "stale" else "outside")
            .put("name", if (inside) "打开更新" else "有效期外")
    }

    /**
     * A copy of the date moved to the first day of its month; the argument is left unchanged.
     */
    private fun month(date: Calendar) = (date.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
    }

    /**
     * Strict yyyyMMdd parse that returns null on any failure, or when the result does not format
     * back to the same key.
     */
    private fun parse(value: String): Calendar? = runCatching {
        val result = Calendar.getInstance()
        val format = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply { isLenient = false }
        val parsed = format.parse(value)!!
        result.time = parsed
        require(key(result) == value)
        result
    }.getOrNull()

    private fun key(date: Calendar) = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date.time)
    /**
     * Any change of account, plan id, start or end changes this string, which invalidates stored
     * navigation and older arrow intents.
     */
    private fun identity(data: JSONObject) =
        "${data.optString("account")}:${data.optInt("plan_id")}:${data.optString("start")}:${data.optString("end")}"
    /**
     * enabled and has_plan must both be true; missing fields count as false.
     */
    private fun hasPlan(data: JSONObject) = data.optBoolean("enabled") && data.optBoolean("has_plan")
    /**
     * Sunday-first labels indexed by DAY_OF_WEEK minus 1.
     */
    private fun weekday(date: Calendar) = listOf("日", "一", "二", "三", "四", "五", "六")[date.get(Calendar.DAY_OF_WEEK) - 1]
    /**
     * Turns an eight-character key into yyyy.MM.dd; other strings pass through unchanged.
     */
    private fun displayDate(value: String) = if (value.length == 8) "${value.take(4)}.${value.substring(4, 6)}.${value.takeLast(2)}" else value

    // 72% primary blended with 28% background for one colour channel
    private fun blendedChannel(colors: WidgetThemeColors, shift: Int) = (((colors.primary ushr shift) and 0xFF) * 72 + ((colors.bg ushr shift) and 0xFF) * 28) / 100 shl shift

    private fun renderText(
        colors: WidgetThemeColors,
        views: RemoteViews,
        id: Int,
        value: CharSequence,
        color: Int = colors.primary
    ) { views.setTextViewText(id, value); views.setTextColor(id, color) }
}
