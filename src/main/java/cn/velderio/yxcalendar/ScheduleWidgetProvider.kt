/*
 * Renders a schedule home-screen widget from JSON cached in shared preferences and handles taps
 * that move it between days. update reads the cached schedule, weather and config, and picks the
 * day to show from per-widget anchor and selection keys. It hands these to ScheduleNativeViews for
 * the content, then wires the clock, header and arrows into RemoteViews. Arrow and day taps go out
 * as SCHEDULE_NAV broadcasts built by nav. onReceive checks that the target day exists in the
 * cache, stores it under that widget's keys and redraws. Saved navigation counts only on the day
 * it was saved, and onDeleted clears those keys.
 */
package cn.velderio.yxcalendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.edit

import java.util.Calendar

import org.json.JSONObject

open class ScheduleWidgetProvider(private val mode: Int) : AppWidgetProvider() {
  private fun update(context: Context, manager: AppWidgetManager, id: Int) {
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    // Missing or malformed JSON becomes an empty object, so the widget still renders with no data
    // instead of failing.
    val root = runCatching { JSONObject(prefs.getString("scheduleWidgetData", "") ?: "") }.getOrDefault(JSONObject())
    val weather = runCatching { JSONObject(prefs.getString("weatherData", "") ?: "") }.getOrDefault(JSONObject())
    val theme = loadWidgetTheme(context)
    val todayKey = scheduleDayKey(Calendar.getInstance())
    val anchorKey = "schedule.$id.anchor"
    val selectionKey = "schedule.$id.selection"
    val navigationDayKey = "schedule.$id.navigationDay"
    // The saved anchor and selection are used only if navigation happened today; a position saved
    // yesterday is dropped and the widget returns to today.
    val navigated = prefs.getString(navigationDayKey, null) == todayKey
    val anchor = (if (navigated) prefs.getString(anchorKey, todayKey) else null) ?: todayKey
    val selection = if (navigated) prefs.getString(selectionKey, null) else null
    // Asks for the size with 338 by 354 for modes 3 and up, else 338 by 574.
    val (width, height) = widgetSizeDp(context, manager, id, 338, if (mode >= 3) 354 else 574)
    val config = runCatching { JSONObject(prefs.getString("config", "") ?: "") }.getOrDefault(JSONObject())
    val showHeader = mode != 0
    // Weather is only passed on when it belongs to today
    val day = if (weather.optString("date") == todayKey) weather else JSONObject()
    // The content area is the size minus 24 dp on each axis, and 28 more in height when the header
    // shows, e.g. 338 by 354 gives 314 by 302. A day tap calls nav with selected true, so it both
    // selects and anchors that day.
    val content = ScheduleNativeViews(
      context,
      root,
      day,
      theme,
      mode,
      todayKey,
      anchor,
      selection,
      (width - 24).toFloat(),
      (height - 24 - (if (showHeader) 28 else 0)).toFloat(),
      config,
      { url: String -> launchPI(context, Uri.parse(url)) },
      navigate@{ date: String ->
        nav(context, id, date, true)
      },
    )
    val views = RemoteViews(context.packageName, R.layout.schedule_widget_layout)
    applyWidgetBg(views, R.id.schedule_root, theme)
    views.setViewVisibility(R.id.schedule_header, if (showHeader) View.VISIBLE else View.GONE)
    // Mode 0 shows a clock in place of the header and arrows.
    views.setViewVisibility(R.id.schedule_clock, if (mode == 0) View.VISIBLE else View.GONE)
    val showSeconds = config.optBoolean("widgetShowSeconds", false)
    val clockFormat = if (showSeconds) "HH:mm:ss" else "HH:mm"
    // The same pattern is set for 12- and 24-hour formats, so the system clock setting does not
    // change it.
    views.setCharSequence(R.id.schedule_clock, "setFormat12Hour", clockFormat)
    views.setCharSequence(R.id.schedule_clock, "setFormat24Hour", clockFormat)
    views.setTextViewTextSize(R.id.schedule_clock, TypedValue.COMPLEX_UNIT_SP, if (showSeconds) 27f else 34f)
    views.setTextColor(R.id.schedule_clock, theme.primary)
    views.setTextViewText(R.id.schedule_title, content.title)
    views.setTextColor(R.id.schedule_title, theme.primary)
    views.setTextColor(R.id.schedule_prev, theme.secondary)
    views.setTextColor(R.id.schedule_next, theme.secondary)
    val open = launchPI(context, Uri.parse(scheduleDayUrl(anchor)))
    views.setOnClickPendingIntent(R.id.schedule_header, open)
    views.setOnClickPendingIntent(R.id.schedule_title, open)
    for ((step, viewId) in listOf(-1 to R.id.schedule_prev, 1 to R.id.schedule_next)) {
      // A null destination means no cached day lies that way; the arrow is then disabled and gets
      // no click intent.
      val target = content.destination(step)
      views.setViewVisibility(viewId, if (mode == 0) View.GONE else View.VISIBLE)
      views.setBoolean(viewId, "setEnabled", target != null)
      // Disabled arrows are drawn with a faded secondary colour
      views.setTextColor(viewId, if (target != null) theme.secondary else theme.secondary and 0xffffff or 0x44000000)
      if (target != null) views.setOnClickPendingIntent(viewId, nav(context, id, target))
    }
    // Clearing first stops repeated updates from stacking content.
    views.removeAllViews(R.id.schedule_content)
    views.addView(R.id.schedule_content, content.render())
    views.setOnClickPendingIntent(R.id.schedule_root, open)
    views.setViewVisibility(R.id.schedule_vip, if (shouldShowVipBadge(context)) View.VISIBLE else View.GONE)
    // The badge opens today, not the anchored day.
    views.setOnClickPendingIntent(R.id.schedule_vip, launchPI(context, Uri.parse(scheduleDayUrl(todayKey))))
    manager.updateAppWidget(id, views)
    WidgetThemeRefreshGuard.onWidgetRendered(context, id, theme.isDark)
  }

  private fun nav(
    context: Context,
    id: Int,
    day: String,
    selected: Boolean = false,
  ): PendingIntent = PendingIntent.getBroadcast(
    context,
    0,
    Intent(context, javaClass).apply {
      action = SCHEDULE_NAV
      // The data URI makes each widget, day and flag a distinct PendingIntent. With request code 0
      // and FLAG_UPDATE_CURRENT, intents with equal data would share one and overwrite each
      // other's extras.
      data = Uri.parse("yxcalendar://schedule-widget/$id/$day/$selected")
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
      putExtra("date", day)
      putExtra("select", selected)
    },
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(
      context,
      intent,
    )
    if (intent.action != SCHEDULE_NAV) return
    val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
    val manager = AppWidgetManager.getInstance(context)
    // Subclasses share the action, so ids not bound to this exact provider class are ignored.
    if (id < 0 || manager.getAppWidgetInfo(id)?.provider?.className != javaClass.name) return
    val day = intent.getStringExtra("date") ?: return
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    // Unlike update, an unreadable cache aborts the tap with no redraw.
    val cached = runCatching { JSONObject(prefs.getString("scheduleWidgetData", "") ?: "") }.getOrNull() ?: return
    // The day must parse as a real date and be a key of the cached days object; otherwise the tap
    // does nothing.
    if (scheduleDate(day) != null && cached.scheduleObject("days").has(day)) {
      prefs.edit {
        putString(
          "schedule.$id.navigationDay",
          scheduleDayKey(Calendar.getInstance()),
        )
        // A selecting tap stores the day as both selection and anchor; an arrow tap moves the
        // anchor and clears the selection.
        if (intent.getBooleanExtra("select", false)) {
          putString("schedule.$id.selection", day)
          putString("schedule.$id.anchor", day)
        } else {
          putString("schedule.$id.anchor", day)
          remove("schedule.$id.selection")
        }
      }
      update(context, manager, id)
    }
  }

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    ids.forEach { update(context, manager, it) }
    // Redraws every id first, then schedules the daily refreshes.
    scheduleWidgetDailyRefresh(
      context,
    )
    WidgetDailyRefreshReceiver.scheduleCharts(context)
  }

  /**
   * Content is laid out to the widget's size, so a resize needs a full redraw.
   */
  override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
    update(
      context,
      manager,
      id,
    )
  }

  override fun onDeleted(context: Context, ids: IntArray) {
    // All three per-widget keys for every deleted id are removed in one batch, written by a single
    // apply.
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
    ids.forEach { id ->
      listOf(
        "anchor",
        "selection",
        "navigationDay",
      ).forEach { prefs.remove("schedule.$id.$it") }
    }
    prefs.apply()
  }
}
