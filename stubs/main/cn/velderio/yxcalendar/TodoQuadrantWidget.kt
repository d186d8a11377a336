// Stand-in for a widget of the larger app whose code is not part of this project. It is named only
// in WidgetDailyRefreshReceiver's refresh list; it renders nothing and is not declared as a widget.
package cn.velderio.yxcalendar

import android.appwidget.AppWidgetProvider

class TodoQuadrantWidget : AppWidgetProvider()
