/*
 * Computes the wall-clock trigger times for the midnight and quarter-hour widget refresh alarms,
 * both strictly after the given time.
 */
package cn.velderio.yxcalendar

import java.util.Calendar

internal object WidgetRefreshSchedule {
    fun nextMidnight(now: Calendar = Calendar.getInstance()): Long {
        val cal = now.clone() as Calendar
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun nextChartUpdate(now: Calendar = Calendar.getInstance()): Long {
        val cal = now.clone() as Calendar
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Example: 14:37:42 becomes 14:37:00 and then gets 15−7=8 minutes added, giving 14:45. At
        // exactly 14:45 it adds 15 minutes, giving 15:00.
        cal.add(Calendar.MINUTE, 15 - (cal.get(Calendar.MINUTE) % 15))
        return cal.timeInMillis
    }
}
