package cn.velderio.yxcalendar

/**
 * Differs from the other ScheduleWidgetProvider subclasses only by its constructor argument.
 */
class WeekScheduleWidget : ScheduleWidgetProvider(7)
