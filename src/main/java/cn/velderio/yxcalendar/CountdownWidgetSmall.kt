package cn.velderio.yxcalendar

/**
 * Inherits all behaviour from CountdownWidgetMedium unchanged.
 */
class CountdownWidgetSmall : CountdownWidgetMedium()
