/*
 * Keeps home-screen widgets current for the life of the process. onCreate registers two dynamic
 * receivers. A WidgetDailyRefreshReceiver gets configuration, date, time and timezone changes, and
 * an inline receiver asks WidgetThemeRefreshGuard to recheck the theme on screen-on and
 * user-present. Configuration changes delivered to the application itself trigger the same
 * recheck. The guard is told the process started only after both receivers are registered.
 */
package cn.velderio.yxcalendar

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration

class MainApplication : Application() {

    private val configChangeReceiver = WidgetDailyRefreshReceiver()

    private val widgetThemeGuardReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            WidgetThemeRefreshGuard.checkAfterNormalRefresh(context)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        WidgetThemeRefreshGuard.checkAfterNormalRefresh(this)
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(
            configChangeReceiver,
            IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED).apply {
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
        )
        registerReceiver(
            widgetThemeGuardReceiver,
            IntentFilter(Intent.ACTION_SCREEN_ON).apply {
                addAction(Intent.ACTION_USER_PRESENT)
            }
        )
        WidgetThemeRefreshGuard.onProcessStarted(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        // Each unregister is wrapped on its own, so an exception thrown by the first does not skip
        // the second.
        runCatching {
            unregisterReceiver(configChangeReceiver)
        }
        runCatching {
            unregisterReceiver(widgetThemeGuardReceiver)
        }
    }
}
