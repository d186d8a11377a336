/*
 * Renders a Chinese almanac home-screen widget from day records that the app stores as JSON in
 * shared preferences. onUpdate loads the theme and the day map once; render then picks each
 * instance's day, and buildViews fills the RemoteViews while its helpers lay out activity chips,
 * the twelve hour cells and the fact table. The previous and next arrows send an ALMANAC_NAV
 * broadcast back to the same provider class. onReceive checks that broadcast, stores the chosen
 * day under almanac.<id>.selection with today's key under almanac.<id>.navigationDay, and redraws.
 * render discards that selection once the stored navigation day is no longer today.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Broadcast action carried by the arrow intents that nav builds, and the custom action onReceive
 * handles after super.onReceive.
 */
private const val ALMANAC_NAV = "cn.velderio.yxcalendar.ALMANAC_NAV"

/**
 * Returns the days map from the stored almanac payload, keyed by yyyyMMdd strings. A missing
 * preference parses as an empty object, and a version other than 1 or a missing days field yields
 * an empty map. Any JSON error is caught, so callers always get a non-null object.
 */
private fun almanacDays(context: Context): JSONObject = runCatching {
    val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        .getString("almanacWidgetData", null)
    val root = JSONObject(data ?: "{}")
    if (root.optInt("version") == 1) root.optJSONObject("days") ?: JSONObject() else JSONObject()
}.getOrElse { JSONObject() }

/**
 * Parses a yyyyMMdd key into a Calendar at midnight of that day in the default time zone, or
 * returns null when the key is malformed. Non-lenient parsing rejects a day past the month's end,
 * and the round-trip check rejects any other form the parser accepts.
 */
private fun almanacDate(key: String): Calendar? = runCatching {
    require(key.length == 8)
    Calendar.getInstance().also {
        val date = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply {
            isLenient = false
        }.parse(key)!!
        it.time = date
        // The key must format back to itself to be a real calendar date
        require(almanacKey(it) == key)
    }
}.getOrNull()

/**
 * Formats a date as its yyyyMMdd key, the form used for the days map, the stored selection and the
 * navigation day. Locale.ROOT keeps the digits ASCII whatever the device locale is.
 */
private fun almanacKey(date: Calendar): String =
    SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date.time)

/**
 * Accepts a stored day only if its own date field matches the key, its lunar string is non-empty
 * and it has exactly twelve hour entries; otherwise returns null. Rendering relies on these
 * checks, in particular on the twelve-entry hours array that buildViews reads with !!.
 */
private fun validAlmanacDay(days: JSONObject, key: String): JSONObject? {
    val day = days.optJSONObject(key) ?: return null
    return day.takeIf { it.optString("date") == key && it.optString("lunar").isNotEmpty() &&
        it.optJSONArray("hours")?.length() == 12 }
}

/**
 * Open so that subclasses registered as separate providers share this code; nav and onReceive use
 * the runtime class, so each subclass routes navigation to itself.
 */
open class AlmanacWidget : AppWidgetProvider() {
    /**
     * Rebuilds one activity block, yi when isYi and ji otherwise, from rows that pack has already
     * built. A gap view precedes every row but the first, and every cell but the first in its row.
     * Cells whose text contains + are the overflow chips made by pack and are drawn faint with no
     * background; all other cells get the yi or ji chip drawable.
     */
    private fun activities(
        context: Context,
        root: RemoteViews,
        container: Int,
        rows: List<List<String>>,
        activityList: List<String>,
        isYi: Boolean,
        colors: WidgetThemeColors
    ) {
        root.removeAllViews(container)
        // Ordinary yi chips use the same fixed green as the yi label; ji chips use the theme's
        // primary colour.
        val emptyColor = if (isYi) Color.parseColor(if (colors.isDark) "#ACD39E" else "#386842") else colors.primary
        rows.forEachIndexed { index, row ->
            if (index > 0) root.addView(container, RemoteViews(context.packageName, R.layout.almanac_activity_row_gap))
            val rowView = RemoteViews(context.packageName, R.layout.almanac_activity_row)
            row.forEachIndexed { i, item ->
                if (i > 0) rowView.addView(R.id.almanac_activity_cells, RemoteViews(context.packageName, R.layout.almanac_activity_gap))
                val cell = RemoteViews(context.packageName, R.layout.almanac_activity_cell)
                cell.setTextViewText(R.id.almanac_tag, item)
                cell.setTextColor(R.id.almanac_tag, if (item.contains("+")) withAlpha(colors.primary, 0.68f) else emptyColor)
                if (!item.contains("+")) {
                    cell.setInt(
                        R.id.almanac_tag,
                        "setBackgroundResource",
                        if (isYi) {
                            if (colors.isDark) R.drawable.almanac_yi_dark else R.drawable.almanac_yi_light
                        } else {
                            if (colors.isDark) R.drawable.almanac_ji_dark else R.drawable.almanac_ji_light
                        }
                    )
                }
                rowView.addView(R.id.almanac_activity_cells, cell)
            }
            root.addView(container, rowView)
        }
        // The spoken description lists every activity, including those hidden behind the overflow
        // chip.
        root.setContentDescription(container, (if (isYi) "宜：" else "忌：") + activityList.joinToString("、"))
    }

    /**
     * Decides how many rows each list gets within maxRows in total. Both lists start with one row.
     * Each of up to maxRows - 2 extra rows goes to the list that hides more items, with ties going
     * to yi, and that list is repacked. For example, with maxRows 4, yi hiding 5 and ji hiding 3,
     * yi gets a second row; if yi then hides 1, ji gets the last row. The loop ends early once
     * neither list hides anything.
     */
    private fun activityLayout(
        yi: List<String>,
        ji: List<String>,
        contentWidth: Float,
        maxRows: Int,
        paint: Paint,
        density: Float
    ): Pair<List<List<String>>, List<List<String>>> {
        var yiRows = 1
        var jiRows = 1
        var selectedYi = pack(yi, contentWidth, yiRows, paint, density)
        var selectedJi = pack(ji, contentWidth, jiRows, paint, density)
        val extraRows = maxRows - 2
        // A negative budget means no extra rows; buildViews already keeps maxRows between 2 and 5,
        // so this gives 0 to 3.
        val iterations = if (extraRows < 0) 0 else extraRows
        var index = 0
        while (index < iterations) {
            val yiHidden = activityLayoutHidden(yi, selectedYi)
            val jiHidden = activityLayoutHidden(ji, selectedJi)
            if (yiHidden <= 0 && jiHidden <= 0) break
            // Give the extra row to whichever list hides more items
            if (yiHidden >= jiHidden) {
                yiRows += 1
                selectedYi = pack(yi, contentWidth, yiRows, paint, density)
            } else {
                jiRows += 1
                selectedJi = pack(ji, contentWidth, jiRows, paint, density)
            }
            index += 1
        }
        return Pair(selectedYi, selectedJi)
    }

    /**
     * Counts the items not shown: the list size minus the visible chips that are not the overflow
     * chip. For 10 items packed as 6 chips plus +4项, it returns 4.
     */
    private fun activityLayoutHidden(activityList: List<String>, rows: List<List<String>>): Int {
        val visibleItems = rows.flatten()
        val visibleCount = visibleItems.count { !it.contains("+") }
        return activityList.size - visibleCount
    }

    private fun renderText(theme: WidgetThemeColors, views: RemoteViews, viewId: Int, text: String, color: Int = theme.primary) {
        views.setTextViewText(viewId, text)
        views.setTextColor(viewId, color)
    }

    /**
     * Builds the app deep link for a date. Calendar months are zero-based, hence the + 1. action
     * separates the details target from the auspicious-day target, and the trailing homeWidget
     * parameter has no value.
     */
    private fun almanacUri(calendar: Calendar, action: String): Uri {
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        return Uri.parse("yxcalendar://message?type=huangli&year=$year&month=$month&day=$dayOfMonth&action=$action&homeWidget")
    }

    /**
     * Fills the almanac layout for the date in now. day is a validated record, or null to show
     * only the empty message. width and height are in dp. id is the widget instance, and the
     * default -1 leaves the arrows without click intents. days is read only to decide which arrows
     * are enabled.
     */
    internal fun buildViews(
        context: Context,
        theme: WidgetThemeColors,
        now: Calendar,
        day: JSONObject?,
        width: Int,
        height: Int,
        id: Int = -1,
        days: JSONObject = JSONObject()
    ): RemoteViews {
        // The same layout is used at every size; width and height only change the lunar font size,
        // the row budgets and which fact sections appear.
        val layoutId = R.layout.almanac_widget_extra_large
        val views = RemoteViews(context.packageName, layoutId)
        val density = context.resources.displayMetrics.density
        // Paint at 12sp, used only to measure activity chip widths for packing.
        val seven = Paint().apply {
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                12f,
                context.resources.displayMetrics
            )
        }
        val faint = withAlpha(theme.primary, 0.68f)
        val colorGold = Color.parseColor(if (theme.isDark) "#D4B87D" else "#806021")
        val ancientRed = Color.parseColor(if (theme.isDark) "#F19B8B" else "#AD302F")
        val yiGreen = Color.parseColor(if (theme.isDark) "#ACD39E" else "#386842")
        applyWidgetBg(views, R.id.almanac_root, theme)
        views.setViewVisibility(
            R.id.iv_vip_badge,
            if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE
        )
        // The content and empty panels are exclusive: exactly one is visible, depending on whether
        // a day record exists.
        val hasContent = day != null
        views.setViewVisibility(R.id.almanac_content, if (hasContent) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.almanac_empty, if (hasContent) View.GONE else View.VISIBLE)
        renderText(theme, views, R.id.almanac_empty, context.getString(R.string.almanac_widget_empty), faint)
        // The root opens the details page for the shown date, even in the empty state.
        views.setOnClickPendingIntent(
            R.id.almanac_root,
            launchPI(context, almanacUri(now, "details"))
        )
        // Nothing below runs for a missing day, so the arrows, activities, hours and facts keep
        // whatever the fresh layout defines.
        if (day == null) return views

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
        // Sunday-first table.
        val weekday = arrayOf("日", "一", "二", "三", "四", "五", "六")[now.get(Calendar.DAY_OF_WEEK) - 1]
        val solar = "${now.get(Calendar.MONTH) + 1}月${now.get(Calendar.DAY_OF_MONTH)}日 周$weekday"
        val lunar = day.optString("lunar")
        renderText(theme, views, R.id.almanac_title, "老黄历", faint)
        renderText(theme, views, R.id.almanac_solar, solar, faint)
        renderText(theme, views, R.id.almanac_lunar, lunar, ancientRed)
        // Space left for the lunar date after fixed margins totalling 112dp; a widget 320dp wide
        // leaves 208dp.
        val lunarWidthDp = width - 24 - 16 - 40 - 16 - 16
        val lunarWidthPx = lunarWidthDp * density
        val lunarPaint = Paint().apply {
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                34f,
                context.resources.displayMetrics
            )
        }
        val lunarWidth = lunarPaint.measureText(lunar)
        // Shrink the lunar date so it fits, but never below 20sp
        val lunarScale = lunarWidthPx / lunarWidth
        // Worked example: at density 2 those 208dp are 416px. If the text measures 520px at 34sp,
        // the scale is 0.8 and the size becomes 27.2sp. A scale above 1 keeps 34sp.
        val lunarFontSp = (34f * if (lunarScale > 1f) 1f else lunarScale).coerceAtLeast(20f)
        views.setTextViewTextSize(R.id.almanac_lunar, TypedValue.COMPLEX_UNIT_SP, lunarFontSp)
        renderText(theme, views, R.id.almanac_ganzhi, day.optString("ganzhi"))
        renderText(theme, views, R.id.almanac_season, day.optString("season"), colorGold)
        renderText(theme, views, R.id.almanac_details, "黄历详情")
        renderText(theme, views, R.id.almanac_auspicious, "择吉日")
        listOf(R.id.almanac_details, R.id.almanac_auspicious).forEach {
            views.setInt(
                it,
                "setBackgroundResource",
                if (theme.isDark) R.drawable.almanac_action_dark else R.drawable.almanac_action_light
            )
        }
        views.setOnClickPendingIntent(R.id.almanac_details, launchPI(context, almanacUri(now, "details")))
        views.setOnClickPendingIntent(R.id.almanac_auspicious, launchPI(context, almanacUri(now, "auspicious")))

        // Each arrow is enabled only when the neighbouring day has a valid record. Disabled arrows
        // drop to 20% alpha and lose their click intent.
        listOf(
            Pair(R.id.almanac_previous, -1),
            Pair(R.id.almanac_next, 1)
        ).forEach { (viewId, delta) ->
            val target = now.clone() as Calendar
            // Adding to DAY_OF_MONTH rolls across month and year ends.
            target.add(Calendar.DAY_OF_MONTH, delta)
            val key = almanacKey(target)
            val enabled = validAlmanacDay(days, key) != null
            views.setBoolean(viewId, "setEnabled", enabled)
            views.setTextColor(viewId, if (enabled) faint else withAlpha(theme.primary, 0.2f))
            views.setOnClickPendingIntent(viewId, if (enabled && id >= 0) nav(context, id, key) else null)
        }
        val yiItems = strings(day, "yi")
        val jiItems = strings(day, "ji")
        // Height left for activities and facts after the fixed 178dp upper part of the card.
        val dueHeight = height - 178
        // Row width for chip packing: the card width minus 50dp of padding.
        val innerWidth = width - 24 - 26f
        // Integer division counts whole 26dp rows beyond a 444dp base. 592dp yields 5, 520dp
        // yields 2, and anything smaller still gets 2.
        val maxRows = ((height - 444) / 26).coerceIn(2, 5)
        val layout = activityLayout(yiItems, jiItems, innerWidth, maxRows, seven, density)
        activities(context, views, R.id.almanac_yi_rows, layout.first, yiItems, true, theme)
        activities(context, views, R.id.almanac_ji_rows, layout.second, jiItems, false, theme)
        // Estimated height in dp of both activity blocks, used below to size the fact table.
        val activityHeight = rowHeight(layout.first) + rowHeight(layout.second)
        renderText(theme, views, R.id.almanac_yi_label, "宜", yiGreen)
        renderText(theme, views, R.id.almanac_ji_label, "忌", faint)
        views.setInt(R.id.almanac_yi_label, "setBackgroundResource", if (theme.isDark) R.drawable.almanac_yi_dark else R.drawable.almanac_yi_light)
        views.setInt(R.id.almanac_ji_label, "setBackgroundResource", if (theme.isDark) R.drawable.almanac_ji_dark else R.drawable.almanac_ji_light)
        // Relies on render passing only days that passed validAlmanacDay; a record without an
        // hours array would throw here.
        val hourValues = day.optJSONArray("hours")!!
        hours(context, views, hourValues, now, theme)
        // For a card 592dp tall, with yi on two rows and ji on one: 414 - (70 + 6) - 12 = 326,
        // which is below the 364 needed for the large card. The result never drops under 200.
        val factsAvailable = (dueHeight - (activityHeight + 6) - 12).coerceAtLeast(200)
        val largeCard = factsAvailable >= 364
        views.setViewVisibility(R.id.almanac_facts_gods, if (largeCard) View.VISIBLE else View.GONE)
        // Row height after 80dp of fixed table chrome, split over 5 rows when the gods section is
        // shown and 4 otherwise; 326 gives (326 - 80) / 4 = 61.5dp.
        val factRowHeight = (factsAvailable - 56 - 24) / if (largeCard) 5f else 4f
        facts(context, views, day, theme, factRowHeight, largeCard)
        return views
    }

    /**
     * Fills the fact table. Each section is a row of label and value cells, with labels and JSON
     * keys paired by index. tall inserts the gods section as the third row, matching the
     * visibility buildViews set on almanac_facts_gods. rowHeight is in dp and becomes each cell's
     * minimum height in px.
     */
    private fun facts(
        context: Context,
        root: RemoteViews,
        day: JSONObject,
        colors: WidgetThemeColors,
        rowHeight: Float,
        tall: Boolean
    ) {
        val labelColor = Color.parseColor(if (colors.isDark) "#D4B87D" else "#806021")
        val sections = mutableListOf(
            Triple(R.id.almanac_facts_overview, listOf("五行", "值神", "冲煞"), listOf("nayin", "god", "chong")),
            Triple(R.id.almanac_facts_star, listOf("二十八星宿", "建除十二神", "今日胎神"), listOf("star", "officer", "fetus")),
            Triple(R.id.almanac_facts_directions, listOf("财神方位", "喜神方位", "福神方位"), listOf("wealth", "joy", "fortune")),
            Triple(R.id.almanac_facts_void, listOf("旬空", "六曜"), listOf("void", "sixYao"))
        )
        if (tall) {
            sections.add(
                2,
                Triple(R.id.almanac_facts_gods, listOf("吉神宜趋", "凶神宜忌", "星宿吉凶"), listOf("goodGods", "badGods", "starLuck"))
            )
        }
        // optInt gives 0 when era is missing, so the badge then shows year 0.
        root.setTextViewText(R.id.almanac_era, "黄帝纪元 " + day.optInt("era") + " 年")
        root.setTextColor(R.id.almanac_era, labelColor)
        root.setInt(
            R.id.almanac_era,
            "setBackgroundResource",
            if (colors.isDark) R.drawable.almanac_badge_dark else R.drawable.almanac_badge_light
        )
        root.setInt(
            R.id.almanac_facts_panel,
            "setBackgroundResource",
            if (colors.isDark) R.drawable.almanac_table_bg_dark else R.drawable.almanac_table_bg_light
        )
        sections.forEach { (containerId, labels, keys) ->
            root.removeAllViews(containerId)
            root.setInt(
                containerId,
                "setBackgroundResource",
                if (colors.isDark) R.drawable.almanac_table_row_dark else R.drawable.almanac_table_row_light
            )
            for (index in keys.indices) {
                val cell = RemoteViews(context.packageName, R.layout.almanac_fact_cell)
                cell.setInt(
                    R.id.almanac_fact_root,
                    "setMinimumHeight",
                    (context.resources.displayMetrics.density * rowHeight).toInt()
                )
                cell.setTextViewText(R.id.almanac_fact_label, labels[index])
                cell.setTextColor(R.id.almanac_fact_label, labelColor)
                // Only the gods section gets 11sp text and up to three lines; other values keep
                // the cell layout's defaults.
                if (containerId == R.id.almanac_facts_gods) {
                    cell.setTextViewTextSize(R.id.almanac_fact_value, TypedValue.COMPLEX_UNIT_SP, 11f)
                    cell.setInt(R.id.almanac_fact_value, "setMaxLines", 3)
                }
                // Spaces are removed from the fetus value only in the visible text; the spoken
                // description below uses the raw value.
                val value = if (keys[index] == "fetus") {
                    day.optString(keys[index]).replace(" ", "")
                } else {
                    day.optString(keys[index])
                }
                cell.setTextViewText(R.id.almanac_fact_value, value)
                cell.setTextColor(R.id.almanac_fact_value, colors.primary)
                // Every cell after the first in a row gets the cell drawable; the first keeps the
                // layout's default background.
                if (index > 0) {
                    cell.setInt(
                        R.id.almanac_fact_root,
                        "setBackgroundResource",
                        if (colors.isDark) R.drawable.almanac_cell_dark else R.drawable.almanac_cell_light
                    )
                }
                cell.setContentDescription(R.id.almanac_fact_root, "${labels[index]}：${day.optString(keys[index])}")
                root.addView(containerId, cell)
            }
        }
    }

    /**
     * Draws the twelve two-hour cells for date, highlighting the current one only when date is
     * today by the real clock. Missing entries become empty objects, so twelve cells are always
     * added.
     */
    private fun hours(context: Context, root: RemoteViews, values: JSONArray, date: Calendar, colors: WidgetThemeColors) {
        root.setInt(
            R.id.almanac_hours,
            "setBackgroundResource",
            if (colors.isDark) R.drawable.almanac_table_row_dark else R.drawable.almanac_table_row_light
        )
        root.setTextColor(R.id.almanac_hours_label, Color.parseColor(if (colors.isDark) "#D4B87D" else "#806021"))
        val now = Calendar.getInstance()
        val todayKey = almanacKey(date)
        // (hour + 1) / 2 mod 12 maps 23:00 to 00:59 onto 0, 01:00 to 02:59 onto 1, and 13:00 onto
        // 7. For any other date currentHour is -1, which matches no index.
        val nowKey = almanacKey(now)
        // Two-hour periods, the first one starting at 23:00
        val currentHour = if (todayKey == nowKey) ((now.get(Calendar.HOUR_OF_DAY) + 1) / 2) % 12 else -1
        root.removeAllViews(R.id.almanac_hour_cells)
        for (index in 0 until 12) {
            val item = values.optJSONObject(index) ?: JSONObject()
            val ganzhi = item.optString("ganzhi")
            val cell = RemoteViews(context.packageName, R.layout.almanac_hour_cell_table)
            // Each cell stacks the first and last characters of the ganzhi name over the luck
            // text, on three lines.
            cell.setTextViewText(R.id.almanac_hour_text, "${ganzhi.take(1)}\n${ganzhi.takeLast(1)}\n${item.optString("luck")}")
            cell.setTextColor(R.id.almanac_hour_text, if (index == currentHour) Color.parseColor(if (colors.isDark) "#F19B8B" else "#AD302F") else colors.primary)
            cell.setInt(
                R.id.almanac_hour_text,
                "setBackgroundResource",
                if (index == currentHour) {
                    if (colors.isDark) R.drawable.almanac_table_hour_current_dark else R.drawable.almanac_table_hour_current_light
                } else {
                    if (colors.isDark) R.drawable.almanac_cell_dark else R.drawable.almanac_cell_light
                }
            )
            cell.setContentDescription(R.id.almanac_hour_text, "${ganzhi}时，${item.optString("luck")}" + if (index == currentHour) "，当前时辰" else "")
            root.addView(R.id.almanac_hour_cells, cell)
        }
    }

    /**
     * Builds the broadcast an arrow sends back to this provider class. The data URI embeds the
     * widget id and target key, so each PendingIntent is distinct despite the shared request code
     * 0, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun nav(context: Context, widgetId: Int, key: String): PendingIntent {
        val intent = Intent(context, this::class.java)
        intent.action = ALMANAC_NAV
        intent.data = Uri.parse("yxcalendar://almanac-widget/$widgetId/$key")
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        intent.putExtra("date", key)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Packs chips into rows contentWidth dp wide, using at most rowCount rows. If every item fits,
     * all are returned. Otherwise it keeps the first count items plus a +N项 chip naming the N
     * dropped items, trying the largest count first. With 6 items of which only 5 fit, it tries 5
     * plus +1项, then 4 plus +2项, and so on. Empty input, or nothing fitting at all, gives no rows.
     */
    private fun pack(
        values: List<String>,
        contentWidth: Float,
        rowCount: Int,
        paint: Paint,
        density: Float,
        overflow: Boolean = true
    ): List<List<String>> {
        if (values.isEmpty()) return emptyList()
        fun packWrap(list: List<String>): List<List<String>> {
            val rows = mutableListOf<List<String>>()
            var current = mutableListOf<String>()
            var width = 0f
            list.forEach { item ->
                val next = packMeasure(paint, density, item)
                // Wraps when the next chip plus the 4dp gap would exceed the width; the 0.01
                // absorbs float rounding. A chip wider than the row still goes alone on a row,
                // which packFits then rejects.
                if (current.isNotEmpty() && width + 4 + next > contentWidth + 0.01f) {
                    rows.add(current)
                    current = mutableListOf()
                    width = 0f
                }
                val separator = if (current.isEmpty()) 0 else 4
                width += separator + next
                current.add(item)
            }
            if (current.isNotEmpty()) rows.add(current)
            return rows
        }

        val selected = packWrap(values)
        if (packFits(rowCount, contentWidth, paint, density, selected)) return selected

        // Drop trailing items, optionally replacing them with a "+N项" chip, until everything fits
        for (count in values.size - 1 downTo 0) {
            // remaining is the number of dropped items that the overflow chip names; count 0
            // leaves only that chip.
            val remaining = values.size - count
            val suffix = if (overflow) listOf("+${remaining}项") else emptyList()
            val fitted = packWrap(values.take(count) + suffix)
            if (packFits(rowCount, contentWidth, paint, density, fitted)) return fitted
        }
        return emptyList()
    }

    /**
     * A packing fits when it uses no more than rowCount rows and no single chip is wider than the
     * row.
     */
    private fun packFits(
        rowCount: Int,
        contentWidth: Float,
        paint: Paint,
        density: Float,
        rows: List<List<String>>
    ): Boolean {
        if (rows.size > rowCount) return false
        return rows.flatten().all { item ->
            packMeasure(paint, density, item) <= contentWidth + 0.01f
        }
    }

    /**
     * Chip width in dp: the text's pixel width divided by density, rounded up, plus 8dp of
     * padding. 61px at density 2 gives ceil(30.5) + 8 = 39dp.
     */
    private fun packMeasure(paint: Paint, density: Float, item: String): Float {
        val chipPadding = 8
        return kotlin.math.ceil(paint.measureText(item) / density) + chipPadding
    }

    /**
     * Chooses the day for one instance and draws it. The stored selection is used only if it was
     * made today and still has a valid record; otherwise today's key is shown. If today has no
     * valid record, the empty state is shown.
     */
    private fun render(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        widgetTheme: WidgetThemeColors,
        allDays: JSONObject
    ) {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val today = almanacKey(Calendar.getInstance())
        val navigationId = "almanac.$widgetId.navigationDay"
        // A selection made on an earlier day is discarded
        val resetDay = prefs.getString(navigationId, null) != today
        val selectedId = "almanac.$widgetId.selection"
        val selectedDate = if (resetDay) today else prefs.getString(selectedId, today) ?: today
        val key = if (validAlmanacDay(allDays, selectedDate) != null) selectedDate else today
        // Falls back to the current time only if the key cannot be parsed back into a date.
        val date = almanacDate(key) ?: Calendar.getInstance()
        val options = manager.getAppWidgetOptions(widgetId)
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Portrait reads the minimum width and maximum height, landscape the maximum width and
        // minimum height. Missing options default to 320 by 592dp, and the results are floored at
        // 270 by 520dp.
        val widthKey = if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
        val heightKey = if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
        val minWidth = 270
        val defaultMinHeight = 592
        val minHeight = 520
        val widget = options.getInt(widthKey, 320).let { if (it < minWidth) minWidth else it }
        val height = options.getInt(heightKey, defaultMinHeight).let { if (it < minHeight) minHeight else it }
        val selected = validAlmanacDay(allDays, key)
        val views = buildViews(context, widgetTheme, date, selected, widget, height, widgetId, allDays)
        manager.updateAppWidget(widgetId, views)
        WidgetThemeRefreshGuard.onWidgetRendered(context, widgetId, widgetTheme.isDark)
    }

    /**
     * 22dp per row plus 4dp between rows, counting an empty block as one row; three rows give 66 +
     * 8 = 74dp.
     */
    private fun rowHeight(rows: List<List<String>>): Int {
        return 22 * rows.size.coerceAtLeast(1) + 4 * (rows.size - 1).coerceAtLeast(0)
    }

    /**
     * Reads a JSON string array; a missing key gives an empty list.
     */
    private fun strings(day: JSONObject, key: String): List<String> {
        val array = day.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    /**
     * Keeps the colour's RGB and replaces its alpha; 0.68 gives alpha 173.
     */
    private fun withAlpha(color: Int, alpha: Float): Int {
        return Color.argb((255 * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
    }


    /**
     * The theme and the day map are loaded once and shared by every instance in this batch; both
     * refresh schedules are armed afterwards.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val widgetTheme = loadWidgetTheme(context)
        val allDays = almanacDays(context)
        ids.forEach { render(context, manager, it, widgetTheme, allDays) }
        scheduleWidgetDailyRefresh(context)
        WidgetDailyRefreshReceiver.scheduleAlmanac(context)
    }


    /**
     * A size change redraws only that instance, since the layout budgets depend on width and
     * height.
     */
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        onUpdate(context, manager, intArrayOf(id))
    }

    /**
     * Removes both navigation keys of each deleted widget in one edit, then calls scheduleAlmanac.
     */
    override fun onDeleted(context: Context, ids: IntArray) {
        val preferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        ids.forEach {
            editor.remove("almanac.$it.selection")
            editor.remove("almanac.$it.navigationDay")
        }
        editor.apply()
        WidgetDailyRefreshReceiver.scheduleAlmanac(context)
    }

    override fun onDisabled(context: Context) {
        WidgetDailyRefreshReceiver.scheduleAlmanac(context)
    }

    /**
     * Handles arrow taps. The intent must name a widget hosted by this exact provider class, and a
     * date that parses and still has a valid record; anything else is ignored. The selection is
     * stored with today's key, so render drops it on a later day, and the widget is then redrawn.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so that standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(context, intent)
        if (intent.action != ALMANAC_NAV) return
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        if (widgetId < 0) return
        val manager = AppWidgetManager.getInstance(context)
        val info = manager.getAppWidgetInfo(widgetId)
        if (info?.provider?.className != javaClass.name) return
        val date = intent.getStringExtra("date") ?: return
        if (almanacDate(date) == null || validAlmanacDay(almanacDays(context), date) == null) return

        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("almanac.$widgetId.navigationDay", almanacKey(Calendar.getInstance()))
            .putString("almanac.$widgetId.selection", date)
            .apply()

        onUpdate(context, manager, intArrayOf(widgetId))
    }
}
