package cn.velderio.yxcalendar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Explicit intents to the app's own receivers, so that manifest receivers get them, and the placed
 * ids of one provider class.
 */
object ReminderIntentFactory {
    fun createActionIntent(context: Context, action: String, cls: Class<*>): Intent =
        Intent(context, cls).setAction(action)

    fun getWidgetIds(mgr: AppWidgetManager, context: Context, cls: Class<*>): IntArray =
        mgr.getAppWidgetIds(ComponentName(context, cls))
}
