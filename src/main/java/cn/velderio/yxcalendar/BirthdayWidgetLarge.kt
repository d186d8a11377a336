/*
 * Drives a birthday list widget whose rows come from BirthdayWidgetService through a remote
 * adapter. onUpdate builds the frame for each instance, binds the adapter and asks the list to
 * reload. onReceive treats its own refresh action, and the date, time, time zone and boot
 * broadcasts, as a trigger to redraw all placed instances. scheduleMidnight hands
 * scheduleWidgetDailyRefresh a broadcast back to this class carrying that refresh action, and it
 * is re-armed after every update.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

class BirthdayWidgetLarge : AppWidgetProvider() {
    companion object {
        /**
         * Request code of this widget's refresh PendingIntent; FLAG_CANCEL_CURRENT cancels any
         * existing matching one before the new one is created.
         */
        private const val REQ_CODE = 23301
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_BIRTHDAY_WIDGET_LARGE"
    }

    private fun scheduleMidnight(context: Context) {
        scheduleWidgetDailyRefresh(
            context,
            PendingIntent.getBroadcast(
                context,
                REQ_CODE,
                ReminderIntentFactory.createActionIntent(
                    context, ACTION_REFRESH,
                    BirthdayWidgetLarge::class.java
                ),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super runs first so that standard update broadcasts still reach onUpdate.
        if (intent.action in listOf(
                ACTION_REFRESH,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_BOOT_COMPLETED,
            )
        ) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = ReminderIntentFactory.getWidgetIds(
                mgr, context,
                BirthdayWidgetLarge::class.java
            )
            // With no placed instances nothing is redrawn and no next refresh is scheduled.
            if (ids.isNotEmpty()) {
                // The list is told to reload here, and again inside onUpdate.
                ids.forEach { id ->
                    mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
                }
                onUpdate(context, mgr, ids)
                scheduleMidnight(context)
            }
        }
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val v = RemoteViews(context.packageName, R.layout.birthday_widget_large_layout)
            // The theme is reloaded for each instance inside the loop.
            val widgetTheme = loadWidgetTheme(context)
            applyWidgetBg(v, R.id.root, widgetTheme)

            val addIntent = launchPI(context, Uri.parse("yxcalendar://message?type=birthday&homeWidget"))
            v.setOnClickPendingIntent(R.id.root, addIntent)
            v.setOnClickPendingIntent(R.id.tv_action, addIntent)

            val svc = Intent(context, BirthdayWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                // Setting data to the intent's own URI form makes each instance's adapter intent
                // distinct, since intent equality ignores extras.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            v.setRemoteAdapter(R.id.list, svc)
            v.setEmptyView(R.id.list, R.id.empty_view)
            val listBottomDp = calcListBottomPad(mgr, id, 52, 20, 2)
            v.setViewPadding(R.id.list, dp(context, 2f), dp(context, 2f), dp(context, 2f), dp(context, listBottomDp.toFloat()))

            // Click template for the list rows, built from launchPI with no URI.
            v.setPendingIntentTemplate(R.id.list, launchPI(context, null))
            v.setViewVisibility(
                R.id.iv_vip_badge,
                if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE
            )

            mgr.updateAppWidget(id, v)
            WidgetThemeRefreshGuard.onWidgetRendered(
                context,
                id,
                widgetTheme.isDark
            )
            // Reloads the list after the new views are applied.
            mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
        }
        // Re-armed even when ids is empty.
        scheduleMidnight(context)
    }
}
