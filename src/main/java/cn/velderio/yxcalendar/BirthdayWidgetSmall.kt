package cn.velderio.yxcalendar

/**
 * Inherits all behaviour from BirthdayWidgetMedium unchanged.
 */
class BirthdayWidgetSmall : BirthdayWidgetMedium()
