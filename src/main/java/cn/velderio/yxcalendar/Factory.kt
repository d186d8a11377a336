package cn.velderio.yxcalendar

import logging.ErrorLogger
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

internal class Factory(private val ctx: Context, private val factoryIntent: Intent) :
    RemoteViewsService.RemoteViewsFactory {

    /**
     * items is scratch space for a reload; snapshot is the published copy, volatile so a reading
     * thread sees either the whole old list or the whole new one.
     */
    private val items = mutableListOf<Item>()
    @Volatile private var snapshot: List<Item> = emptyList()
    /**
     * True means time labels include hour and minute; false keeps only the day part.
     */
    private var showFullTime = true

    override fun onCreate() {
        try {
            val widgetFamily = factoryIntent.getStringExtra("widget_family")
            // A non-empty family extra decides alone: only "large" keeps the time, any other value
            // drops it, and the width check is skipped.
            if (!widgetFamily.isNullOrEmpty()) {
                showFullTime = (widgetFamily == "large")
                return
            }

            val appWidgetId = factoryIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val options = AppWidgetManager.getInstance(ctx)
                    .getAppWidgetOptions(appWidgetId)
                val minWidthPxOrDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)

                // Values above 1000 are taken as pixels and divided by density, e.g. 1200 at
                // density 3.0 gives 400 dp; smaller values are used as dp unchanged.
                val minWidthDp = if (minWidthPxOrDp > 1000) {
                    (minWidthPxOrDp / ctx.resources.displayMetrics.density).toInt()
                } else {
                    minWidthPxOrDp
                }

                Log.d("UpcomingWidget", "appWidgetId=$appWidgetId minWidthRaw=$minWidthPxOrDp minWidthDp=$minWidthDp")
                // 400 dp or wider shows the full time; a missing width option reads as 0 and hides
                // it.
                showFullTime = minWidthDp >= 400
            } else {
                showFullTime = true
            }
        } catch (e: Exception) {
            Log.w("UpcomingWidget", "detect widget family failed: ${e.message}")
            // Any failure while reading options falls back to showing the full time.
            showFullTime = true
        }
    }

    override fun onDataSetChanged() {
        // Rebuilt from scratch each time, so removed entries disappear; the copy is assigned only
        // after loading finishes.
        items.clear()
        items.addAll(loadDataLinear(ctx))
        snapshot = items.toList()
    }

    override fun onDestroy() {
        items.clear()
        snapshot = emptyList()
    }

    private fun loadDataLinear(context: Context): List<Item> {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val config = prefs.getString("config", null)
        // upcomingDays defaults to 14 when config is absent, empty or unparsable, or lacks the
        // key; zero or a negative value makes the loop run no days and the list empty.
        val upcomingDays = if (config != null && config.isNotEmpty()) {
            try { JSONObject(config).optInt("upcomingDays", 14) } catch (e: Throwable) { ErrorLogger.logWarning(e); 14 }
        } else {
            14
        }
        val result = mutableListOf<Item>()
        // Days are appended in order, so rows are grouped by day and keep their stored order
        // within a day.
        for (offset in 0 until upcomingDays) {
            result.addAll(loadOneDay(context, offset))
        }
        return result
    }

    private fun loadOneDay(context: Context, dayOffset: Int): List<Item> {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val result = mutableListOf<Item>()
        val cal = Calendar.getInstance()
        // Calendar rolls the day over month and year ends, and MONTH is 0-based, hence the +1;
        // Locale.US keeps the zero-padded key digits ASCII.
        cal.add(Calendar.DAY_OF_MONTH, dayOffset)
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val dateKey = "%04d%02d%02d-eventInfo".format(Locale.US, year, month, day)
        try {
            // A day with no stored key reads as an empty array and adds nothing.
            val jsonStr = prefs.getString(dateKey, "[]") ?: "[]"
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                val entry = array.opt(i)
                // Entries may be objects or JSON strings; empty strings and other types become
                // empty objects, which have no title and are skipped just below.
                val obj = when (entry) {
                    is JSONObject -> entry
                    is String -> if (entry.isNotEmpty()) JSONObject(entry) else JSONObject()
                    else -> JSONObject()
                }
                val title = obj.optString("title", "").trim()
                if (title.isEmpty()) continue
                // An ended entry is left out, and a later day shows only the entries starting on it.
                if (!obj.visibleInUpcomingBucket(System.currentTimeMillis(), dayOffset, year, month, day)) continue
                val eventType = obj.optInt("eventType", 0)
                val isWholeDay = obj.optBoolean("wholeDay", false)
                val startHour = obj.optInt("startHour", 0)
                val startMin = obj.optInt("startMin", 0)
                val color = obj.optInt("color", -0xd46710)
                val id = obj.optInt("eventId", 0)
                val isComplete = obj.optBoolean("isComplete", false)
                // eventType 3 makes a to-do; every other value is an event.
                val type = if (eventType == 3) ItemType.TODO else ItemType.EVENT
                // Offsets -2 to 2 use a relative-day word, followed by HH:mm unless whole-day;
                // e.g. offset 0 with startHour 9 and startMin 5 gives the today word plus "
                // 09:05". Other offsets use MM-dd, with HH:mm added for timed entries.
                val time = when (dayOffset) {
                    -2 -> if (isWholeDay) "前天" else "前天 " + String.format(Locale.US, "%02d:%02d", startHour, startMin)
                    -1 -> if (isWholeDay) "昨天" else "昨天 " + String.format(Locale.US, "%02d:%02d", startHour, startMin)
                    0 -> if (isWholeDay) "今天" else "今天 " + String.format(Locale.US, "%02d:%02d", startHour, startMin)
                    1 -> if (isWholeDay) "明天" else "明天 " + String.format(Locale.US, "%02d:%02d", startHour, startMin)
                    2 -> if (isWholeDay) "后天" else "后天 " + String.format(Locale.US, "%02d:%02d", startHour, startMin)
                    else -> when {
                        isWholeDay -> String.format(Locale.US, "%02d-%02d", month, day)
                        else -> String.format(Locale.US, "%02d-%02d %02d:%02d", month, day, startHour, startMin)
                    }
                }
                // Compact mode keeps only the day word or MM-dd and never shows the hour.
                val displayTime = if (showFullTime) time else when (dayOffset) {
                    -2 -> "前天"
                    -1 -> "昨天"
                    0 -> "今天"
                    1 -> "明天"
                    2 -> "后天"
                    else -> String.format(Locale.US, "%02d-%02d", month, day)
                }
                result.add(Item(type, title, displayTime, color, id, isComplete, year, month, day))
            }
        } catch (e: Throwable) {
            ErrorLogger.logWarning(e)
        }
        return result
    }

    override fun getViewAt(i: Int): RemoteViews {
        // Reading snapshot once keeps the bounds check and the lookup on the same list even if a
        // reload swaps it.
        val list = snapshot
        // An index outside the list returns an empty row instead of throwing.
        if (i < 0 || i >= list.size) return RemoteViews(ctx.packageName, R.layout.upcoming_event_widget_item)
        val item = list[i]
        val rv = RemoteViews(ctx.packageName, R.layout.upcoming_event_widget_item)
        // The theme is read for each row, so colours follow the current theme on every rebind.
        val theme = loadWidgetTheme(ctx)
        rv.setTextViewText(R.id.item_title, item.title)
        rv.setTextColor(R.id.item_title, theme.primary)
        rv.setTextViewText(R.id.item_time, item.time)
        rv.setTextColor(R.id.item_time, theme.secondary)
        if (item.type == ItemType.EVENT) {
            rv.setImageViewBitmap(R.id.item_icon, colorBarBitmap(ctx, item.color))
        } else {
            rv.setImageViewBitmap(R.id.item_icon, checkboxBitmap(ctx, item.color, item.isComplete))
        }
        val typeStr = if (item.type == ItemType.TODO) "todo" else "event"
        // The link carries type, id and the row's own year, month and day; the host merges this
        // fill-in intent into the list's pending-intent template when the row is tapped.
        val uriStr = "yxcalendar://message?type=$typeStr&id=${item.id}&year=${item.year}&month=${item.month}&day=${item.day}&homeWidget"
        val uri = Uri.parse(uriStr)
        val fillIn = Intent().apply {
            data = uri
            putExtra("homeWidgetLaunchUri", uri.toString())
        }
        rv.setOnClickFillInIntent(R.id.item_root, fillIn)
        return rv
    }

    override fun getCount(): Int = snapshot.size
    override fun getViewTypeCount() = 1
    override fun getItemId(i: Int) = i.toLong()
    /**
     * Ids are just positions, so they are not stable across reloads.
     */
    override fun hasStableIds() = false
    override fun getLoadingView(): RemoteViews? = null
}
