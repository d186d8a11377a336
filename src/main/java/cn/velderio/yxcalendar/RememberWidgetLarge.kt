/*
 * Renders the large reminder widget and keeps it refreshed. onUpdate rebuilds every instance with
 * a themed background, a list bound to RememberWidgetService through a per-instance intent, bottom
 * padding from calcListBottomPad, deep-link click targets and a VIP badge. It then reports the
 * drawn theme to WidgetThemeRefreshGuard and invalidates the list data. onReceive takes its own
 * refresh action plus date, time, timezone and boot broadcasts as a trigger to invalidate and
 * fully re-render all instances. Each rendering path re-arms the daily refresh.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class RememberWidgetLarge : AppWidgetProvider() {

    companion object {
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_REMEMBER_WIDGET_LARGE"
        /**
         * Fixed request code so that, with FLAG_UPDATE_CURRENT, repeated scheduling reuses one
         * PendingIntent; it differs from the medium widget's 23201.
         */
        private const val REQ_CODE = 23301
    }

    private fun scheduleMidnight(context: Context) {
        val pi = PendingIntent.getBroadcast(
            context, REQ_CODE,
            ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, RememberWidgetLarge::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        scheduleWidgetDailyRefresh(context, pi)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate before the custom check below.
        super.onReceive(context, intent)
        val refreshActions = listOf(ACTION_REFRESH, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED)
        if (intent.action in refreshActions) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = ReminderIntentFactory.getWidgetIds(mgr, context, RememberWidgetLarge::class.java)
            // With no placed instances nothing is refreshed, and the daily refresh is not re-armed
            // from here.
            if (ids.isNotEmpty()) {
                for (id in ids) mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
                onUpdate(context, mgr, ids)
                scheduleMidnight(context)
            }
        }
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (appWidgetId in ids) {
            val views = RemoteViews(context.packageName, R.layout.remember_widget_large_layout)
            // The theme is read per instance, and its isDark value is later reported for this id.
            val theme = loadWidgetTheme(context)
            applyWidgetBg(views, R.id.root, theme)

            // RemoteViewsAdapter 绑定
            val svcIntent = Intent(context, RememberWidgetService::class.java).apply {
                putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Intent equality ignores extras, so the intent, widget id included, is folded
                // into the data URI to give each instance its own adapter intent.
                data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.list, svcIntent)
            views.setEmptyView(R.id.list, R.id.empty_view)

            val listBottomDp = calcListBottomPad(mgr, appWidgetId, 52, 20, 2)
            views.setViewPadding(R.id.list, dp(context, 2f), dp(context, 2f), dp(context, 2f), dp(context, listBottomDp.toFloat()))

            // 最顶部点击：跳转备忘录首页
            views.setOnClickPendingIntent(
                R.id.root,
                launchPI(context, Uri.parse("yxcalendar://message?type=remember&homeWidget"))
            )

            // 添加按钮：打开新增备忘录
            views.setOnClickPendingIntent(
                R.id.tv_action,
                launchPI(context, Uri.parse("yxcalendar://message?type=remember&action=create&homeWidget"))
            )

            // 列表项点击模板
            views.setPendingIntentTemplate(
                R.id.list,
                launchPI(context, null)
            )

            // VIP 角标
            views.setViewVisibility(
                R.id.iv_vip_badge,
                if (shouldShowVipBadge(context)) android.view.View.VISIBLE else android.view.View.GONE
            )

            mgr.updateAppWidget(appWidgetId, views)
            WidgetThemeRefreshGuard.onWidgetRendered(context, appWidgetId, theme.isDark)
            // Invalidating after updateAppWidget makes the list factory reload its rows even when
            // the adapter binding is unchanged.
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list)
        }
        scheduleMidnight(context)
    }
}
