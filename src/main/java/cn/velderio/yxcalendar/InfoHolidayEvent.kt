/*
 * Holds a holiday's title together with the calendar date it falls on.
 */
package cn.velderio.yxcalendar

data class InfoHolidayEvent(
    val title: String,
    val year: Int,
    val month: Int,
    val day: Int
)
