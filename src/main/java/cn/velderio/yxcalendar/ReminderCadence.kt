/*
 * Reminder timing: each lasts five minutes from its start, and non-alarm sound alternates in
 * 30-second on and off windows.
 */
package cn.velderio.yxcalendar

object ReminderCadence {
  const val durationMs = 5 * 60 * 1000L

  fun actionable(nowMs: Long, scheduledMs: Long, startedAtMs: Long): Boolean {
    val elapsed = nowMs - if (startedAtMs > 0) startedAtMs else scheduledMs
    return elapsed >= 0 && !expired(elapsed)
  }

  fun expired(elapsedMs: Long): Boolean = elapsedMs >= durationMs

  /**
   * At 45 s, 45000/30000 = 1 is odd, so the reminder is silent.
   */
  fun sounding(elapsedMs: Long, alarmMode: Boolean = false): Boolean =
    elapsedMs >= 0 && !expired(elapsedMs) && (alarmMode || (elapsedMs / 30_000L) % 2L == 0L)
}
