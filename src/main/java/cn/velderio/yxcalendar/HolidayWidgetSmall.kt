package cn.velderio.yxcalendar

/**
 * Inherits all behaviour from HolidayWidgetMedium unchanged.
 */
class HolidayWidgetSmall : HolidayWidgetMedium()
