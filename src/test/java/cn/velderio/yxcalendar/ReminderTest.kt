/*
 * Robolectric tests for reminder playback and the alarm page. Jobs are written into
 * ReminderRuntime's preferences as one JSON object keyed by id. ReminderAudioService is started
 * for an id, and main-looper time is advanced to drive its cadence. ReminderAlarmActivity is
 * opened for an id, and its snooze and stop buttons are clicked. The last test checks the
 * ReminderCadence timing rules directly.
 */
package cn.velderio.yxcalendar

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * Fixed when the test instance is built; it is used as each job's time and in the expected
     * HH:mm label.
     */
    private val time = System.currentTimeMillis()

    /** Stores the jobs as the Flutter side does, each under its id only, in ReminderRuntime's own preferences file. */
    private fun store(vararg jobs: JSONObject) = app.getSharedPreferences("yx_reminder_runtime", Context.MODE_PRIVATE).edit()
        .putString("jobs", JSONObject().apply { jobs.forEach { put(it.remove("id") as String, it) } }.toString()).commit()

    /**
     * eventId groups jobs for the stop button, and alarm selects alarm mode.
     */
    private fun job(id: String, eventId: String = "evt", alarm: Boolean = false) = JSONObject().put("id", id).put("eventId", eventId)
        .put("title", "周会").put("body", "3楼会议室").put("time", time).put("alarm", alarm)

    @Before
    fun media() {
        // Every media file reports a ten-minute duration and no preparation delay, so playback
        // never ends on its own within the five-minute window.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10 * 60_000, 0) }
    }

    /**
     * Starts the service with the job id as an extra, using flags 0 and start id 1.
     */
    private fun start(id: String) = Robolectric.buildService(ReminderAudioService::class.java, Intent().putExtra("id", id)).create().startCommand(0, 1)

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Reads the private player field; a missing player counts as not playing.
     */
    private fun playing(service: ReminderAudioService) = ReflectionHelpers.getField<MediaPlayer?>(service, "player")?.isPlaying == true

    @Test
    fun serviceSoundsInTheForegroundThenStopsAfterFiveMinutes() {
        store(job("a"), job("b"))
        val service = start("a").get()
        // The service runs in the foreground, and its notification opens the alarm page full
        // screen for job a.
        val notification = shadowOf(service).lastForegroundNotification!!
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(ReminderAlarmActivity::class.java.name, screen.component?.className)
        assertEquals("a", screen.getStringExtra(ReminderAlarmActivity.EXTRA_ID))
        assertTrue(ReflectionHelpers.getField<android.os.PowerManager.WakeLock>(service, "wakeLock").isHeld)
        idle(1)
        assertTrue(playing(service))
        // At 31 seconds the service has entered the first 30-second pause.
        idle(30)
        assertFalse(playing(service))
        // A second reminder waits; the notification follows it once the first is gone.
        service.onStartCommand(Intent().putExtra("id", "b"), 0, 2)
        ReminderRuntime.cancel(app, "a")
        // Once a is cancelled, the foreground notification id becomes b's hash code.
        assertEquals("b".hashCode(), shadowOf(service).lastForegroundNotificationId)
        idle(5 * 60)
        // After five more minutes b has expired; it is removed from the jobs and the service stops
        // itself.
        assertFalse(ReminderRuntime.jobs(app).has("b"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun alarmModeSoundsWithoutPausesAndUnknownOrSilentJobsPlayNothing() {
        store(job("a", alarm = true), job("s").put("sound", "none"))
        val alarm = start("a").get()
        // At 45 seconds a normal job would be paused, but alarm mode keeps sounding.
        idle(45)
        assertTrue(playing(alarm))
        val silent = start("s").get()
        idle(1)
        // A job with sound set to none never plays.
        assertFalse(playing(silent))
        val unknown = start("missing").get()
        // An unknown id gets neither a notification nor a player.
        assertNull(shadowOf(unknown).lastForegroundNotification)
        assertNull(ReflectionHelpers.getField<MediaPlayer?>(unknown, "player"))
    }

    private fun page(id: String) = Robolectric.buildActivity(ReminderAlarmActivity::class.java,
        Intent(app, ReminderAlarmActivity::class.java).putExtra(ReminderAlarmActivity.EXTRA_ID, id)).setup().get()

    /**
     * Lists the view and all its descendants, depth first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Returns the first Button with exactly this label; first throws if there is none.
     */
    private fun ReminderAlarmActivity.button(label: String) = window.decorView.all().filterIsInstance<Button>().first { it.text == label }

    @Test
    fun alarmPageShowsTheReminderAndClosesWhenItsJobIsGone() {
        store(job("a"))
        // Opened as the notification of the started alarm opens it.
        val screen = shadowOf(shadowOf(start("a").get()).lastForegroundNotification!!.fullScreenIntent).savedIntent
        val activity = Robolectric.buildActivity(ReminderAlarmActivity::class.java, screen).setup().get()
        val texts = activity.window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
        // The page shows the title after the clock emoji, the time formatted HH:mm in the default
        // locale, the body and both button labels.
        assertTrue(texts.containsAll(listOf("⏰  周会", SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time)), "3楼会议室", "5 分钟后", "停止该事件提醒")))
        // Removing every job must close the open page within a second of looper time.
        store()
        idle(1)
        assertTrue(activity.isFinishing)
        // A page opened for a missing id finishes at once.
        assertTrue(page("missing").isFinishing)
    }

    @Test
    fun snoozeMovesTheJobAndArmsItsAlarmOrKeepsThePageOnFailure() {
        store(job("a"))
        start("a")
        val activity = page("a")
        activity.button("5 分钟后").performClick()
        val moved = ReminderRuntime.jobs(app).getJSONObject("a").getLong("time")
        // Snoozing moves the job's time to at least five minutes past its original time.
        assertTrue(moved >= time + 5 * 60_000)
        // Exactly one alarm is set for the new time; it restarts ReminderAudioService for job a.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms.single { it.triggerAtTime == moved }
        assertEquals("a", shadowOf(alarm.operation).savedIntent.getStringExtra("id"))
        assertEquals(ReminderAudioService::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // The job's notification, whose id is a's hash code, is removed.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)!!).activeNotifications.none { it.id == "a".hashCode() })
        assertTrue(activity.isFinishing)
        store(job("b"))
        val failing = page("b")
        // Job b disappears after its page opens, so the snooze click fails.
        store()
        failing.button("5 分钟后").performClick()
        assertEquals("稍后提醒未成功，请重试", ShadowToast.getTextOfLatestToast())
        // On failure a toast is shown and the page stays open.
        assertFalse(failing.isFinishing)
    }

    @Test
    fun stopCancelsEveryJobOfTheEventOnly() {
        store(job("a", "e1"), job("b", "e1"), job("c", "e2"))
        page("a").button("停止该事件提醒").performClick()
        // Both jobs of e1 go, and the job of e2 stays.
        assertEquals(listOf("c"), ReminderRuntime.jobs(app).keys().asSequence().toList())
        store(job("x", ""), job("y", ""))
        page("x").button("停止该事件提醒").performClick()
        // An empty eventId does not group jobs: only x is removed.
        assertEquals(listOf("y"), ReminderRuntime.jobs(app).keys().asSequence().toList())
    }

    @Test
    fun cadenceSoundsThirtySecondsOnAndOffForFiveMinutes() {
        // Sounding runs from 0 to 29 999 ms and is off from 30 000 to 59 999 ms.
        assertTrue(ReminderCadence.sounding(0))
        assertTrue(ReminderCadence.sounding(29_999))
        assertFalse(ReminderCadence.sounding(30_000))
        assertFalse(ReminderCadence.sounding(59_999))
        // Alarm mode sounds through the pause at 45 s but stops at five minutes.
        assertTrue(ReminderCadence.sounding(45_000, alarmMode = true))
        assertFalse(ReminderCadence.sounding(5 * 60_000L, alarmMode = true))
        // Five minutes marks expiry.
        assertTrue(ReminderCadence.expired(5 * 60_000L))
        // A negative elapsed time never sounds, even in alarm mode.
        assertFalse(ReminderCadence.sounding(-1, alarmMode = true))
    }
}
