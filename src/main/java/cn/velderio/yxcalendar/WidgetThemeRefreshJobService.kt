/*
 * Runs the periodic fallback: each start sends a check that cannot open a new lease to the guard's
 * executor, then ends the job on the main thread when it finishes.
 */
package cn.velderio.yxcalendar

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Future

class WidgetThemeRefreshJobService : JobService() {

    private var task: Future<*>? = null
    /**
     * Compared inside the posted callback, so a run already stopped by onStopJob does not call
     * jobFinished.
     */
    private var activeParams: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        activeParams = params
        task = WidgetThemeRefreshGuard.executor.submit(Runnable {
            WidgetThemeRefreshGuard.check(applicationContext, allowActivation = false)
            Handler(Looper.getMainLooper()).post {
                if (activeParams == params) {
                    activeParams = null
                    task = null
                    jobFinished(params, false)
                }
            }
        })
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // cancel(false) lets a check that is already running finish, but drops one still queued.
        task?.cancel(false)
        task = null
        activeParams = null
        return true // ask the system to reschedule this run
    }
}
