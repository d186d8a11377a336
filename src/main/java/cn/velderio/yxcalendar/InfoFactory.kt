package cn.velderio.yxcalendar

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

class InfoFactory(
    private val ctx: Context,
    private val factoryIntent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        private const val TAG = "InfoWidgetService"
    }

    /**
     * Scratch buffer rebuilt on every refresh; rows are never served from it directly.
     */
    private val items = ArrayList<InfoItem>()

    /**
     * Volatile so that a list assigned at the end of a refresh is seen by whichever thread next
     * calls getCount or getViewAt.
     */
    @Volatile
    private var snapshot: List<InfoItem> = kotlin.collections.emptyList()

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        items.clear()
        Log.d(TAG, "onDataSetChanged start")
        val prefs: SharedPreferences = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val today = Calendar.getInstance()
        // Offsets 0 to 6 from today; cloning leaves today untouched, and Calendar.add rolls across
        // month and year ends, so offset 3 from January 30 gives February 2.
        for (i in 0 until 7) {
            val cal = (today.clone() as Calendar).apply { add(Calendar.DATE, i) }
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH) + 1
            val d = cal.get(Calendar.DAY_OF_MONTH)
            // Month is made 1-based above and all parts are zero-padded; Locale.US keeps the
            // digits ASCII whatever the device locale.
            val dateKey = String.format(Locale.US, "%04d%02d%02d-eventInfo", y, m, d)
            // A missing key yields an empty array, so that day adds no rows; the elvis also covers
            // a null value.
            val raw = prefs.getString(dateKey, "[]") ?: "[]"
            Log.d(TAG, "onDataSetChanged offset=$i key=$dateKey rawLen=${raw.length}")
            // Failures are caught per day: a bad entry is logged and ends that day's loop, but
            // rows already added from that day stay and later days still load.
            runCatching {
                val arr = JSONArray(raw)
                Log.d(TAG, "onDataSetChanged offset=$i arr.length=${arr.length()}")
                for (k in 0 until arr.length()) {
                    val o = arr.opt(k)
                    // Entries may be objects or JSON-encoded strings; anything else becomes an
                    // empty object, which has no title and is dropped below.
                    val obj = when (o) {
                        is JSONObject -> o
                        is String -> if (o.isNotEmpty()) JSONObject(o) else JSONObject()
                        else -> JSONObject()
                    }
                    val title = obj.optString("title", "").trim()
                    if (title.isEmpty()) continue
                    val eventType = obj.optInt("eventType", 0)
                    val isTodo = eventType == 3
                    val whole = obj.optBoolean("wholeDay", false)
                    val hour = obj.optInt("startHour", 0)
                    val min = obj.optInt("startMin", 0)
                    val color = obj.optInt("color", -13920016)
                    val id = obj.optInt("eventId", 0)
                    val isComplete = obj.optBoolean("isComplete", false)
                    items.add(
                        InfoItem(
                            type = if (isTodo) "todo" else "event",
                            title = title,
                            time = when (i) {
                                0 -> "今天"
                                1 -> "明天"
                                2 -> "后天"
                                else -> String.format(Locale.US, "%02d-%02d", m, d)
                            },
                            color = color,
                            id = id,
                            isComplete = isComplete,
                            isTodo = isTodo,
                            year = y,
                            month = m,
                            day = d
                        )
                    )
                }
            }.onFailure {
                Log.e(TAG, "onDataSetChanged offset=$i parse failed: ${it.javaClass.simpleName}: ${it.message}", it)
            }
        }
        Log.d(TAG, "onDataSetChanged done totalItems=${items.size}")
        // Copied into a new list so the clear() at the start of the next refresh cannot alter the
        // published rows.
        snapshot = items.toList()
    }

    override fun onDestroy() {
        items.clear()
        snapshot = kotlin.collections.emptyList()
    }

    override fun getCount(): Int = snapshot.size

    override fun getViewAt(position: Int): RemoteViews {
        // Read once into a local so that a concurrent refresh cannot change the list between the
        // bounds check and the indexing.
        val current = snapshot
        if (position !in current.indices) {
            Log.w(TAG, "getViewAt position=$position out of bounds size=${current.size}, returning fallback")
            // An out-of-range position gets a blank item layout instead of an exception.
            return RemoteViews(ctx.packageName, R.layout.upcoming_event_widget_item)
        }
        val info = current[position]
        Log.d(TAG, "getViewAt position=$position title=${info.title} type=${info.type} id=${info.id}")
        val rv = RemoteViews(ctx.packageName, R.layout.upcoming_event_widget_item)
        // The theme is loaded for every row, so a theme change shows on the next redraw.
        val theme = loadWidgetTheme(ctx)

        rv.setTextViewText(R.id.item_title, info.title)
        rv.setTextColor(R.id.item_title, theme.primary)
        rv.setTextViewText(R.id.item_time, info.time)
        rv.setTextColor(R.id.item_time, theme.secondary)

        if (info.isTodo) {
            rv.setImageViewBitmap(R.id.item_icon, checkboxBitmap(ctx, info.color, info.isComplete))
        } else {
            rv.setImageViewBitmap(R.id.item_icon, colorBarBitmap(ctx, info.color))
        }

        val uri = Uri.parse(
            "yxcalendar://message?type=${info.type}&id=${info.id}&year=${info.year}&month=${info.month}&day=${info.day}&homeWidget"
        )
        // Only data and one extra are set here; on a tap, the framework merges them into the
        // collection's pending intent template.
        val fillIn = Intent().apply {
            data = uri
            putExtra("homeWidgetLaunchUri", uri.toString())
        }
        rv.setOnClickFillInIntent(R.id.item_root, fillIn)
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are just positions, which matches hasStableIds returning false.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false
}
