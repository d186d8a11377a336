package cn.velderio.yxcalendar

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Test helpers: HomeWidgetPreferences input, placed widgets and what their views show. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences =
    app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

fun putPrefs(vararg values: Pair<String, Any>) {
    val editor = prefs().edit()
    values.forEach { (k, v) -> if (v is Int) editor.putInt(k, v) else editor.putString(k, v.toString()) }
    editor.commit()
}

fun day(offset: Int = 0, pattern: String = "yyyyMMdd"): String =
    SimpleDateFormat(pattern, Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

/** Day keys of a month's grid in whole weeks from Monday, as the Flutter side writes them. */
fun monthGrid(monthShift: Int = 0): List<String> {
    val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, monthShift) }
    val lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val cells = ((lead + first.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7) * 7
    first.add(Calendar.DAY_OF_MONTH, -lead)
    return (0 until cells).map { SimpleDateFormat("yyyyMMdd", Locale.US).format(first.time).also { first.add(Calendar.DAY_OF_MONTH, 1) } }
}

/** Runs the block in a zone whose clocks spring forward an hour at noon [dayOffset] days from today (UTC), back six months later. */
fun <T> springForward(dayOffset: Int, block: () -> T): T {
    val at = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_MONTH, dayOffset) }
    val noon = 12 * 3_600_000
    return inZone(SimpleTimeZone(0, "DST", at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 0, noon,
        (at.get(Calendar.MONTH) + 6) % 12, 1, 0, noon), block)
}

/** Runs the block with [zone] as the default time zone. */
fun <T> inZone(zone: TimeZone, block: () -> T): T {
    val saved = TimeZone.getDefault()
    TimeZone.setDefault(zone)
    return try { block() } finally { TimeZone.setDefault(saved) }
}

fun jsonArray(values: List<String>) = JSONArray(values).toString()

fun manager(): AppWidgetManager = AppWidgetManager.getInstance(app)

fun place(cls: Class<out AppWidgetProvider>, layout: Int): Int = shadowOf(manager()).createWidget(cls, layout)

/** Gives the placed widget its provider info, as the launcher's binding does. */
fun bind(id: Int, cls: Class<*>) {
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, cls) }
    ReflectionHelpers.setField(placed(id), "info", info)
}

/** Robolectric's record of a placed widget. */
private fun placed(id: Int): Any = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager()), "widgetInfos").getValue(id)

/** Delivers the last broadcast the app sent to the widget's provider, as Android would. */
fun deliverLastBroadcast(id: Int): Intent = shadowOf(app).broadcastIntents.last().also { provider(id).onReceive(app, Intent(it)) }

fun view(id: Int): View = shadowOf(manager()).getViewFor(id)

fun provider(id: Int): AppWidgetProvider = shadowOf(manager()).getAppWidgetProviderFor(id)

fun resize(id: Int, widthDp: Int, heightDp: Int) {
    val options = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    }
    manager().updateAppWidgetOptions(id, options)
    provider(id).onAppWidgetOptionsChanged(app, manager(), id, options)
}

fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

fun View.shown(id: Int): Boolean = findViewById<View>(id)!!.visibility == View.VISIBLE

fun View.children(id: Int): List<View> = findViewById<ViewGroup>(id)!!.let { g -> (0 until g.childCount).map(g::getChildAt) }

/** Clicks the view and returns the activity it started (the app opened at a link). */
fun View.click(id: Int): Intent? {
    findViewById<View>(id)!!.performClick()
    return shadowOf(app).nextStartedActivity
}

/** The fill-in intent a list row hands to its list's click template. */
fun RemoteViews.fillIn(): Intent? =
    ReflectionHelpers.getField<List<Any>>(this, "mActions").firstNotNullOfOrNull { action ->
        runCatching { ReflectionHelpers.getField<Any>(action, "mResponse") }.getOrNull()
            ?.let { ReflectionHelpers.getField<Intent?>(it, "mFillIntent") }
    }

/** The service intent the widget's last update bound to its list. */
fun remoteAdapterIntent(id: Int): Intent? {
    val views = ReflectionHelpers.getField<RemoteViews>(placed(id), "lastRemoteViews")
    return ReflectionHelpers.getField<List<Any>>(views, "mActions").firstNotNullOfOrNull { action ->
        listOf("mIntent", "mServiceIntent").firstNotNullOfOrNull { runCatching { ReflectionHelpers.getField<Intent?>(action, it) }.getOrNull() }
    }
}

/** Forgets the alarm times WidgetDailyRefreshReceiver keeps in process memory (tests share one process). */
fun resetRefreshCache() = listOf("scheduledDay", "scheduledCharts", "scheduledAlmanac", "lastDailyUpdateAt", "lastDailyUpdateKey")
    .forEach { ReflectionHelpers.setStaticField(WidgetDailyRefreshReceiver::class.java, it, 0L) }

/** Every visible text under the view, in order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotEmpty() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
