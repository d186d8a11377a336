/*
 * Keeps reminder jobs as a single JSON object, id to job, stored as one string in a private
 * SharedPreferences file. Every change reads the whole object through jobs(), edits it and writes
 * it all back through save(). A job's alarm is a PendingIntent that starts ReminderAudioService.
 * Its notification opens ReminderAlarmActivity both full screen and on tap. The alarm, the
 * notification's PendingIntent and the notification id all use id.hashCode() as their number,
 * which is how cancel() and snooze() find what an id scheduled.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONObject

/**
 * The reminder jobs (id → job, kept in their own SharedPreferences file), their alarms that start
 * ReminderAudioService and their notifications.
 */
object ReminderRuntime {
    private const val PREFS = "yx_reminder_runtime"
    private const val KEY_JOBS = "jobs"
    const val DEFAULT_CHANNEL = "yx_continuous_controls"
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private const val SNOOZE_MS = 5 * 60 * 1000L

    /** Each job carries the key it is stored under as its "id". */
    fun jobs(context: Context): JSONObject = runCatching {
        // A missing key parses as "{}". Any parse failure is caught by runCatching and yields an
        // empty object, so callers never see an exception from here.
        JSONObject(prefs(context).getString(KEY_JOBS, null) ?: "{}").apply {
            // Writes each entry's key into it as "id", so a job taken from the map still knows its
            // own id. Entries that are not objects are left as they are.
            keys().forEach { optJSONObject(it)?.put("id", it) }
        }
    }.getOrElse { JSONObject() }

    fun notification(context: Context, job: JSONObject): Notification {
        // Jobs without a channelId share DEFAULT_CHANNEL.
        val channelId = job.optString("channelId", DEFAULT_CHANNEL)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26. An existing channel is reused, so its importance is not
        // reset on each call.
        if (Build.VERSION.SDK_INT >= 26 && manager?.getNotificationChannel(channelId) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(channelId, "提醒", NotificationManager.IMPORTANCE_HIGH))
        }
        val id = job.optString("id")
        // The request code id.hashCode() keeps each job's activity PendingIntent apart.
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        val screen = PendingIntent.getActivity(
            context, id.hashCode(),
            Intent(context, ReminderAlarmActivity::class.java)
                .putExtra(ReminderAlarmActivity.EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channelId)
            else Notification.Builder(context)
        // Ongoing, so the user cannot swipe it away. setOnlyAlertOnce stops a rebuilt notification
        // from sounding again.
        return builder
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(job.optString("title", "提醒"))
            .setContentText(job.optString("body"))
            .setCategory(Notification.CATEGORY_ALARM)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .build()
    }

    /**
     * Undoes a job in four places: the stored map, the pending alarm, the notification with
     * id.hashCode() as its id, and any playback ReminderAudioService has active for the id.
     */
    fun cancel(context: Context, id: String) {
        val all = jobs(context)
        all.remove(id)
        save(context, all)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context, id))
        context.getSystemService(NotificationManager::class.java)?.cancel(id.hashCode())
        ReminderAudioService.cancelActive(id)
    }

    /**
     * The keys are copied into a list first, because cancel() reloads and rewrites the stored map
     * for each match. A job without eventId reads as "", so an empty eventId matches such jobs.
     */
    fun cancelOwner(context: Context, eventId: String) {
        val all = jobs(context)
        all.keys().asSequence().toList()
            .filter { all.optJSONObject(it)?.optString("eventId") == eventId }
            .forEach { cancel(context, it) }
    }

    fun snooze(context: Context, id: String) {
        val all = jobs(context)
        // getJSONObject throws JSONException for an unknown id, so snoozing a cancelled job fails
        // before anything is saved.
        val job = all.getJSONObject(id)
        // For example, now = 1000000 gives time = 1300000.
        val time = System.currentTimeMillis() + SNOOZE_MS
        job.put("time", time)
        // The new time is saved before the alarm is set.
        save(context, all)
        // check throws IllegalStateException if scheduleWidgetAlarm returns false. RTC_WAKEUP with
        // allowWhileIdle lets the alarm fire in idle mode.
        check(scheduleWidgetAlarm(context, time, alarmIntent(context, id), AlarmManager.RTC_WAKEUP, allowWhileIdle = true))
        context.getSystemService(NotificationManager::class.java)?.cancel(id.hashCode())
        ReminderAudioService.cancelActive(id)
    }

    /**
     * Used both to schedule and to cancel. Only the component and the request code tell two jobs'
     * alarms apart, since the "id" extra plays no part in PendingIntent matching.
     */
    private fun alarmIntent(context: Context, id: String): PendingIntent {
        val intent = Intent(context, ReminderAudioService::class.java).putExtra("id", id)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // From API 26, a background start must be a foreground service, which getForegroundService
        // provides. Older versions start it directly.
        return if (Build.VERSION.SDK_INT >= 26) PendingIntent.getForegroundService(context, id.hashCode(), intent, flags)
            else PendingIntent.getService(context, id.hashCode(), intent, flags)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun save(context: Context, all: JSONObject) {
        // commit writes to disk before returning, not in the background like apply.
        prefs(context).edit().putString(KEY_JOBS, all.toString()).commit()
    }
}
