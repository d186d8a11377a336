/*
 * Groups layout flags and top and bottom padding, in dp, for a widget.
 */
package cn.velderio.yxcalendar

data class InfoWidgetLayoutSpec(
    val compact: Boolean,
    val showQuickActions: Boolean,
    val showWeatherDetail: Boolean,
    val paddingTopDp: Float,
    val paddingBottomDp: Float
)
