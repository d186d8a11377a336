/*
 * Decides from an event's JSON fields whether it appears in a widget day bucket, and supplies the
 * widget's list with a Factory built from the application context and intent.
 */
package cn.velderio.yxcalendar

import android.content.Intent
import android.widget.RemoteViewsService
import java.util.Calendar

import org.json.JSONObject

/**
 * Gives null for whole-day events or incomplete end dates, and prefers an explicit endMs over the
 * date fields.
 */
fun JSONObject.upcomingEndMillis(): Long? {
    if (optBoolean("wholeDay")) return null
    if (has("endMs")) return optLong("endMs")
    if (optInt("endYear") <= 0 || optInt("endMonth") <= 0 || optInt("endDay") <= 0) return null
    // JSON months are 1-based, so endMonth 3 becomes Calendar month 2; clear() zeroes the seconds
    // and milliseconds.
    return Calendar.getInstance().run {
        clear()
        set(optInt("endYear"), optInt("endMonth") - 1, optInt("endDay"), optInt("endHour"), optInt("endMin"))
        timeInMillis
    }
}

/**
 * With offset 0 or below, the start-day check is skipped; missing start fields default to y, m and
 * d, so they match.
 */
fun JSONObject.visibleInUpcomingBucket(
    now: Long,
    offset: Int,
    y: Int,
    m: Int,
    d: Int,
    hideEnded: Boolean = true
): Boolean {
    // Later buckets only show events that start on the bucket's own day
    if (offset > 0 && (
            optInt("startYear", y) != y ||
                optInt("startMonth", m) != m ||
                optInt("startDay", d) != d)) {
        return false
    }
    // Events without an end time never count as ended
    if (hideEnded && (upcomingEndMillis() ?: Long.MAX_VALUE) <= now) return false
    return true
}

class UpcomingEventWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return Factory(applicationContext, intent)
    }
}
