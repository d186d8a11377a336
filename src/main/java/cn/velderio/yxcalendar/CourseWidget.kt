/*
 * Renders a home-screen course timetable from a JSON snapshot kept in the "HomeWidgetPreferences"
 * shared preferences, in one of three size classes. update reads and parses that snapshot, picks
 * small, medium or large by the widget's dp size, fills one RemoteViews tree through bindRows,
 * bindMediumAgenda or bindLargeGrid, pushes it, and arms an alarm for the next lesson boundary.
 * The arrow and label clicks send broadcasts back to onReceive, which clamps a day or week offset,
 * stores it in the same preferences and re-renders every provider in PROVIDERS. Offsets are tied
 * to the timetable uuid, so each render may reset them before use.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.floor

/**
 * Open provider; every instance and every class in PROVIDERS read the same preference file, so
 * data, offsets and navigation state are shared by all of them.
 */
open class CourseWidget : AppWidgetProvider() {
    /**
     * One parsed lesson. date is a yyyy-MM-dd key; startMs and endMs are epoch milliseconds, with
     * 0 read when the JSON field is missing. hasTime picks clock labels over period labels. color
     * is an ARGB int.
     */
    data class Lesson(
        val title: String,
        val teacher: String,
        val location: String,
        val date: String,
        val start: String,
        val end: String,
        val startMs: Long,
        val endMs: Long,
        val hasTime: Boolean,
        val startPeriod: Int,
        val endPeriod: Int,
        val color: Int,
        val adjusted: Boolean
    )

    /**
     * Text for the empty state. When actionable is true, clicks on the root and the empty area go
     * to the create link, and the action view is shown if the widget is tall enough.
     */
    data class EmptyContent(
        val title: String,
        val subtitle: String,
        val actionable: Boolean = false
    )

    /**
     * One row of the large grid. Lessons with the same period and start time on one day get one
     * row per occurrenceIndex. end is null when those lessons do not agree on one end time.
     */
    data class LargeSlot(
        val startPeriod: Int,
        val start: String,
        val end: String?,
        val occurrenceIndex: Int
    )

    /**
     * Each id is rendered on its own by update, which reads its own size from the manager.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { appWidgetId ->
            update(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // A resize can move the widget into another size class, so the whole layout is rebuilt.
        update(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class first handles the standard widget broadcasts, such as update and options
        // changes, before the custom actions below.
        super.onReceive(context, intent)
        // Sent by the alarm from scheduleNextCourseRefresh; it changes no offset and only
        // re-renders.
        if (intent.action == ACTION_REFRESH) {
            updateAllWidgets(context, AppWidgetManager.getInstance(context))
            return
        }
        val weekOffsetActions = setOf(ACTION_PREV_WEEK, ACTION_NEXT_WEEK, ACTION_RESET_WEEK)
        val dayOffsetActions = setOf(ACTION_PREV_DAY, ACTION_NEXT_DAY, ACTION_RESET_DAY)
        // Any other action, including the standard ones already handled by super, stops here
        // without touching the offsets.
        if (intent.action !in weekOffsetActions && intent.action !in dayOffsetActions) return
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val data = readData(context)
        // A blank or missing timezone in the snapshot falls back to the device's default zone; the
        // same rule is used in update.
        val timezoneId = data?.optString("timezone").orEmpty().ifBlank { TimeZone.getDefault().id }
        val now = System.currentTimeMillis()
        val today = dateKey(Calendar.getInstance(TimeZone.getTimeZone(timezoneId)))
        // Day navigation is clamped to the term, measured from the medium anchor and not from
        // today, just as update measures it. Offset 0 means the anchor day.
        if (intent.action in dayOffsetActions) {
            val currentOffset = prefs.getInt(PREF_DAY_OFFSET, 0)
            val requestedOffset = when (intent.action) {
                ACTION_PREV_DAY -> currentOffset - 1
                ACTION_NEXT_DAY -> currentOffset + 1
                else -> 0
            }
            val lessonsForBounds = parseLessons(data?.optJSONArray("lessons"))
            val termStart = data?.optString("term_start").orEmpty()
            val termEnd = data?.optString("term_end").orEmpty()
            val mediumAnchor = defaultMediumAnchor(data, lessonsForBounds, now, timezoneId)
            val todayKey = dateKey(mediumAnchor)
            // Example: if the anchor is 9 days after term_start and 100 days before term_end, the
            // range is -9..100. A blank or unparsable date makes daysBetween return 0, so that
            // side cannot move past the anchor.
            val earliestOffset = daysBetween(todayKey, termStart)
            val latestOffset = daysBetween(todayKey, termEnd)
            prefs.edit().putInt(
                PREF_DAY_OFFSET,
                requestedOffset.coerceIn(earliestOffset, latestOffset)
            ).apply()
        } else {
            // Week navigation keeps the shown week, current week plus offset, within
            // 1..total_weeks.
            val currentOffset = prefs.getInt(PREF_WEEK_OFFSET, 0)
            val requestedOffset = when (intent.action) {
                ACTION_PREV_WEEK -> currentOffset - 1
                ACTION_NEXT_WEEK -> currentOffset + 1
                else -> 0
            }
            val totalWeeks = data?.optInt("total_weeks", 0) ?: 0
            // calculateWeek returns 0 when first_week_start cannot be parsed, and returns values
            // below 1 or above total_weeks outside the term.
            val currentWeek = calculateWeek(
                schemeStartDate = data?.optString("first_week_start").orEmpty(),
                date = today
            )
            // Example: with 18 weeks and current week 3, the offset range is -2..15, so weeks
            // 1..18. Before the term, currentWeek 0 counts as week 1, giving -0..17. Without
            // total_weeks, the offset is forced to 0.
            val safeOffset = if (totalWeeks > 0) {
                val effectiveCurrentWeek = currentWeek.coerceIn(1, totalWeeks)
                requestedOffset.coerceIn(1 - effectiveCurrentWeek, totalWeeks - effectiveCurrentWeek)
            } else 0
            prefs.edit().putInt(PREF_WEEK_OFFSET, safeOffset).apply()
        }

        // Re-renders all providers, since they share the stored offsets.
        updateAllWidgets(context, AppWidgetManager.getInstance(context))
    }

    /**
     * Looks up the ids of each provider class in PROVIDERS and renders each id with the same
     * update path.
     */
    private fun updateAllWidgets(context: Context, appWidgetManager: AppWidgetManager) {
        PROVIDERS.forEach { provider ->
            appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
                .forEach { widgetId -> update(context, appWidgetManager, widgetId) }
        }
    }

    /**
     * Builds the complete RemoteViews for one widget id. It reads the snapshot, derives the size
     * class and navigation mode, reconciles the stored offsets with the timetable uuid, chooses
     * what to show, binds the rows, agenda or grid, sets the empty state and clicks, then pushes
     * the views and schedules the next refresh. The order matters: the offsets must be settled
     * before the displayed week or day is computed.
     */
    private fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.course_widget_layout)
        val colors = loadWidgetTheme(context)
        applyWidgetBg(views, R.id.course_widget_root, colors)
        val data = readData(context)
        val lessons = parseLessons(data?.optJSONArray("lessons"))
        val hasTimetable = data?.optBoolean("has_timetable", false) ?: false
        // -1 marks a count missing from the snapshot. The later checks test only for 0, so a
        // missing count never hides the agenda or the grid.
        val courseCount = if (data?.has("course_count") == true) {
            data.optInt("course_count", 0)
        } else -1
        val activeCourseCount = if (data?.has("active_course_count") == true) {
            data.optInt("active_course_count", 0)
        } else -1
        // 250x150 dp are the width and height passed for when no size is known.
        val sizeDp = widgetSizeDp(context, appWidgetManager, appWidgetId, 250, 150)
        val widthDp = sizeDp.first
        val heightDp = sizeDp.second
        // Example: 160x120 is small; 250x150 is medium; 250x300 is large. A reported width of 0 is
        // not small, so it falls through to medium or large by height.
        val isSmall = widthDp in 1 until 180
        val isMedium = !isSmall && heightDp < 245
        val isLarge = !isSmall && !isMedium
        val now = System.currentTimeMillis()
        val timezoneId = data?.optString("timezone").orEmpty().ifBlank { TimeZone.getDefault().id }
        val todayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId))
        val today = dateKey(todayCalendar)
        val timetableName = data?.optString("timetable_name").orEmpty()
        val termStart = data?.optString("term_start").orEmpty()
        val termEnd = data?.optString("term_end").orEmpty()
        val totalWeeks = data?.optInt("total_weeks", 0) ?: 0
        val weekStart = data?.optInt("week_start", 2) ?: 2
        val firstWeekStart = data?.optString("first_week_start").orEmpty()
        val timetableUuid = data?.optString("timetable_uuid").orEmpty()
        val actualWeek = calculateWeek(schemeStartDate = firstWeekStart, date = today)
        // Week paging exists only in the large class, and needs total_weeks and a first_week_start
        // that parses.
        val weekModeAvailable = !isSmall && !isMedium && hasTimetable && totalWeeks > 0 &&
            calendarForDate(firstWeekStart, timezoneId) != null
        // Day paging exists only in the medium class, and needs both term bounds to parse as
        // dates.
        val dayModeAvailable = isMedium && hasTimetable &&
            calendarForDate(termStart, timezoneId) != null &&
            calendarForDate(termEnd, timezoneId) != null
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Without a uuid the stored offset is used as is. With one, a stored uuid that differs (or
        // is missing) resets the offset to 0 and records the new uuid.
        var weekOffset = if (timetableUuid.isBlank()) {
            prefs.getInt(PREF_WEEK_OFFSET, 0)
        } else {
            val storedUuid = prefs.getString(PREF_WEEK_TIMETABLE_UUID, null)
            if (storedUuid == timetableUuid) {
                prefs.getInt(PREF_WEEK_OFFSET, 0)
            } else {
                // A different timetable is shown, so the stored offset starts over.
                prefs.edit()
                    .putString(PREF_WEEK_TIMETABLE_UUID, timetableUuid)
                    .putInt(PREF_WEEK_OFFSET, 0)
                    .apply()
                0
            }
        }
        // Same reconciliation for the day offset, under its own uuid key, so week and day state
        // reset on their own.
        var dayOffset = if (timetableUuid.isBlank()) {
            prefs.getInt(PREF_DAY_OFFSET, 0)
        } else {
            val storedUuid = prefs.getString(PREF_DAY_TIMETABLE_UUID, null)
            if (storedUuid == timetableUuid) {
                prefs.getInt(PREF_DAY_OFFSET, 0)
            } else {
                prefs.edit()
                    .putString(PREF_DAY_TIMETABLE_UUID, timetableUuid)
                    .putInt(PREF_DAY_OFFSET, 0)
                    .apply()
                0
            }
        }
        // Only the local value is zeroed; the stored offset stays, so paging resumes if the mode
        // becomes available again.
        if (!weekModeAvailable) weekOffset = 0
        // Clamps the real week into the term so that before-term and after-term dates page from
        // week 1 or from the last week.
        val effectiveCurrentWeek = if (totalWeeks > 0) {
            actualWeek.coerceIn(1, totalWeeks)
        } else actualWeek
        // Example: effective week 3 with offset 2 shows week 5. Without week mode, the raw
        // actualWeek is kept, and it may be 0 or beyond total_weeks.
        val displayedWeek = if (weekModeAvailable) {
            (effectiveCurrentWeek + weekOffset).coerceIn(1, totalWeeks)
        } else actualWeek
        // Start of the shown week is first_week_start plus (week - 1) * 7 days; for week 5 that is
        // 28 days later. The week is clamped again, so an out-of-range actualWeek still lands
        // inside the term, and total_weeks 0 gives week 1. Today is used if the start date does
        // not parse.
        val weekAnchor = calendarForDate(firstWeekStart, timezoneId)?.apply {
            add(Calendar.DAY_OF_YEAR, (displayedWeek.coerceIn(1, totalWeeks.coerceAtLeast(1)) - 1) * 7)
        } ?: todayCalendar
        // Seven yyyy-MM-dd keys starting on the configured first weekday, on or before the anchor.
        val weekDates = weekDateKeys(anchor = weekAnchor, startWeekday = weekStart)
        val displayedWeekLessons = lessons.filter { it.date in weekDates }
        // Today's lessons that have not ended; only its emptiness is used, to decide whether rows
        // show dates.
        val displayedTodayLessons = lessons.filter { it.date == today }
            .filter { isCurrentOrFutureLesson(it, now, today) }
        val displayedCurrentOrFutureLessons = lessons.filter {
            isCurrentOrFutureLesson(it, now, today)
        }
        // parseLessons sorts by date and then by period, so the first lesson that has not ended is
        // the next one in time order.
        val nextLesson = displayedCurrentOrFutureLessons.firstOrNull()
        val nextDay = nextLesson?.date
        // Every lesson still pending on the date of the next lesson; the small class shows this
        // list.
        val nextDayLessons = if (nextDay == null) emptyList() else lessons.filter {
            isCurrentOrFutureLesson(it, now, today) && it.date == nextDay
        }
        // True for any week other than the effective current one, later weeks included.
        val isViewingPastWeek = weekModeAvailable && displayedWeek != effectiveCurrentWeek
        val isBeforeWeekData = weekModeAvailable && actualWeek < 1
        val isAfterWeekData = weekModeAvailable && actualWeek > totalWeeks
        val isOutsideWeekData = weekModeAvailable && (isBeforeWeekData || isAfterWeekData || isViewingPastWeek)
        // Outside the current week every lesson of the shown week is kept; inside it, finished
        // lessons are dropped.
        val remainingWeekLessons = if (isOutsideWeekData) displayedWeekLessons else {
            displayedWeekLessons.filter { isCurrentOrFutureLesson(it, now, today) }
        }
        // The small class shows the next lesson day, not the displayed week.
        val smallVisibleLessons = if (isSmall) nextDayLessons else remainingWeekLessons
        val weekCourseCount = lessons.count { it.date in weekDates }
        if (!dayModeAvailable) dayOffset = 0
        // Offset 0 in the medium class points here: the date of the next lesson, else the date of
        // the last lesson, else the clamped term bound, else today.
        val mediumAnchor = defaultMediumAnchor(data, lessons, now, timezoneId)
        val mediumAnchorKey = dateKey(mediumAnchor)
        // The anchor is cloned so that moving by dayOffset does not change mediumAnchor, which is
        // still used for the bounds below.
        val selectedMediumDay = (mediumAnchor.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
        val selectedMediumDate = dateKey(selectedMediumDay)
        val mediumTitle = if (selectedMediumDate == today) "今天"
        else compactDateWithWeekday(selectedMediumDate, timezoneId)
        // weekDates comes from buildSet, which keeps insertion order, so first and last are the
        // first and seventh day; example output "3/4–3/10".
        val weekRange = if (weekDates.isEmpty()) "" else listOf(
            shortDate(weekDates.first()),
            "–",
            shortDate(weekDates.last())
        ).joinToString("")
        // Same bounds as onReceive uses for its clamp, so the arrows below turn off exactly where
        // the stored offset stops.
        val daysUntilTermStart = daysBetween(mediumAnchorKey, termStart)
        val daysUntilTermEnd = daysBetween(mediumAnchorKey, termEnd)
        // The small header shows the date of its next lesson day; otherwise the timetable name, or
        // a default title when it is blank.
        val headerTitle = when {
            isSmall && nextDay != null -> compactDateWithWeekday(nextDay, timezoneId)
            timetableName.isBlank() -> "课程表"
            else -> timetableName
        }
        views.setTextViewText(R.id.course_widget_title, headerTitle)
        // First matching branch wins. Day mode shows the selected date, and week mode shows the
        // week number. The term checks compare yyyy-MM-dd strings, whose string order is date
        // order.
        val weekLabel = when {
            !hasTimetable -> "开始规划每周课程"
            dayModeAvailable -> mediumTitle
            weekModeAvailable && displayedWeek in 1..totalWeeks -> "第${displayedWeek}周"
            termStart.isNotBlank() && today < termStart -> "学期未开始"
            termEnd.isNotBlank() && today > termEnd -> "学期已结束"
            displayedWeek in 1..totalWeeks && weekCourseCount > 0 -> "第${displayedWeek}周 · ${weekCourseCount}节课"
            displayedWeek in 1..totalWeeks -> "第${displayedWeek}周 · 暂无课程"
            else -> "学期课程"
        }
        views.setTextViewText(R.id.course_widget_week, weekLabel)
        views.setTextColor(R.id.course_widget_title, colors.primary)
        // setColorFilter is called by name on the ImageView through RemoteViews, tinting the
        // header icon with the fixed ARGB constant.
        views.setInt(R.id.course_widget_header_icon, "setColorFilter", 0xFF4C8EE8.toInt())
        // The label uses the accent color and a background only when it takes part in navigation.
        val hasNavigableRange = weekModeAvailable || dayModeAvailable
        views.setTextColor(
            R.id.course_widget_week,
            if (hasNavigableRange) 0xFF4C8EE8.toInt() else colors.secondary
        )
        views.setInt(
            R.id.course_widget_week,
            "setBackgroundResource",
            if (hasNavigableRange) R.drawable.bg_course_widget_nav_label else 0
        )
        views.setTextViewText(R.id.course_widget_date_range, weekRange)
        views.setTextColor(R.id.course_widget_date_range, colors.secondary)
        views.setViewVisibility(R.id.course_widget_date_range, View.GONE)
        views.setTextColor(R.id.course_widget_add, 0xFF4C8EE8.toInt())
        views.setViewVisibility(R.id.course_widget_add, View.GONE)
        // The small class has no room for the label row, so only the title is shown, at 12sp.
        views.setViewVisibility(R.id.course_widget_week, if (isSmall) View.GONE else View.VISIBLE)
        views.setTextViewTextSize(R.id.course_widget_title, TypedValue.COMPLEX_UNIT_SP, if (isSmall) 12f else 14f)
        // The arrows appear in both navigation modes and share the same views, whichever mode is
        // active.
        views.setViewVisibility(
            R.id.course_widget_prev_week,
            if (weekModeAvailable || dayModeAvailable) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.course_widget_next_week,
            if (weekModeAvailable || dayModeAvailable) View.VISIBLE else View.GONE
        )
        views.setInt(R.id.course_widget_prev_week, "setColorFilter", colors.secondary)
        views.setInt(R.id.course_widget_next_week, "setColorFilter", colors.secondary)
        // && binds tighter than ||, so each mode is tested on its own. Alpha 71 of 255 shows a
        // dimmed arrow at a bound.
        val atWeekStart = dayModeAvailable && dayOffset <= daysUntilTermStart ||
            weekModeAvailable && displayedWeek <= 1
        views.setInt(
            R.id.course_widget_prev_week,
            "setImageAlpha",
            if (atWeekStart) 71 else 255
        )
        val atWeekEnd = dayModeAvailable && dayOffset >= daysUntilTermEnd ||
            weekModeAvailable && displayedWeek >= totalWeeks
        views.setInt(
            R.id.course_widget_next_week,
            "setImageAlpha",
            if (atWeekEnd) 71 else 255
        )
        // Day mode is tested first. A null intent leaves a dimmed arrow with no click action.
        views.setOnClickPendingIntent(
            R.id.course_widget_prev_week,
            when {
                dayModeAvailable && dayOffset > daysUntilTermStart ->
                    navigationActionPendingIntent(context, ACTION_PREV_DAY, 24040)
                weekModeAvailable && displayedWeek > 1 ->
                    navigationActionPendingIntent(context, ACTION_PREV_WEEK, 24031)
                else -> null
            }
        )
        views.setOnClickPendingIntent(
            R.id.course_widget_next_week,
            when {
                dayModeAvailable && dayOffset < daysUntilTermEnd ->
                    navigationActionPendingIntent(context, ACTION_NEXT_DAY, 24041)
                weekModeAvailable && displayedWeek < totalWeeks ->
                    navigationActionPendingIntent(context, ACTION_NEXT_WEEK, 24032)
                else -> null
            }
        )
        // Clicking the label resets to offset 0, but only when the view is away from the default
        // day or week.
        when {
            dayModeAvailable && dayOffset != 0 ->
                views.setOnClickPendingIntent(
                    R.id.course_widget_week,
                    navigationActionPendingIntent(context, ACTION_RESET_DAY, 24042)
                )
            isViewingPastWeek ->
                views.setOnClickPendingIntent(
                    R.id.course_widget_week,
                    navigationActionPendingIntent(context, ACTION_RESET_WEEK, 24033)
                )
        }

        // Row budget by height; only the small-class branches reach rendering, since medium and
        // large render no rows. Example: a small widget 130dp tall gets 4 rows.
        val rowCount = when {
            isSmall && heightDp >= 150 -> 5
            isSmall && heightDp >= 128 -> 4
            isSmall && heightDp >= 108 -> 3
            isSmall -> 2
            heightDp >= 330 -> 6
            heightDp >= 285 -> 5
            heightDp >= 245 -> 4
            else -> 1
        }
        // Rows per agenda column from the height left after a 48dp header, at 35dp a row. Example:
        // 150dp gives 102/35 = 2, 180dp gives 3, and anything from 188dp gives 4, the cap.
        val mediumRowsPerColumn = ((heightDp - 48) / 35).coerceIn(2, 4)
        val mediumAllowsTwoColumns = widthDp >= 300
        // Period comes first here, unlike parseLessons, since all lessons share one date; startMs
        // and title only break ties.
        val mediumSelectedLessons = lessons.filter { it.date == selectedMediumDate }.sortedWith(
            compareBy<Lesson> { it.startPeriod }
                .thenBy { it.startMs }
                .thenBy { it.date }
                .thenBy { it.title }
        )
        // Finished lessons are hidden only when the selected day is today at offset 0. Other days,
        // including today reached by paging, show every lesson.
        val mediumNowFilteredLessons = if (
            dayOffset == 0 &&
            selectedMediumDate == today
        ) {
            mediumSelectedLessons.filter { isCurrentOrFutureLesson(it, now, today) }
        } else {
            mediumSelectedLessons
        }
        // A -1 count, meaning the key is absent, passes these checks; only an explicit 0 hides the
        // agenda.
        val shouldShowMediumAgenda = isMedium &&
            hasTimetable &&
            courseCount != 0 &&
            activeCourseCount != 0
        views.setViewVisibility(
            R.id.course_medium_agenda,
            if (shouldShowMediumAgenda) View.VISIBLE else View.GONE
        )
        // Bound even when the agenda is hidden; the visibility set above decides whether it is
        // seen.
        bindMediumAgenda(
            context = context,
            views = views,
            lessons = mediumNowFilteredLessons,
            anchorDate = selectedMediumDate,
            timezoneId = timezoneId,
            theme = colors,
            rowCount = mediumRowsPerColumn,
            showTwoColumns = mediumAllowsTwoColumns,
            availableHeightDp = heightDp
        )

        // The grid view is shown only when the shown week has lessons; otherwise the empty state
        // below covers it.
        val shouldShowLargeGrid = isLarge &&
            hasTimetable &&
            courseCount != 0 &&
            activeCourseCount != 0
        views.setViewVisibility(
            R.id.course_large_grid,
            if (shouldShowLargeGrid && displayedWeekLessons.isNotEmpty()) View.VISIBLE else View.GONE
        )
        // The week strip views are always hidden in this layout.
        views.setViewVisibility(R.id.course_week_strip, View.GONE)
        if (shouldShowLargeGrid && displayedWeekLessons.isNotEmpty()) {
            bindLargeGrid(
                context = context,
                views = views,
                weekDates = weekDates.toList(),
                lessons = displayedWeekLessons,
                today = today,
                timezoneId = timezoneId,
                theme = colors,
                availableHeightDp = heightDp
            )
        }

        // Only the small class uses the generic rows; medium and large pass an empty list, so all
        // six rows are hidden.
        val lessonsToRender = when {
            isMedium || isLarge -> emptyList()
            else -> smallVisibleLessons.take(rowCount)
        }
        // Dates are added to row times when the rows are not today's: either another week is
        // shown, or nothing remains today.
        bindRows(
            context = context,
            views = views,
            lessons = lessonsToRender,
            colors = colors,
            showDate = isOutsideWeekData || displayedTodayLessons.isEmpty(),
            compact = isSmall,
            singleLine = heightDp >= 245,
            showCompactTimeRange = widthDp >= 145
        )

        // Extra text for the empty state that points to the next pending lesson, with its date and
        // start label.
        val nextLessonText = nextLesson?.let {
            "下一节 · ${shortDate(it.date)} ${lessonStartLabel(it)}  ${it.title}"
        }
        // First match wins, and order matters: missing data and disabled courses come before term
        // and week states, so they are never masked by them.
        val emptyContent = when {
            !hasTimetable -> EmptyContent(
                title = "还没有课程表",
                subtitle = "打开晴天助手，创建你的第一张课表",
                actionable = true
            )
            courseCount == 0 -> EmptyContent(
                title = "还没有添加课程",
                subtitle = "添加课程后，上课安排会显示在这里",
                actionable = true
            )
            courseCount > 0 && activeCourseCount == 0 -> EmptyContent(
                title = "课程暂未启用",
                subtitle = "启用课程后即可查看上课安排"
            )
            // A future term is announced only while viewing the current week; after paging, the
            // week-specific message below is used.
            termStart.isNotBlank() && today < termStart && !isViewingPastWeek -> EmptyContent(
                title = "学期尚未开始",
                subtitle = "${chineseDate(termStart)}开学，提前安排好新学期吧"
            )
            isOutsideWeekData -> EmptyContent(
                title = "第${displayedWeek}周没有课程",
                subtitle = nextLessonText ?: "这一周暂时没有安排"
            )
            termEnd.isNotBlank() && today > termEnd -> EmptyContent(
                title = "本学期已结束",
                subtitle = "打开晴天助手切换或创建新学期"
            )
            displayedWeekLessons.isEmpty() && !isSmall -> EmptyContent(
                title = "本周没有课程",
                subtitle = nextLessonText ?: "这一周暂时没有安排"
            )
            smallVisibleLessons.isEmpty() && !isSmall -> EmptyContent(
                title = "本周课程已结束",
                subtitle = nextLessonText ?: "享受一段自由时间"
            )
            else -> EmptyContent(
                title = "接下来没有课程",
                subtitle = "享受一段自由时间"
            )
        }
        // && binds tighter than ||. Each size class shows the empty state only when its own
        // content is not bound or has nothing to show.
        val showEmptyState = isMedium && !shouldShowMediumAgenda ||
            isLarge && (!shouldShowLargeGrid || displayedWeekLessons.isEmpty()) ||
            isSmall && smallVisibleLessons.isEmpty()
        views.setTextViewText(R.id.course_widget_empty_title, emptyContent.title)
        views.setTextViewText(R.id.course_widget_empty_subtitle, emptyContent.subtitle)
        views.setTextColor(R.id.course_widget_empty_title, colors.primary)
        views.setTextColor(R.id.course_widget_empty_subtitle, colors.secondary)
        views.setTextColor(R.id.course_widget_empty_action, 0xFF4C8EE8.toInt())
        views.setInt(R.id.course_widget_empty_icon, "setColorFilter", 0xFF4C8EE8.toInt())
        views.setViewVisibility(R.id.course_widget_empty, if (showEmptyState) View.VISIBLE else View.GONE)
        // Parts of the empty state drop out as the widget shrinks: subtitle below 145dp, icon
        // below 135dp, action below 185dp or when not actionable.
        views.setViewVisibility(
            R.id.course_widget_empty_subtitle,
            if (heightDp >= 145) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.course_widget_empty_icon,
            if (heightDp >= 135) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.course_widget_empty_action,
            if (emptyContent.actionable && heightDp >= 185) View.VISIBLE else View.GONE
        )

        // openUri opens the course view; createUri adds the create action. Both are passed to
        // launchPI for click intents.
        val openUri = Uri.parse("yxcalendar://message?type=course&homeWidget")
        val createUri = Uri.parse(
            "yxcalendar://message?type=course&action=create&homeWidget"
        )
        // Actionable empty states open the create flow.
        val emptyStateUri = if (emptyContent.actionable) createUri else openUri
        // The root click is set here and again on the empty area, so both lead to the same link.
        views.setOnClickPendingIntent(R.id.course_widget_root, launchPI(context, emptyStateUri))
        views.setOnClickPendingIntent(R.id.course_widget_empty, launchPI(context, emptyStateUri))
        views.setOnClickPendingIntent(R.id.course_widget_add, launchPI(context, createUri))
        views.setViewVisibility(
            R.id.course_widget_vip_badge,
            if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE
        )
        views.setOnClickPendingIntent(
            R.id.course_widget_vip_badge,
            launchPI(context, openUri)
        )
        // Views are pushed first, then the theme guard is told which dark mode was drawn, then the
        // next alarm is armed from all lessons, not just the shown ones.
        appWidgetManager.updateAppWidget(appWidgetId, views)
        WidgetThemeRefreshGuard.onWidgetRendered(context, appWidgetId, colors.isDark)
        scheduleNextCourseRefresh(context, lessons, now)
    }

    /**
     * Fills up to six fixed rows, one lesson each, in list order. Compact rows hide the time
     * column and put the time into the meta line. singleLine shows only the start label and hides
     * the meta line.
     */
    private fun bindRows(
        context: Context,
        views: RemoteViews,
        lessons: List<Lesson>,
        colors: WidgetThemeColors,
        showDate: Boolean,
        compact: Boolean,
        singleLine: Boolean,
        showCompactTimeRange: Boolean
    ) {
        // Each entry is row, color bar, then the time, title and meta views; the order matches the
        // destructuring below.
        val ids = listOf(
            Triple(R.id.course_row_1, R.id.course_bar_1, Triple(R.id.course_time_1, R.id.course_title_1, R.id.course_meta_1)),
            Triple(R.id.course_row_2, R.id.course_bar_2, Triple(R.id.course_time_2, R.id.course_title_2, R.id.course_meta_2)),
            Triple(R.id.course_row_3, R.id.course_bar_3, Triple(R.id.course_time_3, R.id.course_title_3, R.id.course_meta_3)),
            Triple(R.id.course_row_4, R.id.course_bar_4, Triple(R.id.course_time_4, R.id.course_title_4, R.id.course_meta_4)),
            Triple(R.id.course_row_5, R.id.course_bar_5, Triple(R.id.course_time_5, R.id.course_title_5, R.id.course_meta_5)),
            Triple(R.id.course_row_6, R.id.course_bar_6, Triple(R.id.course_time_6, R.id.course_title_6, R.id.course_meta_6))
        )
        ids.forEachIndexed { index, (rowId, barId, fields) ->
            val (timeId, titleId, teacherId) = fields
            // Rows beyond the list are hidden; lessons after the sixth are never shown.
            val lesson = lessons.getOrNull(index)
            views.setViewVisibility(rowId, if (lesson == null) View.GONE else View.VISIBLE)
            if (lesson != null) {
                views.setImageViewBitmap(barId, colorBarBitmap(context, lesson.color))
                views.setViewVisibility(timeId, if (compact) View.GONE else View.VISIBLE)
                // First match wins. Example: a timed lesson outside today, not single-line, shows
                // "3/12" over "08:00". The same lesson on today shows its start over its end, and
                // an untimed one shows its period label.
                views.setTextViewText(
                    timeId,
                    when {
                        singleLine -> lessonStartLabel(lesson)
                        showDate -> "${shortDate(lesson.date)}\n${lessonStartLabel(lesson)}"
                        lesson.hasTime -> "${lesson.start}\n${lesson.end}"
                        else -> lessonPeriodLabel(lesson)
                    }
                )
                // Adjusted lessons get a suffix marker on the title.
                val title = "${lesson.title}${if (lesson.adjusted) "  · 已调整" else ""}"
                // Location and teacher, with blanks dropped, joined by " · "; a placeholder word
                // is used when both are blank.
                val teacher = listOf(lesson.location, lesson.teacher)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                // Compact meta shows the time range when the width allows (145dp and up), else
                // only the start label.
                if (compact) {
                    views.setTextViewText(titleId, title)
                    views.setTextViewText(
                        teacherId,
                        if (showCompactTimeRange) {
                            lessonTimeRangeLabel(lesson, separator = "–")
                        } else {
                            lessonStartLabel(lesson)
                        }
                    )
                } else {
                    views.setTextViewText(titleId, title)
                    views.setTextViewText(teacherId, teacher.ifBlank { "课程" })
                }
                // Single-line rows show only the time and the title.
                views.setViewVisibility(teacherId, if (singleLine) View.GONE else View.VISIBLE)
                views.setTextViewTextSize(
                    titleId,
                    TypedValue.COMPLEX_UNIT_SP,
                    if (compact) 11f else 12f
                )
                // The meta size is set only for compact rows; the longer range text gets 8sp.
                if (compact) {
                    views.setTextViewTextSize(
                        teacherId,
                        TypedValue.COMPLEX_UNIT_SP,
                        if (showCompactTimeRange) 8f else 9f
                    )
                }
                views.setTextColor(timeId, colors.secondary)
                views.setTextColor(titleId, colors.primary)
                views.setTextColor(teacherId, colors.secondary)
                // Every row opens the same course link.
                views.setOnClickPendingIntent(
                    rowId,
                    launchPI(
                        context,
                        Uri.parse("yxcalendar://message?type=course&homeWidget")
                    )
                )
            }
        }
    }

    /**
     * Fills the medium agenda: a date block for anchorDate (weekday, day number, optional holiday
     * and lunar text read from preferences), and up to two columns of up to four lesson rows. An
     * in-progress lesson gets the accent color and a status view when only one column is shown.
     */
    private fun bindMediumAgenda(
        context: Context,
        views: RemoteViews,
        lessons: List<Lesson>,
        anchorDate: String,
        timezoneId: String,
        theme: WidgetThemeColors,
        rowCount: Int,
        showTwoColumns: Boolean,
        availableHeightDp: Int
    ) {
        // Eight row slots, indices 0..3 in the first column and 4..7 in the second; the same order
        // holds in every id array below.
        val rowIds = intArrayOf(
            R.id.course_agenda_row_1,
            R.id.course_agenda_row_2,
            R.id.course_agenda_row_3,
            R.id.course_agenda_row_4,
            R.id.course_agenda_row_5,
            R.id.course_agenda_row_6,
            R.id.course_agenda_row_7,
            R.id.course_agenda_row_8
        )
        val barIds = intArrayOf(
            R.id.course_agenda_bar_1,
            R.id.course_agenda_bar_2,
            R.id.course_agenda_bar_3,
            R.id.course_agenda_bar_4,
            R.id.course_agenda_bar_5,
            R.id.course_agenda_bar_6,
            R.id.course_agenda_bar_7,
            R.id.course_agenda_bar_8
        )
        val titleIds = intArrayOf(
            R.id.course_agenda_title_1,
            R.id.course_agenda_title_2,
            R.id.course_agenda_title_3,
            R.id.course_agenda_title_4,
            R.id.course_agenda_title_5,
            R.id.course_agenda_title_6,
            R.id.course_agenda_title_7,
            R.id.course_agenda_title_8
        )
        val detailIds = intArrayOf(
            R.id.course_agenda_detail_1,
            R.id.course_agenda_detail_2,
            R.id.course_agenda_detail_3,
            R.id.course_agenda_detail_4,
            R.id.course_agenda_detail_5,
            R.id.course_agenda_detail_6,
            R.id.course_agenda_detail_7,
            R.id.course_agenda_detail_8
        )
        val statusIds = intArrayOf(
            R.id.course_agenda_status_1,
            R.id.course_agenda_status_2,
            R.id.course_agenda_status_3,
            R.id.course_agenda_status_4,
            R.id.course_agenda_status_5,
            R.id.course_agenda_status_6,
            R.id.course_agenda_status_7,
            R.id.course_agenda_status_8
        )
        // An unparsable anchorDate falls back to the current day in the widget's timezone.
        val anchorCalendar = calendarForDate(anchorDate, timezoneId) ?: Calendar.getInstance(TimeZone.getTimeZone(timezoneId))
        val weekdayNames = arrayOf("一", "二", "三", "四", "五", "六", "日")
        val todayKey = dateKey(Calendar.getInstance(TimeZone.getTimeZone(timezoneId)))
        // dartWeekday gives 1..7 from Monday, so subtracting 1 indexes the Monday-first name
        // array.
        views.setTextViewText(
            R.id.course_agenda_weekday,
            "星期${weekdayNames[dartWeekday(anchorCalendar) - 1]}"
        )
        views.setTextViewText(R.id.course_agenda_day, anchorCalendar.get(Calendar.DAY_OF_MONTH).toString())
        // Below 145dp of height the date block shrinks; from 165dp it grows; between, the middle
        // sizes apply.
        val compactAgenda = availableHeightDp < 145
        val wideAgenda = availableHeightDp >= 165
        val (weekdaySp, daySp, calendarSp) = when {
            wideAgenda -> Triple(13f, 42f, 12f)
            compactAgenda -> Triple(9.5f, 28f, 9f)
            else -> Triple(11f, 36f, 10f)
        }
        views.setTextViewTextSize(R.id.course_agenda_weekday, TypedValue.COMPLEX_UNIT_SP, weekdaySp)
        views.setTextViewTextSize(R.id.course_agenda_day, TypedValue.COMPLEX_UNIT_SP, daySp)
        views.setTextViewTextSize(R.id.course_agenda_holiday, TypedValue.COMPLEX_UNIT_SP, calendarSp)
        views.setTextViewTextSize(R.id.course_agenda_lunar, TypedValue.COMPLEX_UNIT_SP, calendarSp)
        views.setTextColor(R.id.course_agenda_weekday, 0xFFE64D3D.toInt())
        views.setTextColor(R.id.course_agenda_day, theme.primary)

        // Preference key for the day entry, the date as yyyyMMdd with no separators, e.g. a 12
        // March gives "…0312".
        val holidayKey = String.format(
            Locale.US,
            "%04d%02d%02d",
            anchorCalendar.get(Calendar.YEAR),
            anchorCalendar.get(Calendar.MONTH) + 1,
            anchorCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // A missing entry or invalid JSON yields null, which leaves holiday and lunar text blank
        // and their views hidden.
        val day = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            .getString(holidayKey, null)
            ?.let { raw -> runCatching { Gson().fromJson(raw, DayBean::class.java) }.getOrNull() }
        val holiday = day?.starday_.orEmpty()
        val lunarParts = listOfNotNull(
            day?.lunarMonth_?.takeIf(String::isNotBlank),
            day?.lunarDay_?.takeIf(String::isNotBlank)
        )
        // Lunar text is built only when both month and day are present and not blank.
        val lunar = if (lunarParts.size == 2) "农历${lunarParts[0]}月${lunarParts[1]}" else ""
        views.setTextViewText(R.id.course_agenda_holiday, holiday)
        views.setTextColor(R.id.course_agenda_holiday, theme.secondary)
        views.setViewVisibility(
            R.id.course_agenda_holiday,
            if (holiday.isBlank()) View.GONE else View.VISIBLE
        )
        views.setTextViewText(R.id.course_agenda_lunar, lunar)
        views.setTextColor(R.id.course_agenda_lunar, theme.secondary)
        views.setViewVisibility(
            R.id.course_agenda_lunar,
            if (lunar.isBlank()) View.GONE else View.VISIBLE
        )

        // The second column is used only when it is allowed by width and the lessons do not fit in
        // one. Example: rowCount 3 and 5 lessons gives two columns and 6 visible slots.
        val useSecondColumn = showTwoColumns && lessons.size > rowCount
        val maxVisibleRows = rowCount * if (useSecondColumn) 2 else 1
        views.setViewVisibility(
            R.id.course_agenda_column_1,
            if (lessons.isEmpty()) View.GONE else View.VISIBLE
        )
        views.setViewVisibility(
            R.id.course_agenda_column_2,
            if (useSecondColumn) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.course_agenda_empty,
            if (lessons.isEmpty()) View.VISIBLE else View.GONE
        )
        views.setTextViewText(
            R.id.course_agenda_empty,
            if (anchorDate == todayKey) "今天没有课程\n可用顶部箭头切换日期查看"
            else "当天没有课程\n可用顶部箭头切换日期查看"
        )
        views.setTextColor(R.id.course_agenda_empty, theme.secondary)

        val openIntent = launchPI(
            context,
            Uri.parse("yxcalendar://message?type=course&homeWidget")
        )
        // Maps each fixed slot to a lesson index: column = index / 4, row = index % 4, lesson =
        // rowCount * column + row. With rowCount 3, slot 4 shows lesson 3 and slot 3 stays hidden
        // since row 3 >= rowCount.
        rowIds.indices.forEach { index ->
            val targetColumn = index / 4
            val rowInColumn = index % 4
            val columnWantsRow = when (targetColumn) {
                0 -> rowInColumn < rowCount
                else -> useSecondColumn && rowInColumn < rowCount
            }
            val boundIndex = if (columnWantsRow) {
                rowCount * targetColumn + rowInColumn
            } else -1
            // Lessons past rowCount times the columns in use are dropped, with no overflow marker.
            val lesson = if (boundIndex in 0 until maxVisibleRows) {
                lessons.getOrNull(boundIndex)
            } else null
            views.setViewVisibility(rowIds[index], if (lesson == null) View.GONE else View.VISIBLE)
            if (lesson != null) {
                // In progress means a known start not after now and an end not before now; startMs
                // 0 never counts.
                val isOngoing = lesson.startMs > 0L &&
                    lesson.startMs <= System.currentTimeMillis() &&
                    lesson.endMs >= System.currentTimeMillis()
                views.setImageViewBitmap(barIds[index], colorBarBitmap(context, lesson.color))
                views.setTextViewText(titleIds[index], lesson.title)
                views.setTextViewText(detailIds[index], lessonTimeRangeLabel(lesson))
                views.setTextColor(titleIds[index], theme.primary)
                views.setTextColor(detailIds[index], if (isOngoing) 0xFF4C8EE8.toInt() else theme.secondary)
                // The status view is hidden in two-column mode, even for an in-progress lesson.
                views.setViewVisibility(
                    statusIds[index],
                    if (isOngoing && !useSecondColumn) View.VISIBLE else View.GONE
                )
                views.setTextColor(statusIds[index], 0xFF4C8EE8.toInt())
                views.setOnClickPendingIntent(rowIds[index], openIntent)
            }
        }
    }

    /**
     * Fills seven day cells for the week that holds anchor, starting on Sunday when startWeekday
     * is 7 and otherwise on Monday. The current day is marked with the accent color. Saturday and
     * Sunday cells are hidden unless a lesson falls on one of those two dates.
     */
    private fun bindWeekStrip(
        views: RemoteViews,
        startWeekday: Int,
        anchor: Calendar,
        today: String,
        lessons: List<Lesson>,
        colors: WidgetThemeColors
    ) {
        val dayIds = listOf(
            R.id.course_week_day_1,
            R.id.course_week_day_2,
            R.id.course_week_day_3,
            R.id.course_week_day_4,
            R.id.course_week_day_5,
            R.id.course_week_day_6,
            R.id.course_week_day_7
        )
        val weekdayIds = listOf(
            R.id.course_weekday_1,
            R.id.course_weekday_2,
            R.id.course_weekday_3,
            R.id.course_weekday_4,
            R.id.course_weekday_5,
            R.id.course_weekday_6,
            R.id.course_weekday_7
        )
        val dateIds = listOf(
            R.id.course_date_1,
            R.id.course_date_2,
            R.id.course_date_3,
            R.id.course_date_4,
            R.id.course_date_5,
            R.id.course_date_6,
            R.id.course_date_7
        )
        val labels = listOf("一", "二", "三", "四", "五", "六", "日")
        val calendar = anchor.clone() as Calendar
        val currentWeekday = dartWeekday(calendar)
        // Example: a Wednesday anchor (3) with a Monday start steps back (3 - 1) mod 7 = 2 days.
        // With a Sunday start it steps back (3 - 7) mod 7 = 3 days. Kotlin mod keeps the result
        // non-negative.
        val startWeekdayNumber = if (startWeekday == 7) 7 else 1
        val selectedDate = (calendar.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, -((currentWeekday - startWeekdayNumber).mod(7)))
        }
        val displayedDays = dayIds.indices.map {
            (selectedDate.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, it) }
        }
        // dartWeekday 6 and 7 are Saturday and Sunday.
        val weekendDates = displayedDays
            .filter { dartWeekday(it) >= 6 }
            .mapTo(HashSet(), ::dateKey)
        val hasWeekendLessons = lessons.any { it.date in weekendDates }
        weekdayIds.indices.forEach { index ->
            val date = displayedDays[index]
            val weekday = dartWeekday(date)
            val isToday = dateKey(date) == today
            views.setViewVisibility(
                dayIds[index],
                if (hasWeekendLessons || weekday <= 5) View.VISIBLE else View.GONE
            )
            // Labels come from each date's own weekday, so the order follows the chosen start day.
            views.setTextViewText(weekdayIds[index], "周${labels[weekday - 1]}")
            views.setTextViewText(dateIds[index], date.get(Calendar.DAY_OF_MONTH).toString())
            views.setTextColor(
                weekdayIds[index],
                if (isToday) 0xFF4C8EE8.toInt() else colors.secondary
            )
            views.setTextColor(
                dateIds[index],
                if (isToday) 0xFF4C8EE8.toInt() else colors.primary
            )
        }
    }

    /**
     * Builds the week grid as one inflated column per visible day, each holding up to 14 cells.
     * Rows are shared slots, so the same row index means the same start across days. Rows come
     * from distinct (period, start) pairs, with extra rows for parallel lessons. Row count and
     * height come from the available height, with 84dp kept for headers.
     */
    private fun bindLargeGrid(
        context: Context,
        views: RemoteViews,
        weekDates: List<String>,
        lessons: List<Lesson>,
        today: String,
        timezoneId: String,
        theme: WidgetThemeColors,
        availableHeightDp: Int
    ) {
        val labels = listOf("一", "二", "三", "四", "五", "六", "日")
        // True when any lesson falls on a Saturday or Sunday; lessons whose date does not parse
        // are ignored.
        fun hasWeekendLessons(): Boolean = lessons.any {
            calendarForDate(it.date, timezoneId)?.let { value -> dartWeekday(value) >= 6 } == true
        }
        // Weekdays are always shown, and weekends only when some lesson is on a weekend; dates
        // that do not parse are dropped.
        val visibleDates = weekDates.filter { date ->
            val calendar = calendarForDate(date, timezoneId) ?: return@filter false
            hasWeekendLessons() || dartWeekday(calendar) <= 5
        }
        // One row per distinct (startPeriod, start), sorted by period then start string. Each pair
        // expands into as many rows as the busiest visible day has lessons at that slot; a pair
        // with no lesson on a visible date gives no row.
        val slots = lessons.map { it.startPeriod to it.start }
            .distinct()
            .sortedWith(compareBy<Pair<Int, String>> { it.first }.thenBy { it.second })
            .flatMap { (startPeriod, start) ->
                val lessonGroup = lessons
                    .filter { it.startPeriod == startPeriod && it.start == start && it.end.isNotBlank() }
                // Only a single shared end time is shown next to the start time.
                val rowEnd = lessonGroup
                    .map { it.end }
                    .distinct()
                    .singleOrNull()
                // Example: two lessons at period 1 on Tuesday and one on Monday gives
                // maxConcurrency 2, so two rows with occurrence 0 and 1.
                val maxConcurrency = visibleDates.maxOfOrNull { date ->
                    lessons.count {
                        it.date == date && it.startPeriod == startPeriod && it.start == start
                    }
                } ?: 0
                (0 until maxConcurrency).map { occurrence ->
                    LargeSlot(startPeriod, start, rowEnd, occurrence)
                }
            }.take(
                ((availableHeightDp - 84) / 21).coerceIn(1, 14)
            )
        // Rows are capped at (height - 84) / 21, within 1..14, then share the same space within
        // 21..30dp. Example: 300dp allows 216 / 21 = 10 rows; with 8 slots each is 216 / 8 = 27dp.
        val rowHeight = if (slots.isEmpty()) 21f else
            ((availableHeightDp - 84f) / slots.size).coerceIn(21f, 30f)

        val timeIds = listOf(
            R.id.course_large_time_1,
            R.id.course_large_time_2,
            R.id.course_large_time_3,
            R.id.course_large_time_4,
            R.id.course_large_time_5,
            R.id.course_large_time_6,
            R.id.course_large_time_7,
            R.id.course_large_time_8,
            R.id.course_large_time_9,
            R.id.course_large_time_10,
            R.id.course_large_time_11,
            R.id.course_large_time_12,
            R.id.course_large_time_13,
            R.id.course_large_time_14
        )
        // The corner cell shows the first and last date of the week as "MM/dd" on two lines.
        views.setTextViewText(
            R.id.course_large_time_header,
            if (weekDates.isEmpty()) "" else
                "${paddedShortDate(weekDates.first())}\n${paddedShortDate(weekDates.last())}"
        )
        views.setTextColor(R.id.course_large_time_header, theme.secondary)
        // The time column uses the same slot index as the day columns, so its labels line up with
        // the cells.
        timeIds.indices.forEach {
            val slot = slots.getOrNull(it)
            views.setViewVisibility(timeIds[it], if (slot == null) View.GONE else View.VISIBLE)
            if (slot != null) {
                // setViewLayoutHeight exists only from API 31 (S); older devices keep the heights
                // from the layout file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setViewLayoutHeight(timeIds[it], rowHeight, TypedValue.COMPLEX_UNIT_DIP)
                }
                views.setTextViewText(timeIds[it], largeTimeLabel(slot, theme.secondary))
                views.setTextColor(timeIds[it], theme.secondary)
            }
        }

        val cellIds = listOf(
            R.id.course_large_cell_1,
            R.id.course_large_cell_2,
            R.id.course_large_cell_3,
            R.id.course_large_cell_4,
            R.id.course_large_cell_5,
            R.id.course_large_cell_6,
            R.id.course_large_cell_7,
            R.id.course_large_cell_8,
            R.id.course_large_cell_9,
            R.id.course_large_cell_10,
            R.id.course_large_cell_11,
            R.id.course_large_cell_12,
            R.id.course_large_cell_13,
            R.id.course_large_cell_14
        )
        val barIds = listOf(
            R.id.course_large_bar_1,
            R.id.course_large_bar_2,
            R.id.course_large_bar_3,
            R.id.course_large_bar_4,
            R.id.course_large_bar_5,
            R.id.course_large_bar_6,
            R.id.course_large_bar_7,
            R.id.course_large_bar_8,
            R.id.course_large_bar_9,
            R.id.course_large_bar_10,
            R.id.course_large_bar_11,
            R.id.course_large_bar_12,
            R.id.course_large_bar_13,
            R.id.course_large_bar_14
        )
        val bgIds = listOf(
            R.id.course_large_bg_1,
            R.id.course_large_bg_2,
            R.id.course_large_bg_3,
            R.id.course_large_bg_4,
            R.id.course_large_bg_5,
            R.id.course_large_bg_6,
            R.id.course_large_bg_7,
            R.id.course_large_bg_8,
            R.id.course_large_bg_9,
            R.id.course_large_bg_10,
            R.id.course_large_bg_11,
            R.id.course_large_bg_12,
            R.id.course_large_bg_13,
            R.id.course_large_bg_14
        )
        val titleIds = listOf(
            R.id.course_large_title_1,
            R.id.course_large_title_2,
            R.id.course_large_title_3,
            R.id.course_large_title_4,
            R.id.course_large_title_5,
            R.id.course_large_title_6,
            R.id.course_large_title_7,
            R.id.course_large_title_8,
            R.id.course_large_title_9,
            R.id.course_large_title_10,
            R.id.course_large_title_11,
            R.id.course_large_title_12,
            R.id.course_large_title_13,
            R.id.course_large_title_14
        )
        val openIntent = launchPI(
            context,
            Uri.parse("yxcalendar://message?type=course&homeWidget")
        )
        // Bitmaps are cached by color for this call only, so cells of the same color reuse one
        // Bitmap in the RemoteViews.
        val pickedCellBitmaps = LinkedHashMap<Int, Bitmap>()
        val pickedBarBitmaps = LinkedHashMap<Int, Bitmap>()
        // The container is cleared first; otherwise each render would add another set of day
        // columns.
        views.removeAllViews(R.id.course_large_day_columns)
        // A date is skipped if it does not parse, though visibleDates already holds only parsable
        // dates.
        visibleDates.forEach { date ->
            val calendar = calendarForDate(date, timezoneId) ?: return@forEach
            val column = RemoteViews(context.packageName, R.layout.course_widget_large_day_column)
            val isToday = date == today
            column.setTextViewText(
                R.id.course_large_day_header,
                "周${labels[dartWeekday(calendar) - 1]} ${calendar.get(Calendar.DAY_OF_MONTH)}"
            )
            column.setTextColor(
                R.id.course_large_day_header,
                if (isToday) Color.WHITE else theme.primary
            )
            // Six or seven visible days get a smaller header font.
            column.setTextViewTextSize(
                R.id.course_large_day_header,
                TypedValue.COMPLEX_UNIT_SP,
                if (visibleDates.size > 5) 8f else 9f
            )
            column.setInt(
                R.id.course_large_day_header,
                "setBackgroundResource",
                if (isToday) R.drawable.bg_course_widget_large_day_header_today
                else R.drawable.bg_course_widget_large_day_header
            )
            // Each column walks the same slot list; cells past the slot count are hidden.
            cellIds.indices.forEach { index ->
                val slot = slots.getOrNull(index)
                column.setViewVisibility(cellIds[index], if (slot == null) View.GONE else View.VISIBLE)
                if (slot == null) return@forEach
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Cell and bar heights follow the row height, less 2dp and 5dp; the bar is
                    // never taller than 20dp.
                    column.setViewLayoutHeight(cellIds[index], rowHeight - 2f, TypedValue.COMPLEX_UNIT_DIP)
                    column.setViewLayoutHeight(
                        barIds[index],
                        minOf(20f, rowHeight - 5f),
                        TypedValue.COMPLEX_UNIT_DIP
                    )
                }
                // Lessons sharing this day and slot are ordered by end time then title;
                // occurrenceIndex picks the one for this row, so parallel lessons stack in a fixed
                // order.
                val lesson = lessons
                    .filter {
                        it.date == date &&
                            it.startPeriod == slot.startPeriod &&
                            it.start == slot.start
                    }
                    .sortedWith(compareBy<Lesson> { it.endMs }.thenBy { it.title })
                    .getOrNull(slot.occurrenceIndex)
                // INVISIBLE rather than GONE keeps the empty cell's height, so rows stay aligned
                // with the time column and the other days.
                if (lesson == null) {
                    column.setViewVisibility(bgIds[index], View.INVISIBLE)
                    column.setViewVisibility(barIds[index], View.INVISIBLE)
                    column.setTextViewText(titleIds[index], "")
                } else {
                    column.setViewVisibility(bgIds[index], View.VISIBLE)
                    column.setImageViewBitmap(
                        bgIds[index],
                        pickedCellBitmaps.getOrPut(lesson.color) {
                            courseCellBackgroundBitmap(context, lesson.color, theme.isDark)
                        }
                    )
                    column.setViewVisibility(barIds[index], View.VISIBLE)
                    column.setImageViewBitmap(
                        barIds[index],
                        pickedBarBitmaps.getOrPut(lesson.color) {
                            courseCellBarBitmap(context, lesson.color)
                        }
                    )
                    column.setTextViewText(titleIds[index], lesson.title)
                    column.setTextColor(titleIds[index], theme.primary)
                    column.setTextViewTextSize(
                        titleIds[index],
                        TypedValue.COMPLEX_UNIT_SP,
                        if (visibleDates.size > 5) 8f else 9.5f
                    )
                    column.setOnClickPendingIntent(cellIds[index], openIntent)
                }
            }
            // Each finished column is appended in visibleDates order.
            views.addView(R.id.course_large_day_columns, column)
        }
    }

    /**
     * Label for a time-column row. Without a start time it falls back to "period N", or a generic
     * word when the period is not positive. Without a shared end it shows only the start.
     */
    private fun largeTimeLabel(slot: LargeSlot, primaryColor: Int): CharSequence {
        if (slot.start.isBlank()) {
            return if (slot.startPeriod > 0) "第${slot.startPeriod}节" else "节次"
        }
        val end = slot.end ?: return slot.start
        // Example: "08:00\n08:45" with endStart 6 styles "08:45". With a fully opaque color the
        // alpha is 255 * 0.72 = 183, and the text is 94% size.
        return SpannableString("${slot.start}\n$end").apply {
            // The end time is drawn slightly smaller and faded.
            val endStart = slot.start.length + 1
            setSpan(
                ForegroundColorSpan(
                    Color.argb(
                        (Color.alpha(primaryColor) * 0.72f).toInt(),
                        Color.red(primaryColor),
                        Color.green(primaryColor),
                        Color.blue(primaryColor)
                    )
                ),
                endStart,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(RelativeSizeSpan(0.94f), endStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The whole snapshot is one JSON string under "courseWidgetData"; a missing, blank or invalid
     * string gives null, and callers then treat every field as absent.
     */
    private fun readData(context: Context): JSONObject? {
        val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            .getString("courseWidgetData", null)
        return if (data.isNullOrBlank()) null else runCatching { JSONObject(data) }.getOrNull()
    }

    /**
     * Turns the lesson array into Lesson objects. Entries that are not objects are skipped;
     * missing fields become empty strings or 0. The list is sorted so that callers can take the
     * first pending lesson as the next one.
     */
    private fun parseLessons(lessonArray: JSONArray?): List<Lesson> {
        val list = lessonArray ?: return emptyList()
        val result = mutableListOf<Lesson>()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            result.add(
                Lesson(
                    title = item.optString("title"),
                    teacher = item.optString("teacher"),
                    location = item.optString("location"),
                    date = item.optString("date"),
                    start = item.optString("start"),
                    end = item.optString("end"),
                    startMs = item.optLong("start_ms"),
                    endMs = item.optLong("end_ms"),
                    hasTime = if (item.has("has_time")) {
                        // An explicit has_time wins; otherwise a lesson counts as timed when it
                        // has a start string.
                        item.optBoolean("has_time")
                    } else {
                        item.optString("start").isNotBlank()
                    },
                    startPeriod = item.optInt("start_period"),
                    endPeriod = item.optInt("end_period", item.optInt("start_period")),
                    color = item.optLong("color", 0xFF4C8EE8L).toInt(),
                    adjusted = item.optBoolean("adjusted")
                )
            )
        }
        // For zero-padded yyyy-MM-dd keys, string order is date order; period, start time and
        // title then order lessons within a day.
        return result.sortedWith(
            compareBy<Lesson> { it.date }
                .thenBy { it.startPeriod }
                .thenBy { it.startMs }
                .thenBy { it.title }
        )
    }

    /**
     * 1-based week of date counted from schemeStartDate. Both are parsed as strict yyyy-MM-dd at
     * UTC midnight, so DST cannot shift the day count. Any parse failure returns 0.
     */
    private fun calculateWeek(schemeStartDate: String, date: String): Int {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val start = runCatching { format.parse(schemeStartDate) }.getOrNull() ?: return 0
        val target = runCatching { format.parse(date) }.getOrNull() ?: return 0
        // floor keeps dates before the start below week 1. Example: 10 days later gives
        // floor(1.43) + 1 = 2; 1 day earlier gives floor(-0.14) + 1 = 0; exactly 7 days later is
        // week 2.
        return (floor((target.time - start.time) / DateUtils.DAY_IN_MILLIS.toDouble() / 7.0).toInt() + 1)
    }

    /**
     * Zero-padded yyyy-MM-dd in the calendar's own time zone; every date comparison in this class
     * uses these keys.
     */
    private fun dateKey(date: Calendar): String {
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH) + 1,
            date.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Parses yyyy-MM-dd into local midnight in the given zone; anything other than three integer
     * parts returns null. Calendar is lenient by default, so out-of-range parts roll over instead
     * of failing.
     */
    private fun calendarForDate(value: String, timezoneId: String): Calendar? {
        val parts = value.split("-")
        if (parts.size != 3) return null
        val year = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        val day = parts[2].toIntOrNull() ?: return null
        return Calendar.getInstance(TimeZone.getTimeZone(timezoneId)).apply {
            set(year, month - 1, day, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Whole days from startDate to endDate at UTC midnight, negative when endDate is earlier.
     * Either string failing to parse gives 0, which the callers treat as "no room to move".
     */
    private fun daysBetween(startDate: String, endDate: String): Int {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val start = runCatching { format.parse(startDate) }.getOrNull() ?: return 0
        val end = runCatching { format.parse(endDate) }.getOrNull() ?: return 0
        // Exact multiples of a day divide evenly at UTC. Example: term start 9 days before the
        // anchor gives -9.
        return ((end.time - start.time) / DateUtils.DAY_IN_MILLIS).toInt()
    }

    /**
     * Chooses the day that medium paging counts from. It uses the date of the first lesson that
     * has not ended, or the last lesson's date when every lesson has ended. With no usable lesson
     * date, it uses today clamped to the term bounds, or plain today when a bound does not parse.
     */
    private fun defaultMediumAnchor(
        data: JSONObject?,
        lessons: List<Lesson>,
        now: Long,
        timezoneId: String
    ): Calendar {
        val today = Calendar.getInstance(TimeZone.getTimeZone(timezoneId))
        val todayKey = dateKey(today)
        // Relies on the sort from parseLessons: firstOrNull is the earliest pending lesson and
        // lastOrNull the latest lesson overall.
        val nextLesson = lessons.firstOrNull { isCurrentOrFutureLesson(it, now, todayKey) }
            ?: lessons.lastOrNull()
        nextLesson?.let { lesson ->
            calendarForDate(lesson.date, timezoneId)?.let { return it }
        }

        val termStart = data?.optString("term_start").orEmpty()
        val termEnd = data?.optString("term_end").orEmpty()
        val start = calendarForDate(termStart, timezoneId)
        val end = calendarForDate(termEnd, timezoneId)
        // today is the current time while the bounds are midnight, so today's date equal to
        // term_start still counts as after it.
        if (start != null && end != null) {
            if (today.before(start)) return start
            if (today.after(end)) return end
        }

        return today
    }

    /**
     * Formats a date key as month, day and Monday-first weekday, or a today form when it matches
     * today in the zone; an unparsable key falls back to shortDate.
     */
    private fun compactDateWithWeekday(date: String, timezoneId: String): String {
        val calendar = calendarForDate(date, timezoneId) ?: return shortDate(date)
        val labels = listOf("一", "二", "三", "四", "五", "六", "日")
        val weekday = labels[dartWeekday(calendar) - 1]
        val today = dateKey(Calendar.getInstance(TimeZone.getTimeZone(timezoneId)))
        if (date == today) return "今天 · 周$weekday"
        return "${calendar.get(Calendar.MONTH) + 1}月${calendar.get(Calendar.DAY_OF_MONTH)}日 · 周$weekday"
    }

    /**
     * Zero-padded "MM/dd", e.g. "03/04"; input that does not split into three numeric parts is
     * returned unchanged.
     */
    private fun paddedShortDate(date: String): String {
        val parts = date.split("-")
        if (parts.size != 3) return date
        val month = parts[1].toIntOrNull() ?: return date
        val day = parts[2].toIntOrNull() ?: return date
        return String.format(Locale.US, "%02d/%02d", month, day)
    }

    /**
     * Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Sunday gives (1 + 5) % 7 + 1 =
     * 7, Monday gives (2 + 5) % 7 + 1 = 1, Saturday gives 6.
     */
    private fun dartWeekday(date: Calendar): Int {
        val android = date.get(Calendar.DAY_OF_WEEK)
        return ((android + 5) % 7) + 1
    }

    /**
     * Seven consecutive date keys for the week holding anchor. The week starts on Sunday when
     * startWeekday is 7 and on Monday for any other value.
     */
    private fun weekDateKeys(anchor: Calendar, startWeekday: Int): Set<String> {
        val calendar = anchor.clone() as Calendar
        val startDay = if (startWeekday == 7) Calendar.SUNDAY else Calendar.MONDAY
        val monday = (calendar.clone() as Calendar).apply {
            // offset is how many days the anchor lies after the start day, wrapped into 0..6.
            // Example: Sunday (7) with a Monday start gives 6; Monday (1) with a Sunday start
            // gives -6, then +7 = 1.
            val offset = dartWeekday(this) - (if (startDay == Calendar.SUNDAY) 7 else 1)
            add(Calendar.DAY_OF_YEAR, -if (offset < 0) offset + 7 else offset)
        }
        // buildSet keeps insertion order, which update relies on for the first and last day of the
        // range.
        return buildSet {
            repeat(7) {
                val date = (monday.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, it)
                }
                add(dateKey(date))
            }
        }
    }

    /**
     * A timed lesson with a known end is pending until its end time. Any other lesson is pending
     * through its whole date, by comparing yyyy-MM-dd strings.
     */
    private fun isCurrentOrFutureLesson(lesson: Lesson, now: Long, todayKey: String): Boolean {
        return if (lesson.hasTime && lesson.endMs > 0L) {
            lesson.endMs >= now
        } else {
            lesson.date >= todayKey
        }
    }

    /**
     * Unpadded "M/d"; a non-numeric month or day becomes 0, and a key that does not split into
     * three parts is returned as is.
     */
    private fun shortDate(date: String): String {
        val parts = date.split("-")
        if (parts.size != 3) return date
        return "${parts[1].toIntOrNull() ?: 0}/${parts[2].toIntOrNull() ?: 0}"
    }

    /**
     * Month and day in Chinese form, without the year; malformed input is returned unchanged.
     */
    private fun chineseDate(date: String): String {
        val parts = date.split("-")
        if (parts.size != 3) return date
        val month = parts[1].toIntOrNull() ?: return date
        val day = parts[2].toIntOrNull() ?: return date
        return "${month}月${day}日"
    }

    /**
     * A non-positive start period gives a generic word; an end period at or below the start gives
     * a single period; otherwise a range, e.g. periods 3 to 4.
     */
    private fun lessonPeriodLabel(lesson: Lesson): String {
        if (lesson.startPeriod <= 0) return "节次"
        return if (lesson.endPeriod <= lesson.startPeriod) "第${lesson.startPeriod}节"
        else "第${lesson.startPeriod}—${lesson.endPeriod}节"
    }

    /**
     * The clock start time only when the lesson is timed and has one; otherwise the period label.
     */
    private fun lessonStartLabel(lesson: Lesson): String {
        return if (lesson.hasTime && lesson.start.isNotBlank()) lesson.start
        else lessonPeriodLabel(lesson)
    }

    /**
     * "start{separator}end" for timed lessons, the start alone when the end is blank, else the
     * period label. Compact rows pass an en dash; other callers use the em dash default.
     */
    private fun lessonTimeRangeLabel(lesson: Lesson, separator: String = "—"): String {
        return if (lesson.hasTime && lesson.start.isNotBlank()) {
            if (lesson.end.isBlank()) lesson.start else "${lesson.start}$separator${lesson.end}"
        } else {
            lessonPeriodLabel(lesson)
        }
    }

    /**
     * Explicit broadcast to this class with the given action, so clicks from any provider in
     * PROVIDERS reach this onReceive. FLAG_IMMUTABLE is required for PendingIntents from API 31;
     * each action is given its own request code.
     */
    private fun navigationActionPendingIntent(
        context: Context,
        action: String,
        requestCode: Int
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, CourseWidget::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Arms one alarm under a fixed request code. FLAG_UPDATE_CURRENT makes each render replace the
     * previous one instead of adding more. The daily refresh is scheduled first, whatever the
     * lesson data.
     */
    private fun scheduleNextCourseRefresh(context: Context, lessons: List<Lesson>, now: Long) {
        val refreshIntent = PendingIntent.getBroadcast(
            context,
            24034,
            Intent(context, CourseWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        scheduleWidgetDailyRefresh(context)
        // Refresh again at the next lesson start or shortly after the next lesson end.
        val nextBoundary = lessons.asSequence()
            .flatMap { sequenceOf(it.startMs, it.endMs + 1000) }
            .filter { it > now }
            .minOrNull()
        // Example: at now, with lessons starting at now+10 min and ending at now+55 min, the alarm
        // is set for now+10 min. Missing 0 times never pass the filter. With no future boundary
        // the pending alarm is cancelled.
        if (nextBoundary == null) {
            alarmManager.cancel(refreshIntent)
            return
        }
        scheduleWidgetAlarm(context, nextBoundary, refreshIntent)
    }

    /**
     * The keys and actions must match between the PendingIntents built in update and the checks in
     * onReceive.
     */
    companion object {
        /**
         * Stored offsets and the uuid each offset belongs to; all sit in the shared
         * "HomeWidgetPreferences" file.
         */
        private const val PREF_DAY_OFFSET = "courseDayOffset"
        private const val PREF_WEEK_OFFSET = "courseWeekOffset"
        private const val PREF_DAY_TIMETABLE_UUID = "courseDayTimetableUuid"
        private const val PREF_WEEK_TIMETABLE_UUID = "courseWeekTimetableUuid"
        /**
         * Custom broadcast actions; only these seven are handled in onReceive, beyond the standard
         * widget broadcasts.
         */
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.COURSE_REFRESH"
        private const val ACTION_PREV_WEEK = "cn.velderio.yxcalendar.action.COURSE_PREV_WEEK"
        private const val ACTION_NEXT_WEEK = "cn.velderio.yxcalendar.action.COURSE_NEXT_WEEK"
        private const val ACTION_RESET_WEEK = "cn.velderio.yxcalendar.action.COURSE_RESET_WEEK"
        private const val ACTION_PREV_DAY = "cn.velderio.yxcalendar.action.COURSE_PREV_DAY"
        private const val ACTION_NEXT_DAY = "cn.velderio.yxcalendar.action.COURSE_NEXT_DAY"
        private const val ACTION_RESET_DAY = "cn.velderio.yxcalendar.action.COURSE_RESET_DAY"
        /**
         * Every provider class re-rendered together by updateAllWidgets after a refresh or
         * navigation.
         */
        private val PROVIDERS = arrayOf(
            CourseWidget::class.java,
            CourseWidgetSmall::class.java,
            CourseWidgetLarge::class.java
        )
    }
}
