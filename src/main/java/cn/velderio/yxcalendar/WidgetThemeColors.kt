package cn.velderio.yxcalendar

/** Widget 主题调色板。 */
data class WidgetThemeColors(
    val bg: Int,                 // widgetBackground（已含 opacity）
    val primary: Int,            // textPrimary
    val secondary: Int,          // textSecondary
    val isDark: Boolean,
    val opacity: Float
)
