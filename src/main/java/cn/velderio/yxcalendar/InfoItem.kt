/*
 * One widget row: display text, color, completion state, source id and 1-based date.
 */
package cn.velderio.yxcalendar

data class InfoItem(
    val type: String,
    val title: String,
    val time: String,
    val color: Int,
    val id: Int,
    val isComplete: Boolean,
    val isTodo: Boolean,
    val year: Int,
    val month: Int,
    val day: Int
)
