/*
 * A full-screen, lock-screen-capable alarm page for one reminder, looked up by the id carried in
 * the launching intent. show reads the reminder's job from ReminderRuntime.jobs, draws the page,
 * and starts a half-second poll. The page closes itself once that job no longer exists, whether
 * the user stopped it here or elsewhere. The snooze and stop buttons go through ReminderRuntime
 * before closing. onResume repeats the existence check so a screen that comes back to the
 * foreground doesn't linger for a finished reminder.
 */
package cn.velderio.yxcalendar

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReminderAlarmActivity : Activity() {
    /**
     * Bound to the main looper, so the poll runs on the UI thread alongside view changes.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only after show finds a job; stays null if no reminder has been displayed.
     */
    private var reminderId: String? = null
    // Polls until the reminder job is gone, then closes the screen.
    private val finishWhenStopped = object : Runnable {
      override fun run() {
        // Without an id there is nothing to watch, so the screen closes at once.
        val id = reminderId ?: return finishAlarmScreen()
        if (ReminderRuntime.jobs(this@ReminderAlarmActivity).optJSONObject(id) == null) finishAlarmScreen()
        else handler.postDelayed(this, 500)
      }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // API 27+ uses the activity methods; older releases get the equivalent window flags to show
      // over the lock screen and wake the display.
      if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
      } else {
        @Suppress("DEPRECATION")
        window.addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
      }
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      show(intent)
    }

    /**
     * When the running activity is reused, the new intent replaces the old one and the page is
     * rebuilt for its reminder id.
     */
    override fun onNewIntent(intent: Intent) {
      super.onNewIntent(intent)
      setIntent(intent)
      show(intent)
    }

    override fun onResume() {
      super.onResume()
      val id = reminderId
      // Checks straight away on return rather than waiting for the next poll tick.
      if (id != null && ReminderRuntime.jobs(this).optJSONObject(id) == null) finishAlarmScreen()
    }

    override fun onDestroy() {
      // Stops the poll so it does not keep running against a destroyed activity.
      handler.removeCallbacks(finishWhenStopped)
      super.onDestroy()
    }

    /**
     * Back does nothing, leaving snooze or stop as the only ways out.
     */
    override fun onBackPressed() = Unit

    private fun show(source: Intent) {
      val id = source.getStringExtra(EXTRA_ID)
      val job = if (id != null) ReminderRuntime.jobs(this).optJSONObject(id) else null
      // A missing extra or an id with no stored job closes the screen instead of showing an empty
      // alarm.
      if (id == null || job == null) return finishAlarmScreen()
      reminderId = id
      val eventId = job.optString("eventId")
      val title = job.optString("title", "提醒")
      val body = job.optString("body")
      setContentView(buildSurface(
        title,
        body,
        job.optLong("time"),
        { cancelReminder(eventId, id) },
        {
          // The screen closes only if snooze succeeds; on failure it stays open with a toast so
          // the user can try again.
          try { ReminderRuntime.snooze(this, id); finishAlarmScreen() }
          catch (_: Exception) { Toast.makeText(this, "稍后提醒未成功，请重试", Toast.LENGTH_SHORT).show() }
        },
      ))
      // Clearing before posting keeps repeated show calls from running two polls at once.
      handler.removeCallbacks(finishWhenStopped)
      handler.post(finishWhenStopped)
    }

    private fun finishAlarmScreen() {
      handler.removeCallbacks(finishWhenStopped)
      // The poll, onResume and both buttons can all land here; the isFinishing guard makes later
      // calls no-ops.
      if (!isFinishing) finishAndRemoveTask()
    }

    private fun cancelReminder(eventId: String, scheduleId: String) {
      // With an event id, cancellation goes through cancelOwner for that event; otherwise only
      // this schedule id is cancelled.
      if (eventId.isNotEmpty()) ReminderRuntime.cancelOwner(this, eventId)
      else ReminderRuntime.cancel(this, scheduleId)
      finishAlarmScreen()
    }

    private fun buildSurface(
      title: String,
      body: String,
      time: Long,
      onStop: () -> Unit,
      onSnooze: () -> Unit,
    ): View {
      val page = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(28), dp(32), dp(28), dp(28))
        setBackgroundColor(Color.rgb(8, 9, 11))
      }
      // The 2:3 weighted spaces split the spare height, placing the text above centre and pushing
      // the buttons toward the bottom.
      page.addView(Space(this), weightedSpace(2f))
      page.addView(text("⏰  $title", 25f, Color.rgb(217, 219, 224), Typeface.NORMAL).apply {
        gravity = Gravity.CENTER
        maxLines = 3
      }, matchWidth())
      // Formats the job's time as hour:minute in the device locale.
      val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))
      page.addView(text(timeText, 92f, Color.rgb(245, 245, 247), Typeface.NORMAL).apply {
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL)
      }, margins(18))
      if (body.isNotBlank()) {
        page.addView(text(body, 16f, Color.rgb(162, 167, 176), Typeface.NORMAL).apply {
          gravity = Gravity.CENTER
          maxLines = 3
        }, margins(20))
      }
      page.addView(text("示例应用", 15f, Color.rgb(126, 131, 141), Typeface.NORMAL).apply {
        gravity = Gravity.CENTER
        letterSpacing = .15f
      }, margins(24))
      page.addView(Space(this), weightedSpace(3f))
      page.addView(actionButton("5 分钟后", Color.rgb(0, 136, 255), onSnooze), margins(24))
      page.addView(actionButton("停止该事件提醒", Color.rgb(36, 38, 43), onStop), margins(14))
      // fillViewport lets the page's weights fill the screen when it fits, while still scrolling
      // on short displays.
      return ScrollView(this).apply {
        isFillViewport = true
        setBackgroundColor(Color.rgb(8, 9, 11))
        addView(page, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      }
    }

    private fun actionButton(label: String, color: Int, action: () -> Unit) = Button(this).apply {
      text = label
      textSize = 20f
      setTextColor(Color.WHITE)
      isAllCaps = false
      minHeight = dp(72)
      background = GradientDrawable().apply {
        setColor(color)
        // A 40dp radius on a button at least 72dp tall rounds the ends into a pill shape.
        cornerRadius = dp(40).toFloat()
      }
      setOnClickListener { action() }
    }

    private fun text(value: String, sizeSp: Float, color: Int, style: Int) = TextView(this).apply {
      text = value
      textSize = sizeSp
      setTextColor(color)
      typeface = Typeface.create("sans-serif", style)
      // Dropping font padding keeps the large clock digits tight to their margins.
      includeFontPadding = false
    }

    private fun margins(top: Int) = matchWidth().apply { topMargin = dp(top) }
    private fun matchWidth() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    /**
     * Zero height plus a weight makes the Space take only its share of leftover height.
     */
    private fun weightedSpace(weight: Float) = LinearLayout.LayoutParams(MATCH_PARENT, 0, weight)
    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(28) = 77.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
      const val EXTRA_ID = "yx_reminder_id"
    }
}
