package cn.velderio.yxcalendar

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

private const val ALMANAC_NAV = "cn.velderio.yxcalendar.ALMANAC_NAV"

/**
 * Missing, unparsable or non-version-1 data all yield an empty object, so callers never handle an
 * exception.
 */
private fun almanacDays(context: Context): JSONObject = runCatching {
    val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        .getString("almanacWidgetData", null)
    val root = JSONObject(data ?: "{}")
    if (root.optInt("version") == 1) root.optJSONObject("days") ?: JSONObject() else JSONObject()
}.getOrElse { JSONObject() }

/**
 * Returns null unless the key is exactly eight characters and a real yyyyMMdd date.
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

private fun almanacKey(date: Calendar): String =
    SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date.time)

/**
 * A day counts only if its own date equals the key, it has lunar text and exactly 12 hour entries.
 */
private fun validAlmanacDay(days: JSONObject, key: String): JSONObject? {
    val day = days.optJSONObject(key) ?: return null
    return day.takeIf { it.optString("date") == key && it.optString("lunar").isNotEmpty() &&
        it.optJSONArray("hours")?.length() == 12 }
}
