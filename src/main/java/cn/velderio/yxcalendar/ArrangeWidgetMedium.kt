/*
 * ArrangeWidget with size 1: the seven-day strip from today.
 */
package cn.velderio.yxcalendar

class ArrangeWidgetMedium : ArrangeWidget(1)
