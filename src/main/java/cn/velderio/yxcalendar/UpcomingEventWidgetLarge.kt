package cn.velderio.yxcalendar

/**
 * Differs from the other UpcomingEventWidget subclasses only by its constructor argument.
 */
class UpcomingEventWidgetLarge : UpcomingEventWidget("large")
