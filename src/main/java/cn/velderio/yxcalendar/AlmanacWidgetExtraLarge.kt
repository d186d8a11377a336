/*
 * A subclass of AlmanacWidget with no overrides, so it behaves identically.
 */
package cn.velderio.yxcalendar

class AlmanacWidgetExtraLarge : AlmanacWidget()
