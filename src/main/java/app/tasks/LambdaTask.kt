/*
 * Runs a deferred action chosen by kind using three stored arguments. Kinds 0 to 2 post a callback
 * with a value onto an executor, and kinds 3 and 5 return the result of a helper call. Kind 4
 * unregisters a network callback only when a flag shows it was registered. Kind 6 and the else
 * branch drive qb.f_2 with a configuration and report through CallbackTask: a kind 12 task
 * announces changed settings and a kind 18 task delivers a start failure.
 */
package app.tasks

import a6.a0_2
import android.net.ConnectivityManager
import cn.velderio.yxcalendar.ReminderAlarmActivity
import e6.n_2
import java.util.concurrent.Executor
import jd.a_2
import kotlin.jvm.internal.Ref
import v0.j_2
import vc.l

// Runs one of several deferred actions chosen by [kind] on three captured arguments.
class LambdaTask(
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val kind: Int
) : a_2 {
    override fun a(): Any? {
        return when (kind) {
            0 -> { val executor = arg1 as Executor
             val callback = arg2 as v0.c_2
             executor.execute(a1.c_2(2, callback, arg3))
            l.a }
            1 -> { val executor = arg1 as Executor
             val callback = arg2 as v0.c_2
             val value = arg3 as j_2
             executor.execute(a1.c_2(3, callback, value))
            l.a }
            2 -> { val executor = arg1 as Executor
             val callback = arg2 as v0.c_2
             val value = arg3 as w0.e_2
             executor.execute(b1.g_2(callback, value, 1))
            l.a }
            3 -> ReminderAlarmActivity.handleReminderAction(arg1 as String, arg2 as ReminderAlarmActivity, arg3 as String)
            4 -> { val registered = arg1 as Ref.BooleanRef
             val connectivityManager = arg2 as ConnectivityManager
             val networkCallback = arg3 as e6.d_2
             // ConnectivityManager throws IllegalArgumentException for a callback that is not
             // registered, so the flag guards the call.
             if (registered.element) {
                a0_2.e().a(n_2.a, "NetworkRequestConstraintController unregister callback")
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
            l.a }
            5 -> { val checker = arg1 as de.f_2
             val chainSource = arg2 as de.p_2
             val target = arg3 as de.a_2
             // Throws NullPointerException if checker.b is null.
             val verifier = checker.b!!
             val chain = chainSource.a()
             verifier.h(target.h.d, chain) }
            6 -> { val plugin = arg1 as ib.l
             val config = arg2 as pb.c_2
             val result = arg3 as ib.b_2
             try {
                val recorder = plugin.h
                // When recorder.e is set, recorder.b(false, ...) is called first with a task
                // carrying config and callback; otherwise config goes straight to recorder.a. Any
                // exception goes to ib.l.a with result.
                val callback = ae.c_2(6, result, plugin)
                if (recorder.e != null) {
                    recorder.b(false, com.builttoroam.devicecalendar.b_2(recorder, config, callback, 1))
                } else {
                    recorder.a(config, callback)
                }
            } catch (error: Exception) {
                ib.l.a(result, error)
            }
            l.a }
            else -> { val recorder = arg1 as qb.f_2
             val session = arg2 as qb.e_2
             val callback = arg3 as ae.c_2
             // If this session is no longer the recorder's current one, callback gets null and
             // nothing is started.
             if (recorder.e !== session) {
                callback.invoke(null)
            } else {
                try {
                    val started = session.a.start()
                    val previous = session.b
                    // Report the configuration only when it differs from the one requested
                    if (started.c != previous.c || started.d != previous.d || started.b != previous.b) {
                        val plugin = recorder.c.b as ib.l
                        // For example, requesting 48000 when start() returns 44100 in c posts a
                        // kind 12 CallbackTask that sends onConfigChanged.
                        tb.a_2.a(CallbackTask(12, plugin, started))
                    }
                    session.b = started
                    (recorder.a.c as kb.e_2).b(started)
                    recorder.d(session, pb.d_2.RECORD)
                } catch (error: Exception) {
                    recorder.e = null
                    qb.f_2.c(recorder, session, false, null, CallbackTask(18, callback, error), 6)
                    return l.a
                }
                callback.invoke(null)
            }
            l.a }
        }
    }
}
