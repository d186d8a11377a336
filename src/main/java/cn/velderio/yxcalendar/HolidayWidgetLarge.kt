/*
 * App widget provider for the large holiday widget, redrawing each instance and keeping a daily
 * refresh scheduled. onUpdate builds a fresh RemoteViews per widget id with the themed background,
 * a list backed by HolidayWidgetService, padding, click intents and the badge, pushes it, then
 * asks the list to reload its data. onReceive treats its own refresh action and date, time,
 * timezone and boot broadcasts as a cue to run onUpdate for all instances. scheduleMidnight runs
 * on enable, after each onUpdate and after each such broadcast.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.widget.RemoteViews

/**
 * 法定节日日历小组件（大尺寸）
 */
class HolidayWidgetLarge : AppWidgetProvider() {

    private fun dp(ctx: Context, dpValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue, ctx.resources.displayMetrics
        ).toInt()
    }

    companion object {
        /**
         * Differs from the medium widget's request code, so the two refresh pending intents do not
         * replace each other.
         */
        private const val REQ_CODE = 25131
        private const val ACTION_REFRESH = "cn.velderio.yxcalendar.action.ACTION_REFRESH_HOLIDAY_WIDGET_LARGE"
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so standard widget broadcasts still reach onUpdate and the other
        // callbacks as usual.
        super.onReceive(context, intent)
        if (intent.action in listOf(
                ACTION_REFRESH,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_BOOT_COMPLETED
            )
        ) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = ReminderIntentFactory.getWidgetIds(mgr, context, HolidayWidgetLarge::class.java)
            // With no placed instances nothing is redrawn and no refresh is scheduled from here.
            if (ids.isNotEmpty()) {
                onUpdate(context, mgr, ids)
                scheduleMidnight(context)
            }
        }
    }

    /** 更新布局（适配器/PendingIntent/padding）并通知列表刷新数据 */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val v = RemoteViews(context.packageName, R.layout.holiday_widget_large_layout)
            val theme = loadWidgetTheme(context)
            applyWidgetBg(v, R.id.root, theme)

            val intent = Intent(context, HolidayWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                // Putting the intent's own URI form in data makes intents for different widget ids
                // unequal, so each instance gets its own list adapter rather than a shared one.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            v.setRemoteAdapter(R.id.list, intent)
            v.setEmptyView(R.id.list, R.id.empty_view)

            val padTopDp = 2
            // The returned bottom padding is in dp and, like the fixed 2 dp sides and top, is
            // converted to whole pixels by dp, which truncates.
            val padBottomDp = calcListBottomPad(mgr, id, 52, 20, padTopDp)
            v.setViewPadding(R.id.list, dp(context, 2f), dp(context, padTopDp.toFloat()), dp(context, 2f), dp(context, padBottomDp.toFloat()))

            // 点击事件
            v.setOnClickPendingIntent(
                R.id.root,
                launchPI(context, Uri.parse("yxcalendar://message?type=holiday&homeWidget"))
            )
            // Rows supply their own deep links through fill-in intents, which are merged into this
            // template on tap.
            v.setPendingIntentTemplate(
                R.id.list,
                launchPI(context, null)
            )

            // VIP 角标
            val showVipBadge = shouldShowVipBadge(context)
            v.setViewVisibility(R.id.iv_vip_badge, if (showVipBadge) android.view.View.VISIBLE else android.view.View.GONE)

            // The layout is pushed before the list is told to reload, so the reload applies to the
            // adapter just set.
            mgr.updateAppWidget(id, v)
            WidgetThemeRefreshGuard.onWidgetRendered(context, id, theme.isDark)
            mgr.notifyAppWidgetViewDataChanged(id, R.id.list)
        }
        scheduleMidnight(context)
    }

    private fun scheduleMidnight(context: Context) {
        // FLAG_CANCEL_CURRENT replaces any earlier refresh intent with the same request code, so
        // repeated scheduling keeps one pending refresh intent.
        scheduleWidgetDailyRefresh(
            context = context,
            legacyIntent = PendingIntent.getBroadcast(
                context,
                REQ_CODE,
                ReminderIntentFactory.createActionIntent(context, ACTION_REFRESH, HolidayWidgetLarge::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }
}
