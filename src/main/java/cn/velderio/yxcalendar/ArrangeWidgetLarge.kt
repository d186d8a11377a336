/*
 * ArrangeWidget with size 2: the navigable month grid.
 */
package cn.velderio.yxcalendar

class ArrangeWidgetLarge : ArrangeWidget(2)
