/*
 * Finds home-screen widgets whose last drawn light or dark look no longer matches the system night
 * mode, and asks their providers to redraw them. Each render is stored per widget id in a private
 * preferences file, and check compares those records with the current configuration, limiting how
 * often each widget is asked again. When a mismatch is found, a 24-hour fallback lease is stored,
 * and while it lasts a periodic job keeps calling check. Preference work runs on one single-thread
 * executor, and a main-thread handler delays a follow-up check after each refresh.
 */
package cn.velderio.yxcalendar

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object WidgetThemeRefreshGuard {
    private const val TAG = "WidgetThemeGuard"
    const val PREFS = "widget_theme_refresh_guard"

    const val JOB_ID = 25004

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The delayed check now posted to the handler, kept so that scheduleCheck can remove it before
     * posting another; at most one is pending.
     */
    private var pendingCheck: Runnable? = null
    /**
     * Renders that have been reported but not yet written to preferences, keyed by widget id;
     * isStale reads this first, so a check that runs before recordRendered does not treat a
     * freshly drawn widget as stale.
     */
    private val pendingRenders = ConcurrentHashMap<Int, Boolean>()
    /**
     * Memory of the last schedule or cancel for the app context, which lets non-forced
     * ensureScheduled and cancelScheduled skip JobScheduler calls; both start null in a new
     * process.
     */
    private var scheduledFor: Context? = null
    private var inactiveFor: Context? = null
    /**
     * One worker thread runs preference reads and writes from this object and from the job service
     * in order.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A lease that is still valid while widgets follow the system forces the job to be scheduled;
     * otherwise the job is cancelled, and all stored state is wiped if a fixed theme is set.
     */
    private fun restorePolicy(context: Context) {
        runCatching {
            val followsSystem = followsSystem(context)
            if (followsSystem && hasActiveFallback(context)) {
                ensureScheduled(context, force = true)
            } else {
                if (!followsSystem(context)) {
                    prefs(context).edit().clear().apply()
                }
                cancelScheduled(context, force = true)
            }
        }.onFailure { Log.w(TAG, "Unable to restore widget theme fallback policy", it) }
        scheduleCheck(context)
    }

    fun onProcessStarted(context: Context) {
        val appContext = context.applicationContext
        executor.execute { restorePolicy(appContext) }
    }

    /**
     * True only when widgets follow the system and at least one stored "dark_" flag differs from
     * the current night mode; any failure gives false.
     */
    private fun mayNeedRepair(context: Context): Boolean = runCatching {
        if (!followsSystem(context)) return false
        val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        prefs(context).all.any { (key, value) ->
            key.startsWith("dark_") && value is Boolean && value != isDark
        }
    }.getOrDefault(false)

    /**
     * Debounces: each call removes the previous callback, so calls at 0 s and 3 s give a single
     * check at 8 s, and nothing is posted if no repair looks needed.
     */
    private fun scheduleCheck(context: Context) {
        pendingCheck?.let { handler.removeCallbacks(it) }
        pendingCheck = null
        val appContext = context.applicationContext
        if (!mayNeedRepair(appContext)) return

        // After the grace period, re-check on the worker thread whether a repair is still needed.
        val callback = Runnable {
            executor.execute {
                if (mayNeedRepair(appContext)) check(appContext)
            }
        }
        pendingCheck = callback
        handler.postDelayed(callback, NORMAL_REFRESH_GRACE_MS)
    }

    /**
     * Moves to the executor so that the preference reads in mayNeedRepair happen on the worker
     * thread.
     */
    fun checkAfterNormalRefresh(context: Context) {
        val appContext = context.applicationContext
        executor.execute { scheduleCheck(appContext) }
    }

    fun onWidgetRendered(context: Context, id: Int, isDark: Boolean) {
        // Recorded at once, before the queued write, so an overlapping check sees the new state.
        pendingRenders[id] = isDark
        val appContext = context.applicationContext
        executor.execute {
            recordRendered(appContext, id, isDark)
            // Removes the entry only if it still holds this value, so a newer render queued for
            // the same id stays visible until its own write.
            pendingRenders.remove(id, isDark)
        }
    }

    /**
     * With allowActivation false, as the job calls it, the check cannot open a new lease and only
     * works while one is active.
     */
    fun check(context: Context, now: Long = System.currentTimeMillis(), allowActivation: Boolean = true) {
        runCatching {
            val prefs = prefs(context)
            if (!followsSystem(context)) {
                prefs.edit().clear().apply()
                cancelScheduled(context)
                return@runCatching
            }
            if (!allowActivation && !hasActiveFallback(context, now)) {
                cancelScheduled(context, force = true)
                return@runCatching
            }

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Maps each of this package's providers to its bound widget ids, dropping providers
            // with none.
            val widgetsByProvider = appWidgetManager.installedProviders
                .filter { it.provider.packageName == context.packageName }
                .associate { it.provider to appWidgetManager.getAppWidgetIds(it.provider) }
                .filterValues { it.isNotEmpty() }
            val currentWidgetIds = widgetsByProvider.values.flatMap { it.toList() }.toSet()

            val prefsEditor = prefs.edit()
            // Drops per-widget keys whose number is not a current widget id, for example "dark_17"
            // after widget 17 is removed; a suffix that is not a number also counts as absent.
            prefs.all.keys
                .filter { (it.startsWith("dark_") || it.startsWith("attempt_") || it.startsWith("target_")) &&
                    it.substringAfterLast('_').toIntOrNull() !in currentWidgetIds }
                .forEach(prefsEditor::remove)
            prefsEditor.apply()
            // With no widgets left, the lease and all records are cleared and the job is
            // cancelled.
            if (currentWidgetIds.isEmpty()) {
                prefs.edit().clear().apply()
                cancelScheduled(context)
                return@runCatching
            }

            val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

            val widgetConfig = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // False when the stored config is missing, is not valid JSON, or lacks a boolean
            // showOtherMonth.
            val renderedPolicyAvailable = runCatching {
                JSONObject(widgetConfig.getString("config", null) ?: "").getBoolean("showOtherMonth")
            }.isSuccess
            val isCatchingUp = currentWidgetIds.any { isStale(prefs, isDark, it) }
            // commit writes the lease at once, before the job is scheduled; each check that finds
            // a stale widget renews it, for example now = T gives until = T + 86,400,000 ms.
            if (isCatchingUp && renderedPolicyAvailable) {
                if (!prefs.edit()
                        .putBoolean(FALLBACK_ENABLED, true)
                        .putLong(FALLBACK_UNTIL, now + FALLBACK_LEASE_MS)
                        .commit()) {
                    Log.w(TAG, "Unable to persist widget theme fallback policy")
                }
            }
            // force makes ensureScheduled check the pending job's parameters again on every check.
            if (hasActiveFallback(context, now)) ensureScheduled(context, force = true) else cancelScheduled(context)

            // Without a readable widget config, no refresh is requested.
            if (!renderedPolicyAvailable) return@runCatching

            // Widgets whose stored look already matches lose their attempt markers, so a later
            // theme switch can retry them at once.
            prefs.edit().apply {
                currentWidgetIds
                    .filter { prefs.contains("dark_$it") && prefs.getBoolean("dark_$it", !isDark) == isDark }
                    .forEach { remove("attempt_$it"); remove("target_$it") }
                apply()
            }

            widgetsByProvider.forEach { (provider, widgetIds) ->
                val staleWidgetIds = widgetIds.filter {
                    // Example: an attempt at 100,000 ms for the same target blocks until 130,000
                    // ms; a target that differs, or a clock that went backwards (now < attempt),
                    // allows a new request at once.
                    if (!isStale(prefs, isDark, it)) return@filter false
                    // Skip widgets with a recent refresh attempt for the same theme.
                    !prefs.contains("attempt_$it") ||
                        prefs.getBoolean("target_$it", !isDark) != isDark ||
                        now < prefs.getLong("attempt_$it", 0) ||
                        now - prefs.getLong("attempt_$it", 0) >= RETRY_DELAY_MS
                }
                if (staleWidgetIds.isNotEmpty()) {
                    runCatching {
                        // Markers are stored before the broadcast, so overlapping checks throttle
                        // the same widgets.
                        prefs.edit().apply {
                            staleWidgetIds.forEach {
                                putLong("attempt_$it", now)
                                putBoolean("target_$it", isDark)
                            }
                            apply()
                        }
                        // The explicit component limits the update to this provider and only its
                        // stale ids.
                        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, staleWidgetIds.toIntArray()))
                    }.onFailure { Log.w(TAG, "Unable to request theme refresh for $provider", it) }
                }
            }
        }.onFailure { Log.w(TAG, "Unable to check widget themes", it) }
    }

    /**
     * Writes only when the flag changes or an attempt was pending; clearing the attempt and target
     * confirms the refresh. Then it syncs the job with the lease and sets up a new delayed check,
     * since other widgets may still mismatch.
     */
    private fun recordRendered(context: Context, id: Int, isDark: Boolean) {
        runCatching {
            val prefs = prefs(context)
            if (!followsSystem(context)) {
                prefs.edit().clear().apply()
                cancelScheduled(context)
                return@runCatching
            }
            if (!prefs.contains("dark_$id") || prefs.getBoolean("dark_$id", false) != isDark ||
                prefs.contains("attempt_$id")) {
                prefs.edit()
                    .putBoolean("dark_$id", isDark)
                    .remove("attempt_$id")
                    .remove("target_$id")
                    .apply()
            }
            if (hasActiveFallback(context)) ensureScheduled(context) else cancelScheduled(context)
            scheduleCheck(context)
        }.onFailure { Log.w(TAG, "Unable to record widget theme", it) }
    }

    /**
     * A pending render wins; otherwise a widget is stale only if a stored flag exists and differs,
     * so widgets never recorded are not stale.
     */
    private fun isStale(prefs: SharedPreferences, isDark: Boolean, widgetId: Int) =
        pendingRenders[widgetId]?.let { it != isDark } ?: (
            prefs.contains("dark_$widgetId") && prefs.getBoolean("dark_$widgetId", isDark) != isDark
            )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Widgets follow the system theme unless a fixed theme is configured.
    private fun followsSystem(context: Context): Boolean = runCatching {
        val widgetPrefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val raw = widgetPrefs.getString("widgetTheme", null)
        // A missing setting means "system", and unknown theme names also follow the system; a
        // parse failure gives true through getOrDefault.
        val theme = if (!raw.isNullOrEmpty()) JSONObject(raw).optString("theme", "system") else "system"
        theme !in setOf("light", "dark", "nightBlue", "mint", "frost")
    }.getOrDefault(true)

    private fun scheduler(context: Context) = context.getSystemService(JobScheduler::class.java)

    private fun hasActiveFallback(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val prefs = prefs(context)
        val until = prefs.getLong(FALLBACK_UNTIL, 0)
        // The upper bound rejects a deadline more than one lease ahead, such as one stored before
        // the clock moved back.
        val active = prefs.getBoolean(FALLBACK_ENABLED, false) && until > nowMs && until - nowMs <= FALLBACK_LEASE_MS
        // As a side effect, stored keys of a lease that is not active are removed.
        if (!active && (prefs.contains(FALLBACK_ENABLED) || prefs.contains(FALLBACK_UNTIL))) {
            prefs.edit().remove(FALLBACK_ENABLED).remove(FALLBACK_UNTIL).apply()
        }
        return active
    }

    private fun ensureScheduled(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        if (!force && scheduledFor == appContext) return
        scheduledFor = null
        inactiveFor = null
        runCatching {
            val scheduler = scheduler(context) ?: return
            // An existing job is kept only if its interval, flex and battery rule match; otherwise
            // a new job with the same id is scheduled in its place.
            scheduler.getPendingJob(JOB_ID)?.takeIf {
                it.intervalMillis == CHECK_INTERVAL_MS &&
                    it.flexMillis == CHECK_FLEX_MS &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || it.isRequireBatteryNotLow)
            }?.let { scheduledFor = appContext
                return
            }
            val builder = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, WidgetThemeRefreshJobService::class.java)
            ).setPeriodic(CHECK_INTERVAL_MS, CHECK_FLEX_MS)
                .setPersisted(true)
            // The battery-not-low rule exists only from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(true)
            }
            val result = scheduler.schedule(builder.build())
            if (result != JobScheduler.RESULT_SUCCESS) {
                Log.w(TAG, "System declined widget theme fallback job")
            } else {
                scheduledFor = appContext
            }
        }.onFailure { Log.w(TAG, "Unable to schedule widget theme fallback", it) }
    }

    private fun cancelScheduled(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        // Skips the cancel when it was already done for this context and nothing has been
        // scheduled since.
        if (!force && inactiveFor == appContext && scheduledFor == null) return
        scheduledFor = null
        scheduler(context)?.cancel(JOB_ID)
        inactiveFor = appContext
    }

    /**
     * The job runs hourly with a 15-minute flex; widgets are retried after 30 s, the lease lasts
     * 24 h, and a follow-up check waits 5 s.
     */
    const val CHECK_INTERVAL_MS = 60L * 60 * 1000
    const val CHECK_FLEX_MS = 15L * 60 * 1000
    const val RETRY_DELAY_MS = 30L * 1000
    const val FALLBACK_LEASE_MS = 24L * 60 * 60 * 1000
    const val NORMAL_REFRESH_GRACE_MS = 5L * 1000
    const val FALLBACK_UNTIL = "fallback_until"
    const val FALLBACK_ENABLED = "fallback_enabled"
}
