/*
 * Shared helpers for the home-screen widgets. They size text and calendar cells from widget
 * dimensions read from AppWidgetManager options, and they draw small dp-scaled bitmaps for
 * checkboxes and colour markers. Row, panel and root backgrounds are painted from a
 * WidgetThemeColors palette, which loadWidgetTheme builds from JSON in the "HomeWidgetPreferences"
 * store. Other helpers schedule refresh alarms with fallbacks, decide whether the VIP badge shows,
 * and build the PendingIntent that opens the app. Many branches split on API 26 or API 31 (S), and
 * background tints through setColorStateList are applied only on S and later.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/** Big day number; text size shrinks with length and, before API 26, with widget height. */
fun applyBigDayText(rv: RemoteViews, viewId: Int, text: String, widgetHeight: Int) {
    // The cap depends on the text length: "12" gets 60, "123" gets 52 and "1234" or longer gets
    // 44. The unit actually applied below is dip.
    val maxSp = when {
        text.length >= 4 -> 44f
        text.length == 3 -> 52f
        else -> 60f
    }
    rv.setTextViewText(viewId, text)
    // Only before O is the size set here; on O and later the layout's own size stays and maxSp is
    // not used. For example, height 150 gives (150-78)*0.85=61.2, so 60 is used; height 100 gives
    // 18.7; height 90 gives 10.2, which is raised to 18.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        val available = (widgetHeight - 78) * 0.85f
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP,
            minOf(maxSp, available.coerceAtLeast(18f)))
    }
}

// ── Calendar widget shared helpers ─────────────────────────────

fun applyCalendarDetailTypography(cell: RemoteViews, rowHeight: Float) {
    // For example, a row of 25 shows tv_extra, with the day at 11 and the extra at 8. A row of 18
    // hides it, and the day gets 17 clamped to 10. A row of 5 gets 4, which is raised to 6.
    val showDetail = rowHeight >= 22f
    cell.setViewVisibility(R.id.tv_extra, if (showDetail) View.VISIBLE else View.GONE)
    cell.setTextViewTextSize(R.id.tv_day, TypedValue.COMPLEX_UNIT_DIP,
        when {
            rowHeight >= 30f -> 14f
            rowHeight >= 22f -> 11f
            else -> (rowHeight - 1f).coerceIn(6f, 10f)
        })
    cell.setTextViewTextSize(R.id.tv_extra, TypedValue.COMPLEX_UNIT_DIP,
        if (rowHeight >= 30f) 9f else 8f)
}

fun applyCalendarTodayMarker(cell: RemoteViews, rounded: Boolean, compact: Boolean = false) {
    // A compact cell that is not rounded uses the small circle. Every other case goes through
    // widgetTodayBackgroundRes, so a compact rounded cell gets the small rect and a normal circle
    // gets today_bg.
    val todayRes = if (compact && !rounded) R.drawable.today_bg_circle_small
        else widgetTodayBackgroundRes(rounded, compact)
    cell.setImageViewResource(R.id.iv_calendar_today, todayRes)
    cell.setViewVisibility(R.id.iv_calendar_today, View.VISIBLE)
}

fun launchPI(context: Context, uri: Uri?): PendingIntent {
    // If the package has no launch intent, an explicit MainActivity intent is used instead, with
    // NEW_TASK because the caller may not be an activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent(context, MainActivity::class.java).also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    // SINGLE_TOP with CLEAR_TOP lets an existing instance at the top of the task receive the
    // intent instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // A null uri clears the data. A non-null uri is also copied as a string extra under
    // "homeWidgetLaunchUri".
    intent.data = uri
    if (uri != null) {
        intent.putExtra("homeWidgetLaunchUri", uri.toString())
    }

    // With a uri the intent is immutable. Without one, S and later need an explicit mutability
    // flag, so FLAG_MUTABLE is added; older versions only update the current intent.
    val flags = when {
        uri != null -> PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else -> PendingIntent.FLAG_UPDATE_CURRENT
    }
    // Each distinct uri hash gets its own request code. All uri-less launches share code 0, and
    // FLAG_UPDATE_CURRENT refreshes that shared PendingIntent.
    val requestCode = uri?.hashCode() ?: 0
    return PendingIntent.getActivity(context, requestCode, intent, flags)
}

/**
 * Mapping: a circle shape always gives today_bg, whatever small is; a rounded shape gives the
 * small or normal rect.
 */
fun widgetTodayBackgroundRes(isRoundedRect: Boolean, small: Boolean = false): Int = when {
    !isRoundedRect -> R.drawable.today_bg
    small -> R.drawable.today_bg_rect_small
    else -> R.drawable.today_bg_rect
}

/**
 * Rounds to the nearest pixel, for example 12dp at density 2.625 gives 31.5+0.5, which is 32.
 */
fun dp(context: Context, v: Float): Int =
    (v * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Only a colour whose alpha byte is 0 is made opaque, for example 0x00FF0000 becomes 0xFFFF0000.
 * Any colour with some alpha is returned unchanged.
 */
fun toOpaque(color: Int): Int =
    if ((color ushr 24) == 0) color or -0x1000000 else color

/**
 * A null config gives false, and a missing key counts as "circle".
 */
fun widgetDaySelectionIsRoundedRect(config: JSONObject?): Boolean =
    config?.optString("daySelectionShape", "circle") == "roundedRect"

fun checkboxBitmap(context: Context, strokeColor: Int, checked: Boolean): Bitmap {
    val w = dp(context, 12f); val h = dp(context, 12f)
    val radius = dp(context, 2f).toFloat()
    val stroke = dp(context, 1.5f).toFloat()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // The checked fill keeps the stroke's RGB at alpha 0x33 (51/255), drawn under the outline.
    if (checked) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0x33000000 or (toOpaque(strokeColor) and 0xFFFFFF) }
        // The rect is inset by half the stroke width, so a stroke centred on its edge stays inside
        // the bitmap.
        canvas.drawRoundRect(RectF(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2), radius, radius, fill)
    }
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; this.color = toOpaque(strokeColor); strokeWidth = stroke
    }
    canvas.drawRoundRect(RectF(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2), radius, radius, p)
    return bmp
}

fun colorBarBitmap(context: Context, color: Int): Bitmap {
    val w = dp(context, 12f); val h = dp(context, 12f)
    val bw = dp(context, 3f).toFloat()
    val radius = dp(context, 2f).toFloat()
    // Centres the bar horizontally, for example at density 2: w=24 and bw=6, so x=9.
    val x = (w - bw) / 2
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(bmp).drawRoundRect(
        RectF(x, 0f, x + bw, h.toFloat()), radius, radius,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = toOpaque(color) })
    return bmp
}

/** Semi-transparent tint per course. */
fun courseCellBackgroundBitmap(context: Context, color: Int, isDark: Boolean): Bitmap {
    // The size is clamped to at least 1 because a bitmap cannot have zero width or height.
    val w = dp(context, 48f).coerceAtLeast(1)
    val h = dp(context, 24f).coerceAtLeast(1)
    val radius = dp(context, 7f).toFloat()
    // Dark mode uses a stronger tint (56/255) than light mode (32/255), over the course's RGB.
    val alpha = if (isDark) 56 else 32
    val fill = (alpha shl 24) or (toOpaque(color) and 0xFFFFFF)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(bmp).drawRoundRect(
        RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = fill })
    return bmp
}

fun courseCellBarBitmap(context: Context, color: Int): Bitmap {
    val w = dp(context, 3f).coerceAtLeast(1)
    val h = dp(context, 16f).coerceAtLeast(1)
    val radius = dp(context, 2f).toFloat()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(bmp).drawRoundRect(
        RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = toOpaque(color) })
    return bmp
}

/** Per-row item background that adapts to light/dark mode. */
fun applyItemRowBg(rv: RemoteViews, rowId: Int, tc: WidgetThemeColors) {
    // The drawable is always set. The opacity tint on top is added only on S and later.
    rv.setInt(rowId, "setBackgroundResource",
        if (tc.isDark) R.drawable.bg_row_card_dark else R.drawable.bg_row_card)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val baseRgb = if (tc.isDark) 0xFF323947.toInt() else 0xFFFFFFFF.toInt()
        // For example, opacity 0.5 gives 127; values outside 0..1 are clamped to 0..255.
        val alpha = (tc.opacity * 255).toInt().coerceIn(0, 255)
        val tint = (alpha shl 24) or (baseRgb and 0x00FFFFFF)
        rv.setColorStateList(rowId, "setBackgroundTintList", ColorStateList.valueOf(tint))
    }
}

/** Quadrant panel background. Opacity debuff differs per quadrant (Q0=0.70 … Q3=0.60). */
fun applyQuadrantPanelBg(rv: RemoteViews, panelId: Int, quadrant: Int, tc: WidgetThemeColors) {
    // Dark mode shares one base colour and varies alpha by quadrant; light mode varies the colour
    // and keeps full user opacity. For example, dark quadrant 2 at opacity 0.8 gives
    // 0.8*0.62*255=126.48, so alpha is 126. Any quadrant other than 0, 1 or 2, negatives included,
    // is treated as 3.
    val debuff: Float; val baseColor: Int
    if (tc.isDark) {
        debuff = when (quadrant) {
            0 -> 0.70f; 1 -> 0.66f; 2 -> 0.62f; else -> 0.60f
        }
        baseColor = 0xFF323947.toInt()
    } else {
        baseColor = when (quadrant) {
            0 -> 0xFFFDE9E8.toInt()
            1 -> 0xFFFAF3E8.toInt()
            2 -> 0xFFE9F4FF.toInt()
            else -> 0xFFF0F6F9.toInt()
        }
        debuff = 1.0f
    }
    val alpha = (tc.opacity * debuff * 255).toInt().coerceIn(0, 255)
    val tint = (alpha shl 24) or (baseColor and 0x00FFFFFF)
    rv.setInt(panelId, "setBackgroundResource",
        if (tc.isDark) {
            when (quadrant) {
                0 -> R.drawable.bg_q0_panel_dark
                1 -> R.drawable.bg_q1_panel_dark
                2 -> R.drawable.bg_q2_panel_dark
                else -> R.drawable.bg_q3_panel_dark
            }
        } else {
            when (quadrant) {
                0 -> R.drawable.bg_q0_panel
                1 -> R.drawable.bg_q1_panel
                2 -> R.drawable.bg_q2_panel
                else -> R.drawable.bg_q3_panel
            }
        })
    // Before S only the quadrant drawable is set and no tint is applied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        rv.setColorStateList(panelId, "setBackgroundTintList", ColorStateList.valueOf(tint))
    }
}

/** Set widget root background to theme color with user opacity. */
fun applyWidgetBg(rv: RemoteViews, rootId: Int, tc: WidgetThemeColors) {
    // On S and later the root is tinted with bg, which already carries its alpha. Before S the
    // root resource is cleared, and the image view widget_theme_color gets a 1x1 bitmap filled
    // with bg.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        rv.setColorStateList(rootId, "setBackgroundTintList", ColorStateList.valueOf(tc.bg))
    } else {
        rv.setInt(rootId, "setBackgroundResource", 0)
        val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(tc.bg) }
        rv.setImageViewBitmap(R.id.widget_theme_color, bmp)
    }
}

/**
 * Both defaults are fully opaque (opacity 1.0).
 */
private fun defaultThemeColors(isDark: Boolean): WidgetThemeColors =
    if (isDark) {
        WidgetThemeColors(0xFF212837.toInt(), 0xFFEEEEEE.toInt(), 0xFFAAAAAA.toInt(), true, 1.0f)
    } else {
        WidgetThemeColors(0xFFFAFAFA.toInt(), 0xFF1A1A1A.toInt(), 0xFF888888.toInt(), false, 1.0f)
    }

/** Reads the stored widget theme; falls back to the system light/dark defaults. */
fun loadWidgetTheme(context: Context): WidgetThemeColors {
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    val json = prefs.getString("widgetTheme", null)
    // Dark when the night-mode bits of uiMode are set; this is used for "system" or unknown themes
    // and for fallbacks.
    val systemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    // With no stored theme, the system defaults apply at full opacity.
    if (json.isNullOrEmpty()) return defaultThemeColors(systemDark)
    return try {
        val obj = JSONObject(json)
        val opacity = obj.optDouble("opacity", 1.0).coerceIn(0.0, 1.0).toFloat()
        // Named themes force dark or light; any other value follows the system.
        val isDark = when (obj.optString("theme", "system")) {
            "dark", "frost", "nightBlue" -> true
            "light", "mint" -> false
            else -> systemDark
        }
        // Only the stored RGB is kept. Its alpha byte is replaced with one derived from opacity.
        val bgRgb = obj.optLong(if (isDark) "darkBg" else "lightBg",
            if (isDark) 0xFF212837L else 0xFFFAFAFAL).toInt() and 0xFFFFFF
        // Rounds to the nearest step, for example opacity 0.6 gives 153.5, so alpha is 153 (0x99).
        val alpha = (255f * opacity + 0.5f).toInt().coerceIn(0, 255)
        // The text colours keep whatever alpha the stored value has; only bg is combined with
        // opacity.
        WidgetThemeColors(
            (alpha shl 24) or bgRgb,
            obj.optLong(if (isDark) "darkPrimary" else "lightPrimary", defaultThemeColors(isDark).primary.toLong()).toInt(),
            obj.optLong(if (isDark) "darkSecondary" else "lightSecondary", defaultThemeColors(isDark).secondary.toLong()).toInt(),
            isDark,
            opacity,
        )
    } catch (e: Exception) {
        // Any JSON error falls back to the system defaults, dropping the stored opacity too.
        defaultThemeColors(systemDark)
    }
}

/** Schedules an alarm, exact when allowed; falls back to an inexact alarm on SecurityException. */
fun scheduleWidgetAlarm(
    context: Context,
    triggerAtMillis: Long,
    pendingIntent: PendingIntent,
    alarmType: Int = AlarmManager.RTC,
    allowWhileIdle: Boolean = false,
): Boolean {
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return try {
        // Cancelling first means a repeated call replaces the earlier alarm for the same
        // PendingIntent.
        manager.cancel(pendingIntent)
        // canScheduleExactAlarms exists only from S, so earlier versions are assumed to allow
        // exact alarms.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
        if (allowWhileIdle) {
            if (canExact) {
                manager.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent)
            } else {
                manager.setAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent)
            }
        } else {
            if (canExact) {
                manager.setExact(alarmType, triggerAtMillis, pendingIntent)
            } else {
                manager.set(alarmType, triggerAtMillis, pendingIntent)
            }
        }
        true
    } catch (e: SecurityException) {
        // If the exact call is refused, the matching inexact call is tried once.
        try {
            if (allowWhileIdle) {
                manager.setAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent)
            } else {
                manager.set(alarmType, triggerAtMillis, pendingIntent)
            }
            true
        } catch (e1: RuntimeException) {
            Log.w("YXCalWidgetAlarm", "Unable to schedule widget refresh", e1)
            false
        }
    } catch (e: RuntimeException) {
        // Any other runtime failure is logged and reported as false; true means some alarm was
        // set.
        Log.w("YXCalWidgetAlarm", "Unable to schedule widget refresh", e)
        false
    }
}

/**
 * The legacy alarm is cancelled and any failure ignored, so the new schedule is always requested.
 */
fun scheduleWidgetDailyRefresh(context: Context, legacyIntent: PendingIntent? = null) {
    if (legacyIntent != null) {
        runCatching {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(legacyIntent)
        }
    }
    WidgetDailyRefreshReceiver.scheduleDaily(context)
}

/** The badge shows unless the stored user info marks an active VIP. */
fun shouldShowVipBadge(context: Context): Boolean {
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    val userInfo = prefs.getString("userInfo", null)
    val showFlag = prefs.getString("showVipBadge", null)
    // An absent, empty or "{}" user record shows the badge.
    if (userInfo.isNullOrEmpty() || userInfo == "{}") return true
    return try {
        val obj = JSONObject(userInfo)
        // Without isVip, the stored flag decides: only "1" or "true" show the badge.
        if (!obj.has("isVip")) {
            return showFlag == "1" || showFlag == "true"
        }
        if (obj.optInt("isVip", 0) == 0) return true
        val vipType = obj.optInt("vipType", 0)
        val expireTime = obj.optLong("vipExpireTime", 0L)
        // vipExpireTime is compared in seconds.
        val nowSeconds = System.currentTimeMillis() / 1000L
        // Types 1, 3 and 4 treat expiry 0 or below as never expiring. Type 2 is always active.
        // Type 5 needs a future expiry, so type 5 with expiry 0 shows the badge. Other types count
        // as active only when neither key is present.
        val activeVip = when (vipType) {
            1, 3, 4 -> expireTime <= 0L || expireTime > nowSeconds
            2 -> true
            5 -> expireTime > nowSeconds
            else -> !obj.has("vipType") && !obj.has("vipExpireTime")
        }
        !activeVip
    } catch (e: Exception) {
        // Malformed JSON falls back to the stored flag.
        showFlag == "1" || showFlag == "true"
    }
}

/** Compute listBottomPad based on remaining space in current widget height. */
fun calcListBottomPad(mgr: AppWidgetManager, widgetId: Int, itemH: Int,
                      rootPad: Int, listPadTop: Int): Int {
    val opts = mgr.getAppWidgetOptions(widgetId)
    val maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
    // An unknown or non-positive height gives a fixed pad of 2. itemH must be greater than 0.
    if (maxHeight <= 0) return 2
    val listAvail = maxHeight - rootPad - listPadTop
    if (listAvail <= 0) return 2
    // The leftover is added only when it is under a third of a row. For example, 188 free with
    // itemH 60 leaves 8, which is under 20, so the result is listPadTop+8. With itemH 40 it leaves
    // 28, which is not under 13, so the result is listPadTop.
    val modulo = listAvail % itemH
    return if (modulo < itemH / 3) listPadTop + modulo else listPadTop
}

/** Reads the preferred size key, then the fallback key, then the default; non-positive values are skipped. */
private fun widgetSizeDpMeasured(
    bundle: Bundle,
    preferredKey: String,
    fallbackKey: String,
    defaultDp: Int,
): Int {
    // A missing key reads as 0, so absent and non-positive values both fall through.
    val preferred = bundle.getInt(preferredKey, 0)
    if (preferred > 0) return preferred
    val fallback = bundle.getInt(fallbackKey, 0)
    if (fallback > 0) return fallback
    return defaultDp
}

fun widgetSizeDp(
    context: Context,
    manager: AppWidgetManager,
    id: Int,
    defaultWidth: Int,
    defaultHeight: Int,
): Pair<Int, Int> {
    val opts = manager.getAppWidgetOptions(id)
    val orientation = context.resources.configuration.orientation
    // Landscape reads max width and min height, portrait reads min width and max height, each
    // falling back to the other bound and then to the default.
    return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        Pair(
            widgetSizeDpMeasured(opts, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaultWidth),
            widgetSizeDpMeasured(opts, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, defaultHeight),
        )
    } else {
        Pair(
            widgetSizeDpMeasured(opts, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, defaultWidth),
            widgetSizeDpMeasured(opts, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, defaultHeight),
        )
    }
}

/** Compute max rows for list widget based on current widget height. */
fun calcMaxRows(manager: AppWidgetManager, appWidgetId: Int, maxRowsByLayout: Int): Int {
    val opts = manager.getAppWidgetOptions(appWidgetId)
    // The max height is preferred, then the min height, then 270.
    val heightDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 }
        ?: opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).takeIf { it > 0 }
        ?: 270
    // For example, 270 gives 232/20=11, then clamped to the layout maximum; 50 gives 0, raised to
    // 1.
    return ((heightDp - 38) / 20).coerceIn(1, maxRowsByLayout)
}

/** Row height from the space left after the reserved height, spread over the rows. */
fun calendarWidgetRowHeight(height: Int, reservedHeight: Int, rows: Int): Float {
    // For example, height 200 with 60 reserved over 6 rows gives 23.33, which shows detail text at
    // day size 11. Zero rows count as one.
    val daysSpace = (height - reservedHeight).coerceAtLeast(0)
    return daysSpace.toFloat() / rows.coerceAtLeast(1)
}
