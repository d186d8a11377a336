/*
 * Shared helpers for the schedule widget: day keys in yyyyMMdd form, parsing keys back to
 * calendars, turning a key into a calendar deep link, and JSON accessors that return empty values
 * instead of null.
 */
package cn.velderio.yxcalendar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

internal const val SCHEDULE_NAV = "cn.velderio.yxcalendar.SCHEDULE_NAV"

/**
 * Parsing is strict: the key must be 8 characters and non-lenient, so impossible days fail, and
 * any failure returns null.
 */
internal fun scheduleDate(key: String): Calendar? = runCatching {
  require(key.length == 8)
  Calendar.getInstance().apply {
    time = SimpleDateFormat("yyyyMMdd", Locale.US).apply { isLenient = false }.parse(key)!!
  }
}.getOrNull()

internal fun scheduleDayKey(date: Calendar) = SimpleDateFormat("yyyyMMdd", Locale.US).format(date.time)
internal fun scheduleDayUrl(key: String): String {
  // An unparseable key falls back to now; Calendar.MONTH is zero-based, hence the +1.
  val date = scheduleDate(key) ?: Calendar.getInstance()
  return "yxcalendar://message?type=calendar&year=${date.get(
    Calendar.YEAR,
  )}&month=${date.get(Calendar.MONTH) + 1}&day=${date.get(Calendar.DAY_OF_MONTH)}&homeWidget"
}
internal fun JSONObject.scheduleObject(key: String) = optJSONObject(key) ?: JSONObject()
/**
 * Entries that are not objects are skipped by mapNotNull.
 */
internal fun JSONObject.scheduleObjects(key: String): List<JSONObject> =
  optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) } ?: emptyList()
internal fun JSONObject.scheduleStrings(key: String): List<String> =
  optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList()
