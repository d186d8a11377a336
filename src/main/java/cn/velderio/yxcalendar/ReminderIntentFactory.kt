package cn.velderio.yxcalendar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Explicit intents to the app's own receivers, so that manifest receivers get them, and the placed
 * ids of one provider class. The widgets call these under several names; each delegates to one body.
 */
object ReminderIntentFactory {
    fun createActionIntent(context: Context, action: String, cls: Class<*>): Intent =
        Intent(context, cls).setAction(action)

    fun buildActionIntent(context: Context, action: String, cls: Class<*>): Intent =
        createActionIntent(context, action, cls)

    fun broadcastIntent(context: Context, action: String, cls: Class<*>): Intent =
        createActionIntent(context, action, cls)

    fun createBroadcastIntent(context: Context, action: String, cls: Class<*>): Intent =
        createActionIntent(context, action, cls)

    fun getWidgetIds(mgr: AppWidgetManager, context: Context, cls: Class<*>): IntArray =
        mgr.getAppWidgetIds(ComponentName(context, cls))

    fun widgetIds(mgr: AppWidgetManager, context: Context, cls: Class<*>): IntArray =
        getWidgetIds(mgr, context, cls)

    fun getAppWidgetIds(mgr: AppWidgetManager, context: Context, cls: Class<*>): IntArray =
        getWidgetIds(mgr, context, cls)
}
