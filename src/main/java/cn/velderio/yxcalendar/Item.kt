/*
 * Immutable record of one calendar event or to-do with its date parts.
 */
package cn.velderio.yxcalendar

data class Item(
    val type: ItemType,
    val title: String,
    val time: String,
    val color: Int,
    val id: Int,
    val isComplete: Boolean,
    val year: Int,
    val month: Int,
    val day: Int
)
