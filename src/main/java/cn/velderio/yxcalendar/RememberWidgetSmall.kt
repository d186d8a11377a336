package cn.velderio.yxcalendar

/**
 * Inherits all behaviour from RememberWidgetMedium unchanged.
 */
class RememberWidgetSmall : RememberWidgetMedium()
