/*
 * Renders the medium countdown home-screen widget as a scrolling list whose rows come from
 * CountdownWidgetService, and keeps it current with a daily refresh broadcast. onUpdate and the
 * refresh, date, time, time-zone and boot broadcasts handled in onReceive all call updateOne for
 * each placed widget. They then re-arm the schedule through scheduleMidnight. updateOne builds the
 * whole RemoteViews for one widget, pushes it, and then asks the list to reload its data.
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

open class CountdownWidgetMedium : AppWidgetProvider() {
    companion object {
        private const val ACTION_REFRESH =
            "cn.velderio.yxcalendar.action.ACTION_REFRESH_COUNTDOWN_WIDGET_MEDIUM"
        private const val REQ_CODE = 24201
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    /**
     * Each widget is rendered before the refresh is rescheduled, so a refresh that arrives later
     * always has views to update.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) { updateOne(context, mgr, id) }
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A null action is not in the list, so such broadcasts only reach the superclass handling.
        if (intent.action in listOf(
                ACTION_REFRESH, Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED
            )
        ) {
            val mgr = android.appwidget.AppWidgetManager.getInstance(context)
            val ids = ReminderIntentFactory.getWidgetIds(mgr, context, javaClass)
            // With no widgets placed, nothing runs and the schedule lapses.
            if (ids.isNotEmpty()) {
                for (id in ids) updateOne(context, mgr, id)
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.list)
                scheduleMidnight(context)
            }
        }
    }

    private fun updateOne(context: Context, mgr: AppWidgetManager, id: Int) {
        val v = RemoteViews(context.packageName, R.layout.countdown_widget_medium_layout)
        val colors = loadWidgetTheme(context)
        applyWidgetBg(v, R.id.root, colors)
        // 绑定 RemoteViewsService
        val i = Intent(context, CountdownWidgetService::class.java)
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // Extras are ignored when intents are compared, so putting the intent's own URI form into
        // data makes the adapter intent differ for each widget id.
        i.data = Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME))
        v.setRemoteAdapter(R.id.list, i)
        v.setEmptyView(R.id.list, R.id.empty_view)
        val cellH = 52; val gap = 20; val topM = 2
        // cellH, gap and topM are passed as plain numbers, and the resulting padBottom is
        // converted by dp() before it is applied as the list's bottom padding in pixels.
        val padBottom = calcListBottomPad(mgr, id, cellH, gap, topM)
        v.setViewPadding(R.id.list, dp(context,2f), dp(context,2f), dp(context,2f), dp(context, padBottom.toFloat()))
        // 点卡片或 tv_action → yxcalendar://message（倒数日）
        val openMsg = launchPI(context, Uri.parse("yxcalendar://message?type=countdown&homeWidget"))
        v.setOnClickPendingIntent(R.id.root, openMsg)
        v.setOnClickPendingIntent(R.id.tv_action, openMsg)
        v.setViewVisibility(R.id.iv_vip_badge, if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE)
        // Rows do not carry their own PendingIntent; CountdownWidgetService.Factory.getViewAt
        // attaches a fill-in intent with the row's link, which is merged into this template on
        // click.
        val template = launchPI(context, null)
        v.setPendingIntentTemplate(R.id.list, template)
        mgr.updateAppWidget(id, v)
        // 告知刷新守卫本次渲染所用的深浅色主题
        WidgetThemeRefreshGuard.onWidgetRendered(context, id, colors.isDark)
        mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
    }

    /**
     * With the same REQ_CODE and intent, FLAG_CANCEL_CURRENT replaces any earlier pending refresh,
     * so repeated calls leave one scheduled broadcast instead of stacking several.
     */
    private fun scheduleMidnight(context: Context) {
        scheduleWidgetDailyRefresh(
            context,
            PendingIntent.getBroadcast(
                context, REQ_CODE,
                ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, CountdownWidgetMedium::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }
}
