/*
 * Turns a schedule snapshot held in JSON (days, events, months, timelines, important days), plus
 * weather and theme colors, into RemoteViews for a home-screen widget. The constructor resolves
 * the month key, the selected day and the timeline key once. render() then checks the snapshot
 * version and, by mode, calls the overview, month-agenda, month-schedule, timeline or week-column
 * builder. Each builder reads day and event records through the shared lookup helpers at the end
 * of the class. Every tap target comes from the injected openUrl or selectDay callbacks, and
 * destination() and title let the host page between anchors and label the widget.
 */
package cn.velderio.yxcalendar

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/** Builds schedule/overview widgets through RemoteViews. */
class ScheduleNativeViews(
    private val context: Context,
    private val root: JSONObject,
    private val weather: JSONObject,
    private val theme: WidgetThemeColors,
    private val mode: Int,
    private val today: String,
    private val anchor: String,
    selection: String?,
    private val width: Float,
    private val height: Float,
    private val config: JSONObject,
    private val openUrl: (String) -> PendingIntent?,
    private val selectDay: (String) -> PendingIntent?,
    private val now: Calendar = Calendar.getInstance()
) {
    /**
     * Fallback color for items without their own color, and the highlight for today, labels and
     * the selected day.
     */
    private val accent = -0xd46710
    private val primary = theme.primary
    private val secondary = theme.secondary
    /**
     * Event records keyed by event key; day records list these keys, and month and timeline spans
     * refer to them.
     */
    private val events = root.scheduleObject("events")
    /**
     * The first six characters of a day key form the month key, used to look up the month and to
     * tell current-month days from padding days.
     */
    private val monthKey = anchor.take(6)
    private val month = root.scheduleObject("months").scheduleObject(monthKey)
    /**
     * Day whose agenda the month-agenda mode shows: the passed selection if it lies in the
     * anchored month, else today if today does, else the month's first day.
     */
    private val selected = when {
        selection != null && selection.startsWith(monthKey) -> selection
        today.startsWith(monthKey) -> today
        else -> "${monthKey}01"
    }
    /**
     * The week view always starts on Monday. Calendar.DAY_OF_WEEK runs from Sunday=1 to
     * Saturday=7, so (dow + 5) % 7 is the number of days since Monday: Wednesday (4) goes back 2
     * days and Sunday (1) goes back 6. An unparsable anchor falls back to the current week.
     */
    private val timelineAnchor = if (mode == 7) {
        scheduleDayKey((scheduleDate(anchor) ?: Calendar.getInstance()).apply {
            add(Calendar.DAY_OF_MONTH, -(((get(Calendar.DAY_OF_WEEK) + 5) % 7)))
        })
    } else {
        anchor
    }
    /**
     * Timelines are keyed by mode and start day, so a three-day view and a week view of the same
     * anchor are separate entries.
     */
    private val timeline = root.scheduleObject("timelines").scheduleObject("$mode:$timelineAnchor")


    /**
     * Computes the anchor key some pages away, or null when the snapshot has no data for it.
     * Timeline modes step by delta times the mode value in days, starting from the Monday-aligned
     * anchor for mode 7; month modes step by whole months. The overview (mode 0) never pages.
     */
    fun destination(delta: Int): String? {
        if (mode == 0) return null
        val currentAnchor = if (mode >= 3) timelineAnchor else anchor
        val current = scheduleDate(currentAnchor) ?: return null
        if (mode >= 3) current.add(Calendar.DAY_OF_MONTH, delta * mode)
        else current.add(Calendar.MONTH, delta)
        val target = scheduleDayKey(current)
        // Only the existence of the target key is checked: a month page is available when its
        // month entry exists, whatever day target names.
        val available = if (mode >= 3) root.scheduleObject("timelines").has("$mode:$target") else root.scheduleObject("months").has(target.take(6))
        return target.takeIf { available }
    }

    fun render(): RemoteViews {
        // A snapshot of another version, or an empty month or timeline for the chosen mode, yields
        // the update prompt instead of an empty grid.
        if (root.optInt("version") != 1 || if (mode >= 3) timeline.length() == 0 else month.length() == 0) return message("打开优效日历更新日程")
        // Mode 0, modes 4 to 6 and any other unlisted value all fall through to the overview.
        return if (mode == 1) monthAgenda() else if (mode == 2) monthSchedule() else if (mode == 3) timelineView() else if (mode == 7) weekColumns() else overview()
    }

    private fun overview(): RemoteViews =
        RemoteViews(context.packageName, R.layout.schedule_native_overview).apply {
        setTextViewText(R.id.schedule_native_overview_date, "${shortDate(today)} ${weekday(day(today))} · 农历${day(today).optString("lunarFull")}")
        setTextColor(R.id.schedule_native_overview_date, secondary)
        // Only the weather container is hidden; its content below is still bound either way.
        setViewVisibility(R.id.schedule_native_overview_weather, if (config.optBoolean("showWeather", true)) View.VISIBLE else View.GONE)
        // An empty weather object shows a placeholder icon and prompt. Otherwise a bitmap
        // generated by InfoWidget is preferred, and the drawable mapping is used when none is
        // produced.
        if (weather.length() == 0) {
            setImageViewResource(R.id.schedule_native_weather_icon, R.drawable.ic_weather_cloudy)
            setTextViewText(R.id.schedule_native_weather_temp, "暂无天气")
            setTextViewText(R.id.schedule_native_weather_detail, "打开 App 更新")
        } else {
            val wea = weather.optString("weaImg").lowercase()
            val generated = InfoWidget.weaImgToBitmap(context, wea)
            if (generated != null) setImageViewBitmap(R.id.schedule_native_weather_icon, generated)
            else setImageViewResource(R.id.schedule_native_weather_icon, InfoWidget.weaImgToDrawable(wea))
            // The detail line reads the condition, then tem2 to tem1 as a range, then the city.
            setTextViewText(R.id.schedule_native_weather_temp, weather.optString("tem") + "°")
            setTextViewText(
                R.id.schedule_native_weather_detail,
                weather.optString("wea") + " " + weather.optString("tem2") + "°–" + weather.optString("tem1") + "° · " + weather.optString("city")
            )
        }
        setTextColor(R.id.schedule_native_weather_temp, primary)
        setTextColor(R.id.schedule_native_weather_detail, secondary)

        // Each container is cleared before children are added, so it shows only what this bind
        // adds.
        removeAllViews(R.id.schedule_native_overview_calendar_slot)
        addView(R.id.schedule_native_overview_calendar_slot, overviewCalendar())

        // Upcoming panel: events starting today or later (day keys compared as strings), not
        // completed and not of the birthday, anniversary or countdown kinds. They are ordered by
        // start day, start minute and key, so ties in time keep a stable order.
        val eventPanel = events.keys().asSequence().map(events::scheduleObject)
            .filter { it.optString("start") >= today && !it.optBoolean("completed") && it.optString("kind") !in setOf("birthday", "anniversary", "countdown") }
            .sortedWith(compareBy<JSONObject>({ it.optString("start") }, { it.optInt("startMinute") }, { it.optString("key") }))
            .toList()
        val todos = day(today).scheduleObjects("todos")
        val holidays = overviewHolidays()
        val allImportant = root.scheduleObjects("importantDays").filter { it.optString("date") >= today }
        // distinctBy keeps only the first entry per identity, in list order, after the date
        // filter.
        val importants = allImportant.distinctBy { it.optString("identity") }
        val cardRows = 2
        // Each card row gets an equal share of the height left after fixed header, calendar and
        // gap allowances, never below 82. Items take 19 units each after a 32-unit card header,
        // clamped to 3..6 rows. Height 400 gives max(82, 69.5) = 82 and floor(50 / 19) = 2, raised
        // to 3; height 600 gives 169.5 and floor(137.5 / 19) = 7, cut to 6.
        val rowHeight = kotlin.math.max(82f, (height - 70f - 170f - 21f) / cardRows)
        val overviewRowCount = kotlin.math.floor(((rowHeight - 32f) / 19f).toDouble()).toInt().coerceIn(3, 6)
        removeAllViews(R.id.schedule_native_overview_cards_top)
        removeAllViews(R.id.schedule_native_overview_cards_bottom)
        // The three top cards share the same row budget; the festival card shows a day count from
        // each entry's own date.
        val topCards = listOf(
            overviewCard("近期日程", accent, eventPanel, overviewRowCount, ::overviewEventDetail, "yxcalendar://message?type=upcoming&homeWidget"),
            overviewCard("重要待办", accent, todos, overviewRowCount, ::overviewTodoDetail, "yxcalendar://message?type=todo&homeWidget"),
            overviewCard("节日节气", -0xd6489b, holidays, overviewRowCount, { importantDateDetail(it.optString("date")) }, "yxcalendar://message?type=holiday&homeWidget")
        )
        addCardRow(this, R.id.schedule_native_overview_cards_top, topCards)
        // The bottom cards split the deduplicated important days by kind. Anniversaries link to
        // the remember message type, while the other kinds reuse their kind name in the link.
        val bottomCards = listOf(
            Triple("birthday", "生日", -0x119b7c),
            Triple("anniversary", "纪念日", -0xf65bb),
            Triple("countdown", "倒数日", -0x3cce18)
        ).map { (kind, label, color) ->
            overviewCard(label, color, importants.filter { it.optString("kind") == kind }, overviewRowCount, { importantDateDetail(it.optString("date")) }, "yxcalendar://message?type=${if (kind == "anniversary") "remember" else kind}&homeWidget")
        }
        addCardRow(this, R.id.schedule_native_overview_cards_bottom, bottomCards)

        setOnClickPendingIntent(R.id.schedule_native_overview_weather, openUrl("yxcalendar://message?type=weather&homeWidget"))
    }

    /**
     * Adds the cards in order, with a spacer layout between neighbours and none before the first
     * or after the last.
     */
    private fun addCardRow(parent: RemoteViews, containerId: Int, cards: List<RemoteViews>) {
        cards.forEachIndexed { index, card ->
            if (index > 0) parent.addView(containerId, RemoteViews(context.packageName, R.layout.schedule_native_horizontal_gap))
            parent.addView(containerId, card)
        }
    }

    /**
     * Prefers the snapshot's explicit holiday list, filtered to today onward and sorted by date.
     * Without one, it derives entries from the anchored month's days that carry a label. These
     * minimal records hold only a title and a date, so overviewCard gives them the day link and
     * the bullet marker.
     */
    private fun overviewHolidays(): List<JSONObject> {
        val explicit = root.scheduleObjects("holidays")
        if (explicit.isNotEmpty()) {
            return explicit.filter { it.optString("date") >= today }.sortedBy { it.optString("date") }
        }
        return month.scheduleStrings("days")
            .filter { it >= today && day(it).optString("label").isNotEmpty() }
            .map { JSONObject().put("title", day(it).optString("label")).put("date", it) }
    }

    private fun overviewCard(
        title: String,
        color: Int,
        items: List<JSONObject>,
        maxRows: Int,
        detailFor: (JSONObject) -> CharSequence,
        sourceUrl: String
    ): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_overview_card).apply {
        applyItemRowBg(this, R.id.schedule_native_overview_card_root, theme)
        setTextViewText(R.id.schedule_native_overview_card_title, title)
        setTextColor(R.id.schedule_native_overview_card_title, color)
        setInt(R.id.schedule_native_overview_card_dot, "setBackgroundColor", color)
        setTextColor(R.id.schedule_native_overview_card_arrow, secondary)
        removeAllViews(R.id.schedule_native_overview_card_items)
        if (items.isEmpty()) {
            addView(R.id.schedule_native_overview_card_items, RemoteViews(context.packageName, R.layout.schedule_native_overview_item).apply {
                // INVISIBLE keeps the marker's space, so the placeholder text lines up with the
                // titles of real rows.
                setViewVisibility(R.id.schedule_native_overview_item_icon, View.INVISIBLE)
                setTextViewText(R.id.schedule_native_overview_item_title, "暂无")
                setTextColor(R.id.schedule_native_overview_item_title, secondary)
                setTextViewText(R.id.schedule_native_overview_item_detail, "")
            })
        } else {
            items.take(maxRows).forEach { item ->
                addView(R.id.schedule_native_overview_card_items, RemoteViews(context.packageName, R.layout.schedule_native_overview_item).apply {
                    setTextViewText(R.id.schedule_native_overview_item_icon, if (item.optString("kind") == "todo") "☐" else "•")
                    setTextViewText(R.id.schedule_native_overview_item_title, item.optString("title"))
                    setTextViewText(R.id.schedule_native_overview_item_detail, detailFor(item))
                    // The marker takes the item's own color, while the detail uses the card color.
                    setTextColor(R.id.schedule_native_overview_item_icon, itemColor(item))
                    setTextColor(R.id.schedule_native_overview_item_title, primary)
                    setTextColor(R.id.schedule_native_overview_item_detail, color)
                    val target = item.optString("url").ifEmpty {
                        item.optString("date").takeIf { it.length == 8 }?.let(::scheduleDayUrl) ?: sourceUrl
                    }
                    setOnClickPendingIntent(R.id.schedule_native_overview_item_root, openUrl(target))
                })
            }
        }
        setOnClickPendingIntent(R.id.schedule_native_overview_card_header, openUrl(sourceUrl))
    }

    private fun overviewTodoDetail(item: JSONObject): String {
        val date = item.optString("date")
        if (date.isEmpty()) return ""
        if (date == today) return item.optString("time").ifEmpty { "今天" }
        return shortDate(date)
    }

    /**
     * An event starting today shows its clock time (empty when all-day); later events show
     * month/day.
     */
    private fun overviewEventDetail(item: JSONObject): String {
        val start = item.optString("start")
        return if (start == today) item.overviewClock() else shortDate(start)
    }

    /**
     * Splits startMinute into hours and minutes, so 545 becomes 09:05. Locale.US keeps ASCII
     * digits whatever the device locale.
     */
    private fun JSONObject.overviewClock(): String =
        if (optBoolean("allDay")) "" else "%02d:%02d".format(Locale.US, optInt("startMinute") / 60, optInt("startMinute") % 60)

    /**
     * Mini calendar for the overview: a weekday header and three fixed rows of seven days from
     * overviewDateKeys. Missing keys render as invisible cells.
     */
    private fun overviewCalendar(): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_overview_calendar).apply {
        removeAllViews(R.id.schedule_native_weekdays)
        removeAllViews(R.id.schedule_native_month_rows)
        val days = overviewDateKeys()
        val showWeeks = config.optBoolean("showWeeks", false)
        if (showWeeks) addView(R.id.schedule_native_weekdays, weekHeaderSpacer())
        repeat(7) { index ->
            val date = day(days.getOrElse(index) { "" })
            // Header labels follow the weekday stored on the first seven days, so the header
            // matches the snapshot's week start. A missing day assumes index + 1, which puts
            // Monday first.
            val weekday = date.optInt("weekday", index + 1).coerceIn(1, 7)
            // Days 6 and 7 in this Monday-based numbering are treated as the weekend.
            addView(R.id.schedule_native_weekdays, weekdayHeader("一二三四五六日"[weekday - 1].toString(), weekday >= 6))
        }
        repeat(3) { row ->
            addView(R.id.schedule_native_month_rows, RemoteViews(context.packageName, R.layout.schedule_native_calendar_row).apply {
                removeAllViews(R.id.schedule_native_calendar_days)
                val index = row * 7
                val first = days.getOrNull(index)
                setViewVisibility(R.id.schedule_native_week_number, if (showWeeks) View.VISIBLE else View.GONE)
                // The week number comes from the first day of each row; a row past the end of the
                // list gets an empty label.
                setTextViewText(R.id.schedule_native_week_number, first?.let(::weekNumber).orEmpty())
                setTextColor(R.id.schedule_native_week_number, tint(secondary, 165))
                repeat(7) { column ->
                    addView(R.id.schedule_native_calendar_days, overviewDay(days.getOrElse(index + column) { "" }))
                }
            })
        }
    }

    /**
     * Picks 21 consecutive days from the month grid so that today's week is second when possible.
     * A grid shorter than 21 days is returned whole, and the caller pads it with blank cells.
     * start = min(weeks - 3, todayWeek - 1), both floored at 0. With 6 weeks and today in week 4
     * (zero-based), start = min(3, 3) = 3; today in week 0 gives 0. If today is not in the grid,
     * indexOf returns -1, which counts as week 0.
     */
    private fun overviewDateKeys(): List<String> {
        val monthDays = month.scheduleStrings("days")
        if (monthDays.size < 21) return monthDays
        val weeks = monthDays.size / 7
        val todayWeek = monthDays.indexOf(today).coerceAtLeast(0) / 7
        val start = (weeks - 3).coerceAtLeast(0).coerceAtMost((todayWeek - 1).coerceAtLeast(0))
        return monthDays.drop(start * 7).take(21)
    }

    /**
     * One mini-calendar cell. Empty keys are hidden, and so are days outside the anchored month
     * when showOtherMonth is off. Both stay INVISIBLE, so the grid columns stay aligned.
     */
    private fun overviewDay(key: String): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_overview_day).apply {
        if (key.isEmpty()) {
            setViewVisibility(R.id.schedule_native_overview_day_root, View.INVISIBLE)
            return@apply
        }
        val date = day(key)
        val currentMonth = key.startsWith(monthKey)
        if (!currentMonth && !config.optBoolean("showOtherMonth", true)) {
            setViewVisibility(R.id.schedule_native_overview_day_root, View.INVISIBLE)
            return@apply
        }
        // This local flag shadows the constructor's today; from here on, today in this block is
        // the boolean.
        val today = key == today
        val weekend = date.optInt("weekday") >= 6
        // Number color in order of priority: today, then other-month days (faded secondary), then
        // weekend, then primary.
        val numberColor = if (today) -1 else if (!currentMonth) tint(secondary, 100) else if (weekend) -0x10000 else primary
        // A non-empty label replaces the lunar text in the cell and is drawn in the accent color.
        val lunar = date.optString("label").ifEmpty { date.optString("lunar") }
        val lunarColor = if (today) -1 else if (!currentMonth) tint(secondary, 100) else if (date.optString("label").isNotEmpty()) accent else secondary
        setTextViewText(R.id.schedule_native_overview_day_number, date.optInt("day").toString())
        setTextViewText(R.id.schedule_native_overview_day_lunar, lunar)
        setTextColor(R.id.schedule_native_overview_day_number, numberColor)
        setTextColor(R.id.schedule_native_overview_day_lunar, lunarColor)
        // Background resource 0 clears the background, so only today's cell gets the marker,
        // rounded when daySelectionShape is roundedRect.
        setInt(R.id.schedule_native_overview_day_date, "setBackgroundResource", if (today) widgetTodayBackgroundRes(config.optString("daySelectionShape") == "roundedRect") else 0)
        // The value 休 uses the xiu drawable, and any other non-empty value uses the ban drawable.
        val work = date.optString("work")
        setViewVisibility(R.id.schedule_native_overview_day_work, if (work.isEmpty()) View.INVISIBLE else View.VISIBLE)
        if (work.isNotEmpty()) {
            setTextViewText(R.id.schedule_native_overview_day_work, work)
            setInt(R.id.schedule_native_overview_day_work, "setBackgroundResource", if (work == "休") R.drawable.xiu else R.drawable.ban)
        }
        setOnClickPendingIntent(R.id.schedule_native_overview_day_root, openUrl(scheduleDayUrl(key)))
    }

    /**
     * Month agenda: the top half is a month grid without event rows, and the bottom is the
     * selected day's agenda.
     */
    private fun monthAgenda(): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_month_agenda).apply {
        removeAllViews(R.id.schedule_native_month_slot)
        removeAllViews(R.id.schedule_native_agenda_slot)
        setInt(R.id.schedule_native_month_divider, "setBackgroundColor", tint(secondary, 40))
        addView(R.id.schedule_native_month_slot, monthGrid(showEvents = false, gridHeight = height * 0.5f))
        addView(R.id.schedule_native_agenda_slot, agendaPanel())
    }

    /**
     * Month schedule: the grid uses the full height and draws events for each day.
     */
    private fun monthSchedule(): RemoteViews = monthGrid(showEvents = true, gridHeight = height)

    /**
     * Week row for API 31 and later, where setViewLayoutHeight and setViewLayoutMargin let events
     * be placed by lane across columns. Day cells are drawn without events, and each span then
     * becomes its own overlay strip, offset by its lane.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private fun monthScheduleRow(
        weekIndex: Int,
        days: List<String>,
        showWeeks: Boolean,
        columnWidth: Float,
        maxRows: Int
    ): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_schedule_row).apply {
        removeAllViews(R.id.schedule_native_schedule_days)
        removeAllViews(R.id.schedule_native_schedule_events)
        val index = weekIndex * 7
        val first = days.getOrNull(index)
        setViewVisibility(R.id.schedule_native_schedule_week_number, if (showWeeks) View.VISIBLE else View.GONE)
        setTextViewText(R.id.schedule_native_schedule_week_number, first?.let(::weekNumber).orEmpty())
        setTextColor(R.id.schedule_native_schedule_week_number, tint(secondary, 165))

        repeat(7) { column ->
            addView(R.id.schedule_native_schedule_days, monthDay(days.getOrElse(index + column) { "" }, false, 0, columnWidth))
        }

        val spans = adaptiveMonthSpans(monthRowSpans(weekIndex, days), maxRows, columnWidth)
        spans.forEach { span ->
            val event = event(span.optString("event"))
            // Spans whose event record is missing or untitled are skipped.
            if (event.optString("title").isEmpty()) return@forEach
            // renderSlots comes from adaptiveMonthSpans and is held between 1 and maxRows (itself
            // floored at 1 here).
            val rowSlots = span.optInt("renderSlots", 1).coerceIn(1, maxRows.coerceAtLeast(1))
            addView(R.id.schedule_native_schedule_events, RemoteViews(context.packageName, R.layout.schedule_native_month_span_position).apply {
                // Each lane is 14dp. A block is 14dp per slot minus 1 for spacing, with a 13dp
                // floor, so 2 slots give 27dp; it is pushed down by renderLane * 14dp.
                setViewLayoutHeight(R.id.schedule_native_span_position, max(13f, rowSlots * 14f - 1f), TypedValue.COMPLEX_UNIT_DIP)
                setViewLayoutMargin(R.id.schedule_native_span_position, RemoteViews.MARGIN_TOP, span.optInt("renderLane") * 14f, TypedValue.COMPLEX_UNIT_DIP)
                // The strip is split into a leading filler, the event slot and a trailing filler,
                // so column + columns + tail is always 7. The span is clamped so it cannot run
                // past the last column: column 5 with span 4 becomes span 2.
                val column = span.optInt("column").coerceIn(0, 6)
                val columns = span.optInt("span", 1).coerceIn(1, 7 - column)
                if (column > 0) addView(R.id.schedule_native_span_position, monthSpanSlot(column))
                addView(R.id.schedule_native_span_position, monthSpanSlot(columns).apply {
                    addView(R.id.schedule_native_span_slot, monthSpanEvent(event, span, rowSlots, weekIndex))
                })
                val tail = 7 - column - columns
                if (tail > 0) addView(R.id.schedule_native_span_position, monthSpanSlot(tail))
            })
        }
    }

    /**
     * Reads the precomputed spans for one week row of the month data. With showOtherMonth off,
     * each span is clipped to the days of that row in the anchored month. before and after are set
     * when clipping cuts a side, so the title shows continuation arrows, and a span wholly outside
     * the month is dropped. Example: column 5, span 2, with column 6 in the next month, becomes
     * column 5, span 1, after = true.
     */
    private fun monthRowSpans(weekIndex: Int, days: List<String>): List<JSONObject> {
        val rows = month.optJSONArray("rows") ?: return emptyList()
        val row = rows.optJSONArray(weekIndex) ?: return emptyList()
        val showOtherMonth = config.optBoolean("showOtherMonth", true)
        return (0 until row.length()).mapNotNull { index ->
            row.optJSONObject(index)?.let { span ->
                if (showOtherMonth) span else {
                    val start = span.optInt("column")
                    val end = start + span.optInt("span")
                    val visible = (start until end).filter { days.getOrNull(weekIndex * 7 + it)?.startsWith(monthKey) == true }
                    visible.firstOrNull()?.let { first ->
                        val last = visible.last()
                        // The copy, parsed from the span's JSON text, leaves the month data
                        // unchanged for later rows and renders.
                        JSONObject(span.toString()).apply {
                            put("column", first)
                            put("span", last - first + 1)
                            put("before", span.optBoolean("before") || first > start)
                            put("after", span.optBoolean("after") || last + 1 < end)
                        }
                    }
                }
            }
        }
    }

    // Multi-day spans keep their lane; single-day events fill the free lanes of each column
    // and may grow into extra slots when their titles need more lines.
    private fun adaptiveMonthSpans(spans: List<JSONObject>, maxRows: Int, columnWidth: Float): List<JSONObject> {
        // With no rows left for events, nothing is overlaid.
        if (maxRows <= 0) return emptyList()
        // Multi-day spans, and single-column ones marked as continuing, keep their precomputed
        // lane and one slot; those whose lane does not fit within maxRows are dropped.
        val multi = spans.filterNot(::isSingleDay).filter { it.optInt("lane") < maxRows }
        val result = multi.map { span -> decorate(span, span.optInt("lane"), 1) }.toMutableList()
        for (column in 0 until 7) {
            // For each column, the lanes taken by multi-day spans crossing it are collected,
            // sorted and deduplicated. maxRows is appended as a sentinel, so the last gap down to
            // the bottom is filled too.
            val singlesInCell = spans.filter { isSingleDay(it) && it.optInt("column") == column }.sortedBy { it.optInt("lane") }
            val occupiedRows = ArrayDeque(
                multi.filter { it.optInt("lane") < maxRows && it.optInt("column") <= column && it.optInt("column") + it.optInt("span") > column }
                    .map { it.optInt("lane") }.toSortedSet().toList() + maxRows
            )
            var nextLane = 0
            // Walks the gaps between taken lanes. In each gap, only singles whose original lane
            // lies inside it are placed, at most one per free lane. Spare lanes go, in order, to
            // singles whose titles want more slots, and the singles are then stacked from the top
            // of the gap. Example with maxRows 3 and a multi-day span in lane 1: the gaps are lane
            // 0 and lane 2, one free lane each, so each holds one single of one slot and nothing
            // grows.
            occupiedRows.forEach { occupiedLane ->
                val free = occupiedLane - nextLane
                if (free > 0) {
                    val visibleSingles = singlesInCell.filter { it.optInt("lane") in nextLane until occupiedLane }.take(free)
                    val heights = visibleSingles.map { 1 }.toMutableList()
                    var remaining = free - visibleSingles.size
                    visibleSingles.forEachIndexed { index, single ->
                        val expansion = minOf(remaining, desiredSlots(columnWidth, single) - 1)
                        heights[index] += expansion
                        remaining -= expansion
                    }
                    var lane = nextLane
                    visibleSingles.forEachIndexed { index, single ->
                        result += decorate(single, lane, heights[index])
                        lane += heights[index]
                    }
                }
                // The next gap starts just past the taken lane.
                nextLane = occupiedLane + 1
            }
        }
        return result
    }

    /**
     * Returns a copy carrying the computed lane and slot count, leaving the month data unchanged.
     */
    private fun decorate(span: JSONObject, lane: Int, slots: Int): JSONObject = JSONObject(span.toString()).apply {
        put("renderLane", lane)
        put("renderSlots", slots)
    }

    /**
     * A one-column span counts as single-day only if it does not continue from the previous row or
     * into the next.
     */
    private fun isSingleDay(span: JSONObject): Boolean = span.optInt("span") == 1 && !span.optBoolean("before") && !span.optBoolean("after")

    /**
     * Estimates how many 14dp slots a title needs: visual units times 8.5, over the usable width
     * (column minus 7, at least 9), rounded up and held to 1..3. A four-character CJK title in a
     * 40-wide column gives 4 * 8.5 / 33 = 1.03, so 2 slots.
     */
    private fun desiredSlots(columnWidth: Float, span: JSONObject): Int {
        val event = event(span.optString("event"))
        val task = if (event.optString("kind") == "todo") "☐ " else ""
        val width = max(9f, columnWidth - 7f)
        return ceil(visualUnits(task + event.optString("title")) * 8.5f / width).toInt().coerceIn(1, 3)
    }

    private fun monthSpanEvent(event: JSONObject, span: JSONObject, slots: Int, weekIndex: Int): RemoteViews {
        val before = span.optBoolean("before")
        val after = span.optBoolean("after")
        val marker = if (before) "‹ " else ""
        val trailing = if (after) " ›" else ""
        val task = if (event.optString("kind") != "todo") "" else if (event.optBoolean("completed")) "☑ " else "☐ "
        val raw = marker + task + event.optString("title") + trailing
        val title: CharSequence = if (event.optBoolean("completed")) SpannableString(raw).also {
            it.setSpan(StrikethroughSpan(), 0, it.length, 0)
        } else raw

        return RemoteViews(context.packageName, R.layout.schedule_native_month_span_event).apply {
            val color = itemColor(event)
            val expired = shouldDim(event)
            setTextViewText(R.id.schedule_native_span_event_title, title)
            setTextColor(R.id.schedule_native_span_event_title, if (event.optBoolean("completed")) tint(secondary, 210) else primary)
            setInt(R.id.schedule_native_span_event_title, "setMaxLines", slots)
            setInt(R.id.schedule_native_span_event_root, "setBackgroundColor", tint(color, if (theme.isDark) 65 else 33))
            setInt(R.id.schedule_native_span_event_bar, "setBackgroundColor", color)
            // Expired events fade as a whole through setAlpha; this builder is reached only from
            // the API 31+ branch of monthGrid.
            setFloat(R.id.schedule_native_span_event_root, "setAlpha", if (expired) 0.45f else 1f)
            // The event's own url is used when present; otherwise firstDayUrl picks the day to
            // open.
            setOnClickPendingIntent(R.id.schedule_native_span_event_root, openUrl(event.optString("url", firstDayUrl(span, event, weekIndex))))
        }
    }

    /**
     * Maps a column count to the matching slot layout; values outside 1..6 use the seven-column
     * layout.
     */
    private fun monthSpanSlot(span: Int): RemoteViews = when (span) {
        1 -> R.layout.schedule_native_month_span_slot_1
        2 -> R.layout.schedule_native_month_span_slot_2
        3 -> R.layout.schedule_native_month_span_slot_3
        4 -> R.layout.schedule_native_month_span_slot_4
        5 -> R.layout.schedule_native_month_span_slot_5
        6 -> R.layout.schedule_native_month_span_slot_6
        else -> R.layout.schedule_native_month_span_slot_7
    }.let { RemoteViews(context.packageName, it) }

    /**
     * Month grid shared by both month modes. Column width is the widget width, less a 16-unit
     * week-number column when shown, divided by 7. Each week row gets (gridHeight - 17) / weeks,
     * and rows of 14 beyond a 37-unit day header are used for events. gridHeight 437 with 5 weeks
     * gives 84 per row and floor(47 / 14) = 3 event rows; gridHeight 317 with 6 weeks gives 50 and
     * 0 rows.
     */
    private fun monthGrid(showEvents: Boolean, gridHeight: Float): RemoteViews =
        RemoteViews(context.packageName, R.layout.schedule_native_month_grid).apply {
        removeAllViews(R.id.schedule_native_weekdays)
        removeAllViews(R.id.schedule_native_month_rows)
        val days = month.scheduleStrings("days")
        // An empty day list still yields one row, whose cells are all blank.
        val weeks = (days.size / 7).coerceAtLeast(1)
        val showWeeks = config.optBoolean("showWeeks", false)
        val weeksWidth = if (showWeeks) 16f else 0f
        val columnWidth = (width - weeksWidth) / 7f
        val baseRowHeight = kotlin.math.max(1f, (gridHeight - 17f) / weeks)
        val eventRows = kotlin.math.floor((((baseRowHeight - 37f) / 14f).toDouble())).toInt().coerceAtLeast(0)
        if (showWeeks) addView(R.id.schedule_native_weekdays, weekHeaderSpacer())
        repeat(7) { index ->
            val day = day(days.getOrElse(index) { "" })
            val weekday = day.optInt("weekday", index + 1).coerceIn(1, 7)
            addView(R.id.schedule_native_weekdays, weekdayHeader("一二三四五六日"[weekday - 1].toString(), weekday >= 6))
        }
        // On API 31 and later, schedule mode uses the overlay rows that support multi-day spans.
        // Agenda mode and older versions use plain rows, which draw events inside each cell only
        // when showEvents is true.
        repeat(weeks) { week ->
            if (showEvents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                addView(R.id.schedule_native_month_rows, monthScheduleRow(week, days, showWeeks, columnWidth, eventRows))
            } else RemoteViews(context.packageName, R.layout.schedule_native_calendar_row).apply {
                removeAllViews(R.id.schedule_native_calendar_days)
                val start = week * 7
                val weekDay = days.getOrNull(start)
                setViewVisibility(R.id.schedule_native_week_number, if (showWeeks) View.VISIBLE else View.GONE)
                setTextViewText(R.id.schedule_native_week_number, weekDay?.let(::weekNumber).orEmpty())
                setTextColor(R.id.schedule_native_week_number, tint(secondary, 165))
                repeat(7) { col ->
                    addView(R.id.schedule_native_calendar_days, monthDay(days.getOrElse(start + col) { "" }, showEvents, eventRows, columnWidth))
                }
                }.also { addView(R.id.schedule_native_month_rows, it) }
        }
    }

    /**
     * One month cell: day number, lunar or label text, work marker, today or selection background,
     * optional event dots in agenda mode and, with showEvents, stacked event chips. Tapping
     * selects the day in agenda mode and opens the day otherwise.
     */
    private fun monthDay(key: String, showEvents: Boolean, eventRows: Int, columnWidth: Float): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_month_day).apply {
        removeAllViews(R.id.schedule_native_day_events)
        if (key.isEmpty()) {
            setViewVisibility(R.id.schedule_native_day_root, View.INVISIBLE)
            return@apply
        }
        val date = day(key)
        val currentMonth = key.startsWith(monthKey)
        if (!currentMonth && !config.optBoolean("showOtherMonth", true)) {
            setViewVisibility(R.id.schedule_native_day_root, View.INVISIBLE)
            return@apply
        }
        // today and selected here shadow the class members of the same names for the rest of this
        // cell.
        val today = key == today
        // The selection is drawn only in agenda mode.
        val selected = mode == 1 && key == selected
        // Other-month days draw the secondary color at alpha 95.
        val dim = if (currentMonth) 255 else 95
        val numberColor = if (today) -1 else if (!currentMonth) tint(secondary, dim) else if (date.optInt("weekday") >= 6) -0x10000 else primary
        val lunar = date.optString("label").ifEmpty { date.optString("lunar") }
        val lunarColor = if (today) -1 else if (!currentMonth) tint(secondary, dim) else if (date.optString("label").isNotEmpty()) accent else secondary
        setTextViewText(R.id.schedule_native_day_number, date.optInt("day").toString())
        setTextViewText(R.id.schedule_native_day_lunar, lunar)
        setTextColor(R.id.schedule_native_day_number, numberColor)
        setTextColor(R.id.schedule_native_day_lunar, lunarColor)
        setInt(R.id.schedule_native_day_date, "setBackgroundResource", when {
            today -> widgetTodayBackgroundRes(config.optString("daySelectionShape") == "roundedRect")
            selected -> if (config.optString("daySelectionShape") == "roundedRect") R.drawable.schedule_selected_day_rect else R.drawable.schedule_selected_day
            else -> 0
        })
        // The selection drawable is recolored with a translucent accent only where
        // setColorStateList exists (API 31); older versions show the drawable's own color. Today's
        // marker is not tinted.
        if (selected && !today && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setColorStateList(R.id.schedule_native_day_date, "setBackgroundTintList", ColorStateList.valueOf(tint(accent, if (theme.isDark) 92 else 56)))
        }
        val work = date.optString("work")
        setViewVisibility(R.id.schedule_native_day_work, if (work.isEmpty()) View.INVISIBLE else View.VISIBLE)
        if (work.isNotEmpty()) {
            setTextViewText(R.id.schedule_native_day_work, work)
            setInt(R.id.schedule_native_day_work, "setBackgroundResource", if (work == "休") R.drawable.xiu else R.drawable.ban)
        }
        // Dots appear only in agenda mode. An event whose monthLast is before this day is left
        // out, while one without monthLast always counts.
        val monthItems = if (mode != 1) emptyList<JSONObject>() else daily(key)
            .filter { it.optString("monthLast").let { last -> last.isEmpty() || last >= key } }
        setViewVisibility(R.id.schedule_native_day_dots, if (monthItems.isEmpty()) View.GONE else View.VISIBLE)
        if (monthItems.isNotEmpty()) {
            // With multi-color dots on, up to three distinct event colors are shown; otherwise a
            // single faded secondary dot marks that the day has events.
            val dotColors = if (config.optBoolean("enableMultiEventDots", false)) {
                monthItems.map(::itemColor).distinct().take(3)
            } else {
                listOf(tint(secondary, 150))
            }
            // Dots are joined by single spaces, so dot i sits at character 2 * i: three colors
            // give 5 characters with dots at 0, 2 and 4. In today's cell every dot uses the same
            // fixed color as today's number.
            val dotText = SpannableString(dotColors.joinToString(" ") { "•" })
            dotColors.forEachIndexed { index, color ->
                val displayed = if (today) -1 else color
                dotText.setSpan(ForegroundColorSpan(displayed), index * 2, index * 2 + 1, 0)
            }
            setTextViewText(R.id.schedule_native_day_dots, dotText)
        }
        setOnClickPendingIntent(R.id.schedule_native_day_root, (if (mode == 1) selectDay(key) else openUrl(scheduleDayUrl(key))))
        // Stacks events until eventRows slots are used. A title needs two rows when its visual
        // units times 9 exceed the content width (column minus 12, at least 8), and it gets them
        // only if two slots remain; otherwise it gets one. A 50-wide column leaves 38, so six CJK
        // characters give 54 / 38 = 1.42, which needs 2 rows. Events past the budget are not
        // shown.
        if (showEvents && eventRows > 0) {
            var remainingSlots = eventRows
            daily(key).forEach { event ->
                if (remainingSlots <= 0) return@forEach
                val text = event.optString("title")
                val contentWidth = (columnWidth - 12f).coerceAtLeast(8f)
                val desiredUnits = visualUnits(text) * 9f / contentWidth
                val desiredRows = ceil(desiredUnits).toInt().coerceIn(1, 2)
                val rowSpan = if (desiredRows == 2 && remainingSlots >= 2) 2 else 1
                addView(R.id.schedule_native_day_events, monthEvent(event, key, rowSpan))
                remainingSlots -= rowSpan
            }
        }
    }

    /**
     * Rough width of a string in CJK-character widths: a space counts 0.35, other ASCII 0.58,
     * everything else 1. "Hi 你好" is 0.58 + 0.58 + 0.35 + 1 + 1 = 3.51.
     */
    private fun visualUnits(text: String): Float {
        var units = 0f
        for (char in text) {
            units += when {
                char == ' ' -> 0.35f
                char.code < 128 -> 0.58f
                else -> 1f
            }
        }
        return units
    }

    /**
     * Event chip inside a day cell; the tall layout is used when two title rows were granted.
     */
    private fun monthEvent(event: JSONObject, key: String, maxTitleLines: Int): RemoteViews =
        RemoteViews(context.packageName, if (maxTitleLines > 1) R.layout.schedule_native_event_tall else R.layout.schedule_native_event_compact).apply {
        val color = itemColor(event)
        val expired = shouldDim(event)
        // Before API 31, an expired chip is dimmed through its colors instead of setAlpha: the
        // text at alpha 115 and the background alpha scaled by 0.45 with rounding, so 33 becomes
        // 15 and 65 becomes 29.
        val legacyExpired = expired && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        val backgroundAlpha = if (theme.isDark) 65 else 33
        setTextViewText(R.id.schedule_native_event_title, itemTitle(event, key))
        setTextColor(
            R.id.schedule_native_event_title,
            if (legacyExpired) tint(primary, 115) else primary
        )
        setInt(
            R.id.schedule_native_event_root,
            "setBackgroundColor",
            tint(color, if (legacyExpired) (backgroundAlpha * 0.45f + 0.5f).toInt() else backgroundAlpha)
        )
        setInt(R.id.schedule_native_event_bar, "setBackgroundColor", if (legacyExpired) tint(color, 115) else color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setFloat(R.id.schedule_native_event_root, "setAlpha", if (expired) 0.45f else 1f)
        }
        setOnClickPendingIntent(R.id.schedule_native_event_root, openUrl(event.optString("url", scheduleDayUrl(key))))
    }

    /**
     * Agenda for the selected day: a header with date, weekday and relative word, a lunar line
     * with any label appended, the item count, a work marker, and as many item rows as fit in the
     * lower half.
     */
    private fun agendaPanel(): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_agenda_panel).apply {
        val date = day(selected)
        val items = daily(selected)
        setTextViewText(R.id.schedule_native_agenda_title, "${shortDate(selected)} ${weekday(date)} · ${relativeDay(selected)}")
        setTextViewText(R.id.schedule_native_agenda_lunar, "农历${date.optString("lunarFull")}${date.optString("label").takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()}")
        // The count covers all titled events, even when fewer rows are shown.
        setTextViewText(R.id.schedule_native_agenda_count, "共${items.size}项")
        setTextColor(R.id.schedule_native_agenda_title, primary)
        setTextColor(R.id.schedule_native_agenda_lunar, secondary)
        setTextColor(R.id.schedule_native_agenda_count, secondary)
        val work = date.optString("work")
        setViewVisibility(R.id.schedule_native_agenda_work, if (work.isEmpty()) View.GONE else View.VISIBLE)
        if (work.isNotEmpty()) {
            setTextViewText(R.id.schedule_native_agenda_work, work)
            setInt(R.id.schedule_native_agenda_work, "setBackgroundResource", if (work == "休") R.drawable.xiu else R.drawable.ban)
        }
        removeAllViews(R.id.schedule_native_agenda_items)
        // Rows get 30 units each after a 64-unit header within half the height: height 300 gives
        // floor(86 / 30) = 2 rows, and a very short widget gives 0.
        val rows = kotlin.math.max(0, kotlin.math.floor(((height * 0.5f - 64f) / 30f).toDouble()).toInt())
        if (items.isEmpty()) addView(R.id.schedule_native_agenda_items, message("当天暂无日程"))
        else items.take(rows).forEach { item ->
            addView(R.id.schedule_native_agenda_items, RemoteViews(context.packageName, R.layout.schedule_native_agenda_item).apply {
                val color = itemColor(item)
                val expired = shouldDim(item)
                setTextViewText(R.id.schedule_native_agenda_item_title, itemTitle(item))
                setTextViewText(R.id.schedule_native_agenda_item_time, item.optString("time"))
                setTextColor(R.id.schedule_native_agenda_item_title, if (expired) tint(primary, 115) else primary)
                setTextColor(R.id.schedule_native_agenda_item_time, if (expired) tint(secondary, 100) else secondary)
                // Expired items get a nearly transparent background (alpha 16) in either theme.
                setInt(R.id.schedule_native_agenda_item_root, "setBackgroundColor", tint(color, if (expired) 16 else if (theme.isDark) 65 else 33))
                setInt(R.id.schedule_native_agenda_item_bar, "setBackgroundColor", if (expired) tint(color, 115) else color)
                setOnClickPendingIntent(R.id.schedule_native_agenda_item_root, openUrl(item.optString("url", scheduleDayUrl(selected))))
            })
        }
        setOnClickPendingIntent(R.id.schedule_native_agenda_header, openUrl(scheduleDayUrl(selected)))
    }

    /**
     * Multi-day timeline: a header and an all-day cell per day, then hour rows whose cells show up
     * to two timed events. The visible hours follow the current time when the first column is
     * today.
     */
    private fun timelineView(): RemoteViews {
        val days = timeline.scheduleStrings("days")
        if (days.isEmpty()) return message("打开优效日历更新日程")
        return RemoteViews(context.packageName, R.layout.schedule_native_timeline).apply {
            removeAllViews(R.id.schedule_native_timeline_headers)
            removeAllViews(R.id.schedule_native_timeline_all_day_cells)
            removeAllViews(R.id.schedule_native_timeline_rows)
            days.forEachIndexed { index, key ->
                val date = day(key)
                addView(R.id.schedule_native_timeline_headers, RemoteViews(context.packageName, R.layout.schedule_native_timeline_header_day).apply {
                    setTextViewText(R.id.schedule_native_timeline_weekday, weekday(date))
                    setTextViewText(R.id.schedule_native_timeline_date, shortDate(key))
                    setTextViewText(
                        R.id.schedule_native_timeline_lunar,
                        date.optString("label").ifEmpty { date.optString("lunar") }
                    )
                    val accented = key == today
                    setTextColor(R.id.schedule_native_timeline_weekday, if (accented) accent else primary)
                    setTextColor(R.id.schedule_native_timeline_date, if (accented) accent else primary)
                    setTextColor(
                        R.id.schedule_native_timeline_lunar,
                        if (date.optString("label").isEmpty()) secondary else accent
                    )
                    bindWorkState(this, R.id.schedule_native_timeline_work, date)
                    // Adds 12dp of end padding, converted to pixels through the display density,
                    // only when the day shows a work marker.
                    setViewPadding(
                        R.id.schedule_native_timeline_header_content,
                        0,
                        0,
                        if (date.optString("work").isEmpty()) 0 else (12f * context.resources.displayMetrics.density).toInt(),
                        0
                    )
                    setInt(R.id.schedule_native_timeline_header_divider, "setBackgroundColor", tint(secondary, 31))
                    setViewVisibility(R.id.schedule_native_timeline_header_divider, if (index == days.lastIndex) View.GONE else View.VISIBLE)
                    if (key == today) setInt(R.id.schedule_native_timeline_header_root, "setBackgroundColor", tint(accent, 18))
                    setOnClickPendingIntent(R.id.schedule_native_timeline_header_root, openUrl(scheduleDayUrl(key)))
                })

                addView(R.id.schedule_native_timeline_all_day_cells, RemoteViews(context.packageName, R.layout.schedule_native_timeline_all_day_cell).apply {
                    setInt(R.id.schedule_native_timeline_all_day_divider, "setBackgroundColor", tint(secondary, 31))
                    setViewVisibility(R.id.schedule_native_timeline_all_day_divider, if (index == days.lastIndex) View.GONE else View.VISIBLE)
                    if (key == today) setInt(R.id.schedule_native_timeline_all_day_cell, "setBackgroundColor", tint(accent, 18))
                    // Only the first all-day event of each day is shown.
                    val event = daily(key).firstOrNull { it.optBoolean("allDay") }
                    setViewVisibility(R.id.schedule_native_timeline_all_day_event, if (event == null) View.GONE else View.VISIBLE)
                    if (event != null) {
                        val color = itemColor(event)
                        setTextViewText(R.id.schedule_native_timeline_all_day_title, itemTitle(event, key))
                        setTextColor(R.id.schedule_native_timeline_all_day_title, primary)
                        setInt(R.id.schedule_native_timeline_all_day_event, "setBackgroundColor", tint(color, if (theme.isDark) 65 else 33))
                        setInt(R.id.schedule_native_timeline_all_day_bar, "setBackgroundColor", color)
                        setOnClickPendingIntent(R.id.schedule_native_timeline_all_day_event, openUrl(event.optString("url", scheduleDayUrl(key))))
                    }
                })
            }
            setTextColor(R.id.schedule_native_timeline_all_day_label, secondary)

            // Minutes since midnight, read from the injected clock.
            val nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val focusToday = days.first() == today
            // When the first column is today, the window starts three whole hours before the
            // current hour and lasts seven hours: at 14:30, 870 / 60 = 14, giving 11:00 to 18:00.
            // The start is capped at 17:00, so the window never passes midnight. Otherwise the
            // snapshot's range is used (09:00 to 17:00 by default), clamped to the day and at
            // least one hour long.
            val start = if (focusToday) (nowMinute / 60 - 3).times(60).coerceIn(0, 17 * 60) else timeline.optInt("startMinute", 9 * 60).coerceIn(0, 23 * 60)
            val end = if (focusToday) minOf(1440, start + 7 * 60) else timeline.optInt("endMinute", 17 * 60).let { maxOf(start + 60, if (it <= 1440) it else it.coerceAtMost(1440)) }
            // Rows are whole hours, rounded up. Above 10 hours each row covers 2 hours, and above
            // 15 it covers 3: a full day of 24 hours gives 8 rows, and 12 hours gives 6 rows.
            val rows = max(1, (end - start + 59) / 60)
            val granularity = if (rows > 15) 3 else if (rows > 10) 2 else 1
            val visibleRows = max(1, (rows + granularity - 1) / granularity)
            val events = timeline.scheduleObjects("timed")
            repeat(visibleRows) { row ->
                val rowStart = start + row * granularity * 60
                val rowEnd = minOf(end, rowStart + granularity * 60)
                // The now marker appears only when today is one of the columns and the current
                // minute falls in this row, and it takes the place of the hour label.
                val current = today in days && nowMinute in rowStart until rowEnd
                addView(R.id.schedule_native_timeline_rows, RemoteViews(context.packageName, R.layout.schedule_native_timeline_hour_row).apply {
                    removeAllViews(R.id.schedule_native_timeline_hour_cells)
                    setTextViewText(R.id.schedule_native_timeline_hour_label, clockText(rowStart))
                    setTextColor(R.id.schedule_native_timeline_hour_label, secondary)
                    setViewVisibility(R.id.schedule_native_timeline_hour_label, if (current) View.INVISIBLE else View.VISIBLE)
                    setInt(R.id.schedule_native_timeline_hour_line, "setBackgroundColor", tint(secondary, 33))
                    setViewVisibility(R.id.schedule_native_timeline_current_position, if (current) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.schedule_native_timeline_current_line, if (current) View.VISIBLE else View.GONE)
                    if (current) {
                        setTextViewText(R.id.schedule_native_timeline_current_label, clockText(nowMinute))
                        setTextColor(R.id.schedule_native_timeline_current_label, -0x10000)
                        // Position of now within the row, from 0 to 1: at 14:30 in an 11:00 to
                        // 18:00 view, the 14:00 row gets 0.5. The line uses the 0..10000 drawable
                        // level scale with a floor of 1. The position container's weight sum is
                        // set to 1 / fraction, with Float.MAX_VALUE when the fraction is 0.
                        val fraction = (nowMinute - rowStart).toFloat() / max(1, rowEnd - rowStart)
                        setInt(R.id.schedule_native_timeline_current_line, "setImageLevel", max(1, (fraction * 10_000).toInt()))
                        setFloat(
                            R.id.schedule_native_timeline_current_position,
                            "setWeightSum",
                            if (fraction > 0f) 1f / fraction else Float.MAX_VALUE
                        )
                    }
                    days.forEachIndexed { dayIndex, dayKey ->
                        addView(R.id.schedule_native_timeline_hour_cells, RemoteViews(context.packageName, R.layout.schedule_native_timeline_hour_cell).apply {
                            removeAllViews(R.id.schedule_native_timeline_hour_events)
                            setInt(R.id.schedule_native_timeline_hour_divider, "setBackgroundColor", tint(secondary, 31))
                            setViewVisibility(R.id.schedule_native_timeline_hour_divider, if (dayIndex == days.lastIndex) View.GONE else View.VISIBLE)
                            if (dayKey == today) setInt(R.id.schedule_native_timeline_hour_cell, "setBackgroundColor", tint(accent, 18))
                            // An event shows in the row that holds its start. One that began
                            // before the visible range and is still running at the range's start
                            // shows in the first row. Per cell, events are sorted by lane, then
                            // start, and only two are kept; events starting at or after the
                            // range's end never show.
                            events.filter {
                                it.optInt("day") == dayIndex && (
                                    it.optInt("start") in rowStart until rowEnd ||
                                        (row == 0 && it.optInt("start") < start && it.optInt("end") > start)
                                )
                            }.sortedWith(compareBy<JSONObject>({ it.optInt("lane") }, { it.optInt("start") }))
                                .take(2)
                                .forEach { reference ->
                                    val event = event(reference.optString("event"))
                                    // The reference's start is passed as the time to display,
                                    // rather than the event record's startMinute.
                                    if (event.optString("title").isNotEmpty()) addView(R.id.schedule_native_timeline_hour_events, timelineEvent(event, dayKey, reference.optInt("start")))
                                }
                            setOnClickPendingIntent(R.id.schedule_native_timeline_hour_cell, openUrl(scheduleDayUrl(dayKey)))
                        })
                    }
                })
            }
        }
    }

    /**
     * Timed event chip for a timeline cell; an expired one is dimmed through its colors.
     */
    private fun timelineEvent(event: JSONObject, key: String, displayStart: Int): RemoteViews =
        RemoteViews(context.packageName, R.layout.schedule_native_timeline_event).apply {
        val color = itemColor(event)
        val expired = shouldDim(event)
        setTextViewText(R.id.schedule_native_timeline_event_title, itemTitle(event, key))
        setTextViewText(R.id.schedule_native_timeline_event_time, startTimeText(event, displayStart))
        setTextColor(R.id.schedule_native_timeline_event_title, if (expired) tint(primary, 115) else primary)
        setTextColor(R.id.schedule_native_timeline_event_time, if (expired) tint(secondary, 100) else secondary)
        setInt(R.id.schedule_native_timeline_event_root, "setBackgroundColor", tint(color, if (expired) 16 else if (theme.isDark) 65 else 33))
        setInt(R.id.schedule_native_timeline_event_bar, "setBackgroundColor", if (expired) tint(color, 115) else color)
        setOnClickPendingIntent(R.id.schedule_native_timeline_event_root, openUrl(event.optString("url", scheduleDayUrl(key))))
    }

    /**
     * Event chip for a week column. An all-day event shows a fixed label in place of a time, and
     * the title line count comes from the caller's height estimate.
     */
    private fun columnEvent(event: JSONObject, key: String, startMinute: Int?, titleLines: Int): RemoteViews =
        RemoteViews(context.packageName, R.layout.schedule_native_column_event).apply {
        val color = itemColor(event)
        val expired = shouldDim(event)
        setTextViewText(R.id.schedule_native_column_event_title, itemTitle(event, key))
        setTextViewText(R.id.schedule_native_column_event_time, if (event.optBoolean("allDay")) "全天" else startTimeText(event, startMinute))
        setTextColor(R.id.schedule_native_column_event_title, if (expired) tint(primary, 115) else primary)
        setTextColor(R.id.schedule_native_column_event_time, if (expired) tint(secondary, 100) else secondary)
        setInt(R.id.schedule_native_column_event_title, "setMaxLines", titleLines)
        setInt(R.id.schedule_native_column_event_root, "setBackgroundColor", tint(color, if (expired) 16 else if (theme.isDark) 65 else 33))
        setInt(R.id.schedule_native_column_event_bar, "setBackgroundColor", if (expired) tint(color, 115) else color)
        setTextViewTextSize(R.id.schedule_native_column_event_title, TypedValue.COMPLEX_UNIT_SP, 9f)
        setTextViewTextSize(R.id.schedule_native_column_event_time, TypedValue.COMPLEX_UNIT_SP, 7f)
        setOnClickPendingIntent(R.id.schedule_native_column_event_root, openUrl(event.optString("url", scheduleDayUrl(key))))
    }

    /**
     * Week view as side-by-side columns, one per timeline day, each listing that day's events from
     * the top until the estimated height runs out.
     */
    private fun weekColumns(): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_columns).apply {
        removeAllViews(R.id.schedule_native_columns_days)
        val days = timeline.scheduleStrings("days")
        // apply is inline, so this return exits weekColumns itself and hands back the message
        // instead of the column layout.
        if (days.isEmpty()) return message("打开优效日历更新日程")
        val events = timeline.scheduleObjects("timed")
        // The columns split the widget width evenly; contentBottom leaves 48 units for the column
        // header.
        val columnWidth = width / max(1, days.size)
        val contentBottom = max(0f, height - 48f)
        days.forEachIndexed { index, key ->
            val date = day(key)
            addView(R.id.schedule_native_columns_days, RemoteViews(context.packageName, R.layout.schedule_native_day_column).apply {
                removeAllViews(R.id.schedule_native_column_events)
                setTextViewText(R.id.schedule_native_column_weekday, weekday(date))
                setTextViewText(R.id.schedule_native_column_date, shortDate(key))
                setTextViewText(
                    R.id.schedule_native_column_lunar,
                    date.optString("label").ifEmpty { date.optString("lunar") }
                )
                val accented = key == today
                setTextColor(R.id.schedule_native_column_weekday, if (accented) accent else primary)
                setTextColor(R.id.schedule_native_column_date, if (accented) accent else primary)
                setTextColor(
                    R.id.schedule_native_column_lunar,
                    if (date.optString("label").isEmpty()) secondary else accent
                )
                if (accented) setInt(R.id.schedule_native_column_header, "setBackgroundColor", tint(accent, 18))
                setInt(R.id.schedule_native_column_divider, "setBackgroundColor", tint(secondary, 31))
                setTextViewTextSize(R.id.schedule_native_column_weekday, TypedValue.COMPLEX_UNIT_SP, 8f)
                setTextViewTextSize(R.id.schedule_native_column_date, TypedValue.COMPLEX_UNIT_SP, 10f)
                bindWorkState(this, R.id.schedule_native_column_work, date)
                var usedHeight = 0f
                for (event in daily(key)) {
                    // A timed event needs a reference in the timeline's timed list for this column
                    // and is skipped without one. All-day events are shown without a reference.
                    val reference = events.firstOrNull { it.optInt("day") == index && it.optString("event") == event.optString("key") }
                    val startMinute = reference?.optInt("start")
                    if (!event.optBoolean("allDay") && startMinute == null) continue
                    val task = if (event.optString("kind") == "todo") "☐ " else ""
                    val maxRows = if (event.optBoolean("allDay")) 2 else 3
                    val contentWidth = (columnWidth - 11f).coerceAtLeast(8f)
                    val desiredUnits = visualUnits(task + event.optString("title")) * 9f / contentWidth
                    val eventRows = ceil(desiredUnits).toInt().coerceIn(1, maxRows)
                    // Estimated height: 11 per title line plus fixed allowances of 7 and 10, plus
                    // a gap of 3 before every event but the first. A 40-wide column leaves 29 for
                    // content, so a five-character CJK title needs 5 * 9 / 29 = 1.55, which is 2
                    // lines and 39 units. Once the total passes contentBottom the loop stops, so
                    // later events are dropped even if they are shorter.
                    val estimatedHeight = eventRows * 11f + 7f + 10f + if (usedHeight == 0f) 0f else 3f
                    usedHeight += estimatedHeight
                    if (usedHeight > contentBottom) break
                    addView(R.id.schedule_native_column_events, columnEvent(event, key, startMinute, eventRows))
                }
                setOnClickPendingIntent(R.id.schedule_native_column_header, openUrl(scheduleDayUrl(key)))
            })
        }
    }

    /**
     * Days from today to date as a count, or the word for today when the count is 0; an unparsable
     * key gives an empty string.
     */
    private fun importantDateDetail(date: String): String {
        val target = scheduleDate(date) ?: return ""
        val todayDate = scheduleDate(today) ?: return ""
        // The whole-day gap is rounded, so a 23- or 25-hour daylight-saving day counts as one. Both
        // callers pass only dates from today on, so the result is 0 or more.
        val days = Math.round((target.timeInMillis - todayDate.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble()).toInt()
        return if (days == 0) "今天" else "${days}天"
    }

    /**
     * Events listed on a day, resolved to their records. Keys without a titled record are dropped,
     * so callers can rely on a title.
     */
    private fun daily(key: String): List<JSONObject> = day(key).scheduleStrings("events").map(::event).filter { it.optString("title").isNotEmpty() }

    /**
     * Callers check the title before drawing, which screens out keys that have no record.
     */
    private fun event(key: String): JSONObject = events.scheduleObject(key)

    /**
     * Day records are keyed by the full day key.
     */
    private fun day(key: String): JSONObject = root.scheduleObject("days").scheduleObject(key)

    /**
     * Month number without a leading zero, from the fifth and sixth characters of a key; "0" when
     * those are not digits.
     */
    private fun monthPart(key: String): String = key.drop(4).take(2).toIntOrNull()?.toString() ?: "0"

    /**
     * Month/day label, with the day taken from the last two characters.
     */
    private fun shortDate(key: String): String = "${monthPart(key)}/${key.takeLast(2).toIntOrNull() ?: 0}"

    /**
     * Maps weekday 1..7 (Monday first) to its label. Out-of-range values are clamped, and a
     * missing value reads as Monday.
     */
    private fun weekday(day: JSONObject): String = "周" + "一二三四五六日"[(day.optInt("weekday", 1) - 1).coerceIn(0, 6)]

    /**
     * Word for today, tomorrow or the day after, from a rounded day difference. Other offsets and
     * unparsable keys give an empty string.
     */
    private fun relativeDay(key: String): String {
        val selected = scheduleDate(key) ?: return ""
        val today = scheduleDate(today) ?: return ""
        val days = Math.round((selected.timeInMillis - today.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble()).toInt()
        return when (days) {
            0 -> "今天"
            1 -> "明天"
            2 -> "后天"
            else -> ""
        }
    }

    /**
     * Dimming applies only when dimExpiredEvents is on. An item is expired when its last day (or
     * its start day) is before today. On that last day, a timed item is also expired once its
     * endMinute is at or before the current minute. Day keys are compared as strings, which orders
     * them correctly only for equal-length digit keys.
     */
    private fun shouldDim(item: JSONObject): Boolean {
        if (!config.optBoolean("dimExpiredEvents", false)) return false
        val last = item.optString("last").ifEmpty { item.optString("start") }
        if (last < today) return true
        if (last > today || item.optBoolean("allDay")) return false
        return item.optInt("endMinute") <= now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    }

    /**
     * Weekday header cell; weekend labels use the same fixed color as weekend day numbers.
     */
    private fun weekdayHeader(text: String, weekend: Boolean): RemoteViews =
        RemoteViews(context.packageName, R.layout.schedule_native_weekday).apply {
            setTextViewText(R.id.schedule_native_weekday_text, text)
            setTextColor(R.id.schedule_native_weekday_text, if (weekend) -0x10000 else secondary)
        }

    private fun weekHeaderSpacer(): RemoteViews =
        RemoteViews(context.packageName, R.layout.schedule_native_week_header)

    /**
     * Week label for a day, taken from CalendarWidget.isoWeekNumber with the widget's custom week
     * range and week start. An unparsable key or a null result gives an empty label.
     */
    private fun weekNumber(key: String): String {
        val date = scheduleDate(key) ?: return ""
        return CalendarWidget.isoWeekNumber(
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH) + 1,
            date.get(Calendar.DAY_OF_MONTH),
            config.optString("customWeekStartDate", ""),
            config.optString("customWeekEndDate", ""),
            config.optInt("weekStart", 1)
        ).orEmpty()
    }

    /**
     * A color stored as an unsigned 32-bit ARGB value is read as a long, and toInt keeps its low
     * 32 bits as the signed Int Android expects. A missing color uses the accent.
     */
    private fun itemColor(item: JSONObject): Int = item.optLong("color", accent.toLong()).toInt()

    private fun itemTitle(item: JSONObject, day: String? = null): CharSequence {
        val crossesBefore = day != null && item.optString("start") < day
        val visibleLast = item.optString("last").ifEmpty { item.optString("start") }
        val crossesAfter = day != null && visibleLast > day
        val expander = if (crossesBefore) "‹ " else ""
        val trailingExpander = if (crossesAfter) " ›" else ""
        val task = if (item.optString("kind") != "todo") "" else if (item.optBoolean("completed")) "☑ " else "☐ "
        val raw = expander + task + item.optString("title") + trailingExpander
        return if (item.optBoolean("completed")) SpannableString(raw).also { it.setSpan(StrikethroughSpan(), 0, it.length, 0) } else raw
    }

    /**
     * Formats minutes as HH:mm, clamped to the day, so 1440 shows 23:59 rather than 24:00.
     */
    private fun clockText(minute: Int): String = "%02d:%02d".format(Locale.US, minute.coerceIn(0, 1439) / 60, minute.coerceIn(0, 1439) % 60)

    /**
     * All-day items get no time; otherwise the override start, when given, replaces startMinute.
     */
    private fun startTimeText(item: JSONObject, startOverride: Int? = null): String =
        if (item.optBoolean("allDay")) "" else clockText(startOverride ?: item.optInt("startMinute"))

    /**
     * Day link for a month span without its own url.
     */
    private fun firstDayUrl(span: JSONObject, event: JSONObject, weekIndex: Int): String {
        // The fallback order for the target day is the event's own start, then the grid day at
        // the span's week row and column, then today.
        val start = event.optString("start").takeIf { it.length == 8 } ?: month.scheduleStrings("days").getOrNull(weekIndex * 7 + span.optInt("column")) ?: today
        return scheduleDayUrl(start)
    }

    /**
     * Shows the work marker with an accessibility description. With no work value, the view stays
     * INVISIBLE and keeps its space.
     */
    private fun bindWorkState(views: RemoteViews, viewId: Int, day: JSONObject) {
        val work = day.optString("work")
        views.setViewVisibility(viewId, if (work.isEmpty()) View.INVISIBLE else View.VISIBLE)
        if (work.isNotEmpty()) {
            views.setTextViewText(viewId, work)
            views.setInt(viewId, "setBackgroundResource", if (work == "休") R.drawable.xiu else R.drawable.ban)
            views.setContentDescription(viewId, if (work == "休") "休息日" else "上班日")
        }
    }

    /**
     * Replaces the alpha byte of color with alpha clamped to 0..255, so tint(c, 33) is c at about
     * 13% opacity.
     */
    private fun tint(color: Int, alpha: Int): Int = alpha.coerceIn(0, 255).shl(24) or (color and 0x00ffffff)

    /**
     * Single-line status view, also used for an empty agenda; tapping it opens today.
     */
    private fun message(text: String): RemoteViews = RemoteViews(context.packageName, R.layout.schedule_native_message).apply {
        setTextViewText(R.id.schedule_native_message_text, text)
        setTextColor(R.id.schedule_native_message_text, secondary)
        setOnClickPendingIntent(R.id.schedule_native_message_root, openUrl(scheduleDayUrl(today)))
    }

    /**
     * Widget header: a fixed name for the overview. Timeline modes show the first day's year and
     * the first-to-last month/day range, or a fixed view name when the timeline is empty. Month
     * modes show year and month.
     */
    val title: String
        get() = when {
            mode == 0 -> "聚合总览"
            mode >= 3 -> timeline.scheduleStrings("days").let {
                if (it.isEmpty()) (if (mode == 3) "三日视图" else "一周视图")
                else "${it.first().take(4)}年${shortDate(it.first())}–${shortDate(it.last())}"
            }
            else -> "${anchor.take(4)}年${monthPart(anchor)}月"
        }
}
