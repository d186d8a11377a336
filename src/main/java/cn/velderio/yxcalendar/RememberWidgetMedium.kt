/*
 * Renders the medium reminder widget and keeps its list current. updateOne builds each instance
 * with a themed background, a list bound to RememberWidgetService through a per-instance intent,
 * padding from calcListBottomPad, deep-link click targets and a VIP badge. It then reports the
 * drawn theme to WidgetThemeRefreshGuard and invalidates the list. onUpdate renders every given id
 * and re-arms the daily refresh once. onReceive reacts to its refresh action and to date, time,
 * timezone and boot broadcasts by invalidating list data only, without re-rendering.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

open class RememberWidgetMedium : AppWidgetProvider() {

    companion object {
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_REMEMBER_WIDGET_MEDIUM"
        /**
         * Fixed request code keeps one updatable refresh PendingIntent; it differs from the large
         * widget's 23301.
         */
        private const val REQ_CODE = 23201
    }

    private fun scheduleMidnight(context: Context) {
        val pi = PendingIntent.getBroadcast(
            context, REQ_CODE,
            ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, RememberWidgetMedium::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        scheduleWidgetDailyRefresh(context, pi)
    }

    /** 渲染单个小组件实例 */
    private fun updateOne(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.remember_widget_medium_layout)
        val theme = loadWidgetTheme(context)
        applyWidgetBg(views, R.id.root, theme)

        val svcIntent = Intent(context, RememberWidgetService::class.java).apply {
            putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Folding the intent into its data URI makes each widget id's adapter intent distinct,
            // since intent equality ignores extras.
            data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
        }
        views.setRemoteAdapter(R.id.list, svcIntent)
        views.setEmptyView(R.id.list, R.id.empty_view)

        val listBottomDp = calcListBottomPad(appWidgetManager, appWidgetId, 52, 20, 2)
        views.setViewPadding(R.id.list, dp(context, 2f), dp(context, 2f), dp(context, 2f), dp(context, listBottomDp.toFloat()))

        // 最顶部点击：跳转备忘录首页
        views.setOnClickPendingIntent(
            R.id.root,
            launchPI(context, Uri.parse("yxcalendar://message?type=remember&homeWidget"))
        )

        views.setOnClickPendingIntent(
            R.id.tv_action,
            launchPI(context, Uri.parse("yxcalendar://message?type=remember&action=create&homeWidget"))
        )

        // Rows supply fill-in intents that are merged into this URI-less template when clicked.
        views.setPendingIntentTemplate(
            R.id.list,
            launchPI(context, null)
        )

        views.setViewVisibility(
            R.id.iv_vip_badge,
            if (shouldShowVipBadge(context)) android.view.View.VISIBLE else android.view.View.GONE
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)
        WidgetThemeRefreshGuard.onWidgetRendered(context, appWidgetId, theme.isDark)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list)
    }

    override fun onEnabled(context: Context) { super.onEnabled(context); scheduleMidnight(context) }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val refreshActions = listOf(ACTION_REFRESH, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED)
        if (intent.action in refreshActions) {
            val mgr = AppWidgetManager.getInstance(context)
            // javaClass is the runtime class, so a subclass of this open provider looks up only
            // its own instances.
            val ids = ReminderIntentFactory.getWidgetIds(mgr, context, javaClass)
            if (ids.isNotEmpty()) {
                // Only list rows reload here; header, theme, padding and badge keep their last
                // rendered state until onUpdate runs.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.list)
                scheduleMidnight(context)
            }
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) updateOne(context, manager, id)
        scheduleMidnight(context)
    }
}
