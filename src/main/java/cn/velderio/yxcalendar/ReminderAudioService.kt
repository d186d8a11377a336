/*
 * A foreground service that keeps sounding and showing reminders while they are active, for up to
 * ReminderCadence.durationMs each. Each start command adds a reminder id to an insertion-ordered
 * map of start times. A one-second ticker then expires old entries and plays audio only for the
 * oldest one. The player is rebuilt only when the cadence flips between sounding and silent. Other
 * code reaches the running instance through the static live reference, via activeIds and
 * cancelActive. When the last entry is removed, the service stops foreground and stops itself.
 */
package cn.velderio.yxcalendar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.io.File

class ReminderAudioService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reminder id to elapsedRealtime at first start; insertion order makes the first key the
     * oldest reminder.
     */
    private val active = linkedMapOf<String, Long>()
    private var tick: Runnable? = null
    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Last applied cadence state, compared each tick to detect on/off transitions.
     */
    private var sounding = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
      super.onCreate()
      // Published so the companion functions can reach this instance; cleared in onDestroy.
      live = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
      val id = intent?.getStringExtra("id") ?: return START_NOT_STICKY
      val job = ReminderRuntime.jobs(this).optJSONObject(id)
        ?: return START_NOT_STICKY
      // lateMs logs how far past the job's scheduled time the service actually started.
      Log.i("YXReminder", "service started id=$id lateMs=${System.currentTimeMillis() - job.getLong("time")}")
      startForeground(id.hashCode(), ReminderRuntime.notification(this, job))
      // putIfAbsent keeps the original start time if the same id is started again, so its
      // five-minute window is not reset.
      active.putIfAbsent(id, SystemClock.elapsedRealtime())
      if (wakeLock == null) {
        wakeLock = getSystemService(PowerManager::class.java)!!
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yxcal:continuousReminder")
          .apply { setReferenceCounted(false) }
      }
      // Not reference counted, so each start just renews one lock; its timeout covers the reminder
      // window plus 30 seconds.
      wakeLock?.acquire(ReminderCadence.durationMs + 30_000L)
      if (tick == null) {
        // The ticker reschedules itself only while reminders remain, and only one is created while
        // tick is set.
        val ticker = object : Runnable { override fun run() { updateAudio(); if (active.isNotEmpty()) handler.postDelayed(this, 1_000) } }
        tick = ticker
        handler.post(ticker)
      }
      return START_NOT_STICKY
    }

    private fun updateAudio() {
      val now = SystemClock.elapsedRealtime()
      // Iterates a copy, so the loop is unaffected if cancelling changes active.
      active.toMap().forEach { (id, startedAt) -> if (ReminderCadence.expired(now - startedAt)) ReminderRuntime.cancel(this, id) }
      val oldestId = active.entries.firstOrNull()?.key ?: return
      val job = ReminderRuntime.jobs(this).optJSONObject(oldestId)
        ?: return ReminderRuntime.cancel(this, oldestId)
      val manager = getSystemService(NotificationManager::class.java)!!
      // Re-posts the oldest reminder's notification under its id's hash code if it is no longer
      // showing.
      if (manager.activeNotifications.none { it.id == oldestId.hashCode() }) {
        manager.notify(oldestId.hashCode(), ReminderRuntime.notification(this, job))
      }
      val alarm = job.optBoolean("alarm")
      val shouldSound = ReminderCadence.sounding(now - active.getValue(oldestId), alarm)
      // Acting only on state changes keeps the looping player from being restarted every second.
      if (shouldSound == sounding) return
      sounding = shouldSound
      player?.release()
      player = null
      if (!shouldSound || job.optString("sound") == "none") return
      val channel =
        if (!alarm && Build.VERSION.SDK_INT >= 26) {
          getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(job.optString("channelId", ReminderRuntime.DEFAULT_CHANNEL))
        } else null
      // For non-alarm reminders on API 26+, a channel below default importance stays silent; a
      // missing channel counts as default.
      if (!alarm && Build.VERSION.SDK_INT >= 26 && (channel?.importance ?: NotificationManager.IMPORTANCE_DEFAULT) < NotificationManager.IMPORTANCE_DEFAULT) return
      if (!alarm && Build.VERSION.SDK_INT >= 26 && channel != null && channel.sound == null) return
      val usage = if (alarm) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION
      try {
        startLoopingPlayer(usage, preferredSource(alarm, this, job, channel))
      } catch (error: Exception) {
        Log.w("YXReminder", "Primary reminder sound failed; using system fallback", error)
        player?.release()
        player = null
        try {
          startLoopingPlayer(usage) { source ->
            source.setDataSource(this, RingtoneManager.getDefaultUri(if (alarm) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION))
          }
        } catch (fallbackError: Exception) {
          Log.e("YXReminder", "System reminder sound fallback failed", fallbackError)
          player?.release()
          player = null
        }
      }
    }

    /**
     * player is assigned only after start succeeds; on any failure the new instance is released
     * and the error rethrown for the caller's fallback.
     */
    private fun startLoopingPlayer(usage: Int, source: (MediaPlayer) -> Unit) {
      val playback = MediaPlayer()
      try {
        playback.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())
        source(playback)
        playback.isLooping = true
        playback.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        playback.prepare()
        playback.start()
        player = playback
      } catch (error: Exception) {
        playback.release()
        throw error
      }
    }

    override fun onDestroy() {
      handler.removeCallbacksAndMessages(null)
      player?.release()
      player = null
      if (wakeLock?.isHeld == true) wakeLock?.release()
      wakeLock = null
      live = null
      super.onDestroy()
    }

    companion object {
      private var live: ReminderAudioService? = null
      fun activeIds(): List<String> = live?.active?.keys.orEmpty().toList()
      fun cancelActive(id: String) {
        live?.remove(id)
      }
      /**
       * Source order: the default alarm sound for alarms; otherwise the channel's sound; then a
       * custom file path if it names an existing file and is not the literal "null"; otherwise the
       * default notification sound.
       */
      private fun preferredSource(
        alarm: Boolean,
        context: ReminderAudioService,
        job: JSONObject,
        channel: NotificationChannel?,
      ): (MediaPlayer) -> Unit = { source ->
        val custom = job.optString("soundPath")
        if (alarm) source.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        else if (Build.VERSION.SDK_INT >= 26 && channel?.sound != null) source.setDataSource(context, channel.sound!!)
        else if (custom.isNotEmpty() && custom != "null" && File(custom).isFile) source.setDataSource(custom)
        else source.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      }
    }

    private fun remove(id: String) {
      active.remove(id)
      // Resetting sounding means the next tick sees a change and starts audio for whichever
      // reminder is now oldest.
      player?.release(); player = null; sounding = false
      if (active.isEmpty()) {
        handler.removeCallbacksAndMessages(null); tick = null
        player?.release(); player = null; sounding = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
      } else {
        // The foreground notification switches to the new oldest reminder.
        val job = ReminderRuntime.jobs(this).optJSONObject(active.keys.first())
          ?: return
        startForeground(active.keys.first().hashCode(), ReminderRuntime.notification(this, job))
      }
    }
}
