package cn.velderio.yxcalendar

/**
 * Differs from the other ScheduleWidgetProvider subclasses only by its constructor argument.
 */
class ThreeDayScheduleWidget : ScheduleWidgetProvider(3)
