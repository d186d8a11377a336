/*
 * Shows the same birthday list as the large widget in a medium layout, with the drawing for each
 * instance done in updateOne. onUpdate and the refresh broadcasts both go through updateOne, and
 * both re-arm the refresh broadcast, which uses request code 23201.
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

/**
 * Open; onReceive looks up instances by the runtime class, while the refresh intent always targets
 * BirthdayWidgetMedium itself.
 */
open class BirthdayWidgetMedium : AppWidgetProvider() {
    companion object {
        private const val REQ_CODE = 23201
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_BIRTHDAY_WIDGET_MEDIUM"
    }

    private fun scheduleMidnight(context: Context) {
        scheduleWidgetDailyRefresh(
            context,
            PendingIntent.getBroadcast(
                context,
                REQ_CODE,
                ReminderIntentFactory.createActionIntent(
                    context, ACTION_REFRESH,
                    BirthdayWidgetMedium::class.java
                ),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /**
     * Builds and pushes one instance, then asks its list to reload.
     */
    private fun updateOne(context: Context, mgr: AppWidgetManager, id: Int) {
        val v = RemoteViews(context.packageName, R.layout.birthday_widget_medium_layout)
        val widgetTheme = loadWidgetTheme(context)
        applyWidgetBg(v, R.id.root, widgetTheme)

        val svc = Intent(context, BirthdayWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // The intent's own URI form as data keeps each instance's adapter intent distinct,
            // since extras do not count toward intent equality.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        v.setRemoteAdapter(R.id.list, svc)
        v.setEmptyView(R.id.list, R.id.empty_view)
        val listBottomDp = calcListBottomPad(mgr, id, 52, 20, 2)
        v.setViewPadding(R.id.list, dp(context, 2f), dp(context, 2f), dp(context, 2f), dp(context, listBottomDp.toFloat()))

        val addIntent = launchPI(context, Uri.parse("yxcalendar://message?type=birthday&homeWidget"))
        v.setOnClickPendingIntent(R.id.root, addIntent)
        v.setOnClickPendingIntent(R.id.tv_action, addIntent)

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
        mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    /**
     * Every instance is redrawn before the refresh is re-armed.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) updateOne(context, manager, id)
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so that standard update broadcasts still reach onUpdate.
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
            // Instances are found by the runtime class.
            val ids = ReminderIntentFactory.getWidgetIds(
                mgr, context,
                javaClass
            )
            if (ids.isNotEmpty()) {
                for (id in ids) updateOne(context, mgr, id)
                // A bulk reload follows the per-instance reloads already done in updateOne.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.list)
                scheduleMidnight(context)
            }
        }
    }
}
