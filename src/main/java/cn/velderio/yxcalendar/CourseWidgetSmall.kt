package cn.velderio.yxcalendar

/**
 * Inherits all behaviour from CourseWidget unchanged; the layout follows the reported size.
 */
class CourseWidgetSmall : CourseWidget()
