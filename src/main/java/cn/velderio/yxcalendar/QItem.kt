package cn.velderio.yxcalendar

/**
 * 显示在提醒小组件列表中的每一行数据类。
 *
 * @param title        提醒的描述文本
 * @param todoId       待办 ID
 * @param year         年份
 * @param month        月份
 * @param day          日期
 * @param priority     重要性等级
 * @param dateLabel    日期标签，默认为空
 */
data class QItem(
    val title: String,
    val todoId: Int,
    val year: Int,
    val month: Int,
    val day: Int,
    val priority: Int,
    val dateLabel: String = ""
)
