package cn.velderio.yxcalendar

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

/**
 * The upcoming events list; the size ("small", "medium", "large") picks the layout and, through
 * the service intent, whether Factory shows times.
 */
open class UpcomingEventWidget(private val family: String) : AppWidgetProvider() {
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) updateOne(context, mgr, id)
        scheduleWidgetDailyRefresh(context)
    }

    private fun updateOne(context: Context, mgr: AppWidgetManager, id: Int) {
        val layout = when (family) {
            "small" -> R.layout.upcoming_event_widget_small_layout
            "large" -> R.layout.upcoming_event_widget_large_layout
            else -> R.layout.upcoming_event_widget_medium_layout
        }
        val v = RemoteViews(context.packageName, layout)
        val colors = loadWidgetTheme(context)
        applyWidgetBg(v, R.id.root, colors)
        val i = Intent(context, UpcomingEventWidgetService::class.java)
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        i.putExtra("widget_family", family)
        // Extras are ignored when intents are compared, so the data URI keeps each binding apart.
        i.data = Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME))
        v.setRemoteAdapter(R.id.list, i)
        v.setEmptyView(R.id.list, R.id.empty_view)
        v.setOnClickPendingIntent(R.id.root, launchPI(context, Uri.parse("yxcalendar://message?type=upcoming&homeWidget")))
        v.setViewVisibility(R.id.iv_vip_badge, if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE)
        // Row clicks take their URI from each row's fill-in intent.
        v.setPendingIntentTemplate(R.id.list, launchPI(context, null))
        mgr.updateAppWidget(id, v)
        WidgetThemeRefreshGuard.onWidgetRendered(context, id, colors.isDark)
        mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
    }
}
