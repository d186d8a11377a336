/*
 * Supplies the rows of the countdown list widget. For each bound adapter, the service creates a
 * Factory that reads a JSON array from the HomeWidgetPreferences shared preferences. The Factory
 * keeps entries whose days are not negative, sorts starred entries first and then by fewest days,
 * and renders each one as a themed row with a click fill-in. onDataSetChanged builds the list in
 * items and then publishes a copy to the volatile snapshot. getCount and getViewAt read only
 * snapshot, so they see either the previous list or the new complete one. onDestroy empties both.
 */
package cn.velderio.yxcalendar

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONArray
import org.json.JSONObject

class CountdownWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // The intent is not inspected, so every binding gets the default key and type: rows come
        // from "countdownInfo" and open type=countdown links.
        return Factory(applicationContext)
    }

    /**
     * Lists the rows of [key]; a row opens the link of [type]. The other list widgets' services
     * reuse it with their own key and type.
     */
    class Factory(
        private val context: Context,
        private val key: String = "countdownInfo",
        private val type: String = "countdown",
    ) : RemoteViewsFactory {
        /**
         * Working buffer, filled only inside onDataSetChanged; rendering never reads it directly.
         */
        private val items = mutableListOf<Item>()
        @Volatile
        private var snapshot: List<Item> = emptyList()

        data class Item(
            val title: String,
            val days: Int,
            val dateStr: String,
            val eventId: Int,
            val isStar: Boolean = false
        )

        override fun onCreate() {}

        override fun onDataSetChanged() {
            items.clear()
            val p = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // A missing key yields "[]", which parses to an empty list and leaves the empty view
            // showing.
            val raw = p.getString(key, "[]") ?: "[]"
            var added = 0
            try {
                val arr = JSONArray(raw)
                var i = 0
                while (i < arr.length()) {
                    // 兼容：元素可能是 JSONObject，也可能是 JSON 字符串
                    val obj = when (val o = arr.opt(i)) {
                        is JSONObject -> o
                        is String -> if (o.isNotEmpty()) JSONObject(o) else JSONObject()
                        else -> JSONObject()
                    }
                    val title = obj.optString("title", "")
                    // Falls back from "date" to "dateStr" to "md", and to an empty string if none
                    // is present.
                    val date = obj.optString("date", obj.optString("dateStr", obj.optString("md", "")))
                    val eventId = obj.optInt("eventId", 0)
                    // An entry without "days" gets Int.MAX_VALUE, so it passes the filter below
                    // and sorts last within its star group.
                    val days = obj.optInt("days", Int.MAX_VALUE)
                    val star = obj.optBoolean("star", obj.optBoolean("isStar", false))
                    // Negative day counts are dropped, while 0 (today) is kept.
                    if (days >= 0) {
                        items.add(Item(title, days, date, eventId, star))
                        added++
                    }
                    i++
                }
                // Example: a(5, starred), b(0), c(3, starred) orders as c, a, b, because starred
                // rows come before the count comparison.
                items.sortWith(compareByDescending<Item> { it.isStar }.thenBy { it.days })
            } catch (_: Exception) {
                // 解析失败时保留已解析出的条目
            }
            Log.d("CountdownWidgetService", "parsed=${items.size} added=$added rawLen=${raw.length}")
            snapshot = items.toList()
        }

        override fun onDestroy() {
            items.clear()
            snapshot = emptyList()
        }

        override fun getCount(): Int = snapshot.size

        override fun getViewAt(position: Int): RemoteViews {
            // 按 position 读快照，越界时返回空行
            val row = RemoteViews(context.packageName, R.layout.countdown_widget_item)
            // The theme is reloaded for every row, including out-of-range ones, which still get
            // the row background.
            val colors = loadWidgetTheme(context)
            applyItemRowBg(row, R.id.row_root, colors)
            val item = snapshot.getOrNull(position) ?: return row
            row.setTextViewText(R.id.tv_name, item.title)
            row.setTextColor(R.id.tv_name, colors.primary)
            row.setTextViewText(R.id.tv_date, item.dateStr)
            row.setTextColor(R.id.tv_date, colors.secondary)
            row.setTextViewText(
                R.id.tv_days_value,
                if (item.days == 0) "今" else item.days.toString()
            )
            row.setTextColor(R.id.tv_days_value, colors.primary)
            row.setTextColor(R.id.tv_days_suffix, colors.secondary)
            // 点击行时填入带 eventId 的 yxcalendar://message 链接
            val uri = Uri.parse("yxcalendar://message?type=$type&id=${item.eventId}&homeWidget")
            val fill = Intent().apply {
                data = uri
                putExtra("homeWidgetLaunchUri", uri.toString())
            }
            row.setOnClickFillInIntent(R.id.row_root, fill)
            return row
        }

        /**
         * Returning null lets the host show its default loading row.
         */
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        /**
         * Ids are positions and hasStableIds is false, so after a reload a position may refer to a
         * different entry.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean = false
    }
}
