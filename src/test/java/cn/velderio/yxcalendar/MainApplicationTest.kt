/*
 * Checks that starting MainApplication registers receivers at runtime. One
 * WidgetDailyRefreshReceiver must listen for configuration, date, time and time-zone changes, and
 * one other receiver must listen for screen-on and user-present.
 */
package cn.velderio.yxcalendar

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class MainApplicationTest {
    @Test
    fun startRegistersRefreshAndThemeGuardReceivers() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        val registered = shadowOf(app).registeredReceivers
        // The runtime registration: manifest receivers cannot get CONFIGURATION_CHANGED.
        val refresh = registered.filter { it.broadcastReceiver is WidgetDailyRefreshReceiver && it.intentFilter.hasAction(Intent.ACTION_CONFIGURATION_CHANGED) }
        assertEquals(1, refresh.size)
        listOf(Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED).forEach { assertTrue(it, refresh[0].intentFilter.hasAction(it)) }
        // The guard is found by ACTION_SCREEN_ON alone, without checking its class, and must be
        // the only receiver with that action.
        val guard = registered.filter { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) }
        assertEquals(1, guard.size)
        assertTrue(guard[0].intentFilter.hasAction(Intent.ACTION_USER_PRESENT))
    }
}
