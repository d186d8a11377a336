/*
 * Binds a large countdown widget whose rows come from CountdownWidgetService through a RemoteViews
 * collection adapter. onUpdate builds one RemoteViews per widget id and then asks the collection
 * to reload, so the service refetches its rows. onReceive sends the same reload for refresh, date,
 * time, timezone and boot broadcasts and then reruns onUpdate. Each pass re-arms the daily refresh
 * broadcast under the class's own request code.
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

class CountdownWidgetLarge : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (wid in ids) {
            val views = RemoteViews(context.packageName, R.layout.countdown_widget_large_layout)
            val colors = loadWidgetTheme(context)
            applyWidgetBg(views, R.id.root, colors)

            val svc = Intent(context, CountdownWidgetService::class.java)
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
            // Putting the intent's own URI into its data makes each widget id's intent differ
            // under Intent.filterEquals, so each instance gets its own adapter instead of sharing
            // one.
            svc.data = Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.list, svc)
            views.setEmptyView(R.id.list, R.id.empty_view)

            // Bottom padding depends on the widget size
            val padLeft = dp(context, 2f)
            val padRight = dp(context, 2f)
            val padBottomDp = calcListBottomPad(mgr, wid, 52, 20, 2)
            val padBottom = dp(context, padBottomDp.toFloat())
            views.setViewPadding(R.id.list, padLeft, dp(context, 2f), padRight, padBottom)

            val openPi = launchPI(context, Uri.parse("yxcalendar://message?type=countdown&homeWidget"))
            views.setOnClickPendingIntent(R.id.root, openPi)
            views.setOnClickPendingIntent(R.id.tv_action, openPi)

            // Collection rows cannot carry their own pending intents; each row's fill-in intent is
            // merged into this template when the row is tapped.
            val tplPi = launchPI(context, null)
            views.setPendingIntentTemplate(R.id.list, tplPi)

            views.setViewVisibility(
                R.id.iv_vip_badge,
                if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE,
            )
            mgr.updateAppWidget(wid, views)
            WidgetThemeRefreshGuard.onWidgetRendered(context, wid, colors.isDark)
            // Called after updateAppWidget so the freshly bound adapter reloads its rows even when
            // the layout itself did not change.
            mgr.notifyAppWidgetViewDataChanged(wid, R.id.list)
        }
        scheduleMidnight(context)
    }

    private fun scheduleMidnight(context: Context) {
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and creates
        // a new one on every call.
        val pi = PendingIntent.getBroadcast(context, REQ_CODE,
            ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, CountdownWidgetLarge::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        scheduleWidgetDailyRefresh(context, pi)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action in listOf(
                ACTION_REFRESH,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_BOOT_COMPLETED,
            )
        ) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = ReminderIntentFactory.getWidgetIds(mgr, context, CountdownWidgetLarge::class.java)
            if (ids.isNotEmpty()) {
                // The reload requested here for each id comes before onUpdate, which requests it
                // again after rebinding the views.
                ids.forEach { wid ->
                    mgr.notifyAppWidgetViewDataChanged(wid, R.id.list)
                }
                // Rebinds every instance for date, time, timezone and boot changes and renews the
                // schedule; with no instance left it lapses.
                onUpdate(context, mgr, ids)
                scheduleMidnight(context)
            }
        }
    }

    companion object {
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_COUNTDOWN_WIDGET_LARGE"
        private const val REQ_CODE = 24301
    }
}
