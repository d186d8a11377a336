package cn.velderio.yxcalendar

/**
 * A titled countdown day; nothing here checks the ranges of month or day.
 */
data class InfoCountdownEvent(
    val title: String,
    val year: Int,
    val month: Int,
    val day: Int
)
