/*
 * Dispatches a deferred action chosen by kind, from 0 to 21, with the else branch taking every
 * other value; each branch casts the two stored arguments to the types it needs and performs one
 * action. The actions post callbacks to executors, forward values or errors to Flutter
 * method-channel results and event sinks, remove network listeners, handle work by id inside a
 * database bracket, or apply settings to a connection. Kinds 15 and 16 work as a pair:
 * applySettings builds the merged settings, then schedules a new CallbackTask of kind 16 that
 * hands them to the connection's listener. Most branches return l.a, but kinds 3, 4 and 5 return
 * whatever the activity or runtime helper returns.
 */
package app.tasks

import a6.a0_2
import android.net.ConnectivityManager
import android.window.SplashScreenView
import cn.velderio.yxcalendar.MainActivity
import cn.velderio.yxcalendar.ReminderAlarmActivity
import cn.velderio.yxcalendar.ReminderRuntime
import e6.i_2
import e6.n_2
import io.flutter.plugin.common.MethodChannel
import j6.h_2
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import ke.b0
import ke.o_2
import ke.p_2
import ke.x_2
import kotlin.jvm.internal.Ref
import v0.j_2
import vc.l
import wc.t_2
import jd.a_2

// Runs one of several deferred actions chosen by [kind] on two captured arguments.
class CallbackTask(
    @JvmField val kind: Int,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?
) : a_2 {
    /**
     * Puts function in arg1 and result in arg2, in that order, and keeps kind.
     */
    constructor(function: vc.a_2, result: ib.b_2, plugin: ib.l, kind: Int) : this(kind, function, result)

    // Merges the new settings into the peer settings and widens every open stream by the size change.
    private fun applySettings(): Any {
        val reader = arg1 as o_2
        val settings = arg2 as b0
        val mergedSettings = Ref.ObjectRef<b0>()
        val connection = reader.b
        val delta: Long
        val streams: Array<x_2>?
        synchronized(connection.w) {
            synchronized(connection) {
                val previous = connection.r
                val merged = b0()
                merged.b(previous)
                merged.b(settings)
                mergedSettings.element = merged
                // Each stream's e changes by this delta, for example previous.a() of 65535 and
                // merged.a() of 1048576 give a delta of 983041.
                delta = merged.a().toLong() - previous.a()
                streams = if (delta != 0L && !connection.b.isEmpty()) {
                    connection.b.values.toTypedArray()
                } else {
                    null
                }
                connection.r = mergedSettings.element
                // Schedules kind 16 on connection.j under the name connection.c + " onSettings",
                // passing the ObjectRef so the listener receives the merged value.
                ge.c_2.b(connection.j, connection.c + " onSettings", CallbackTask(16, connection, mergedSettings))
            }
            try {
                connection.w.a(mergedSettings.element)
            } catch (error: IOException) {
                val code = ke.b_2.PROTOCOL_ERROR
                connection.a(code, code, error)
            }
        }
        if (streams != null) {
            for (stream in streams) {
                // Each stream is updated under its own monitor after the connection locks are
                // released; waiting threads are woken only when delta is positive.
                synchronized(stream) {
                    stream.e += delta
                    if (delta > 0L) {
                        (stream as Object).notifyAll()
                    }
                }
            }
        }
        return l.a
    }

    override fun a(): Any? {
        return when (kind) {
            0 -> { val callback = arg1 as jd.c_2
             val value = arg2 as Ref.ObjectRef<*>
            callback.invoke(value.element)
            l.a }
            1 -> { val executor = arg1 as Executor
             val callback = arg2 as v0.c_2
             // Wraps callback in a1.b_2 with tag 7 and hands it to the executor, so the calling
             // thread does not wait for it.
             executor.execute(a1.b_2(callback, 7))
            l.a }
            2 -> { val owner = arg1 as c1.d_2
             val value = arg2 as j_2
             owner.e().execute(a1.c_2(8, owner, value))
            l.a }
            3 -> MainActivity.onSplashScreenExit(arg1 as SplashScreenView, arg2 as MainActivity)
            4 -> ReminderAlarmActivity.snoozeReminder(arg1 as ReminderAlarmActivity, arg2 as String)
            5 -> ReminderRuntime.replyCapabilities(arg1 as MethodChannel.Result, arg2 as MainActivity)
            6 -> { val owner = arg1 as e1.b_2
             val value = arg2 as j_2
             owner.f().execute(a1.c_2(16, owner, value))
            l.a }
            7 -> { val listener = arg1 as b1.f_2
             val connectivityManager = arg2 as ConnectivityManager
             // Under the lock on i_2.b, removes this listener from the shared set i_2.c; only when
             // the last listener leaves is the shared callback i_2.a unregistered and f, d and e
             // reset to null, null and false.
             synchronized(i_2.b) {
                val listeners = i_2.c
                listeners.remove(listener)
                if (listeners.isEmpty()) {
                    a0_2.e().a(n_2.a, "NetworkRequestConstraintController unregister shared callback")
                    connectivityManager.unregisterNetworkCallback(i_2.a)
                    i_2.f = null
                    i_2.d = null
                    i_2.e = false
                }
            }
            l.a }
            8 -> { val controller = arg1 as f6.b_2
             val listener = arg2 as f6.a_2
             val tracker = controller.a
             synchronized(tracker.c) {
                // tracker.d() runs only if this call removed the listener and left the set empty;
                // removing an unknown or already removed listener does nothing.
                if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
                    tracker.d()
                }
            }
            l.a }
            9 -> { val result = arg1 as ib.b_2
             val value = arg2
            result.a.success(value)
            l.a }
            10 -> { val block = arg1 as jd.c_2
             val result = arg2 as ib.b_2
                try {
                // Gives block a reference to success on MethodChannel.Result bound to result;
                // anything block throws is routed to ib.l.a with the same result.
                block.invoke(ib.k_2(1, result, MethodChannel.Result::class.java, "success", "success(Ljava/lang/Object;)V", 0))
            } catch (error: Exception) {
                ib.l.a(result, error)
            }
            l.a }
            11 -> { val block = arg1 as a_2
             val result = arg2 as ib.b_2
             try {
                val value = block.a()
                // A Unit result is reported as null
                result.success(if (value != l.a) value else null)
            } catch (error: Exception) {
                ib.l.a(result, error)
            }
            l.a }
            12 -> { val plugin = arg1 as ib.l
             val config = arg2 as pb.c_2
             val channel = plugin.g
             val extras = config.p
             // The three config values are put after the extras are copied, so they override
             // extras of the same name; for example, extras {sampleRate: 8000, tag: x} with
             // config.c 44100 gives {sampleRate: 44100, tag: x, numChannels, bitRate}.
             val settings = t_2.m0(
                vc.f_2("sampleRate", config.c),
                vc.f_2("numChannels", config.d),
                vc.f_2("bitRate", config.b))
             val arguments = LinkedHashMap(extras)
             arguments.putAll(settings)
            channel.invokeMethod("onConfigChanged", arguments)
            l.a }
            13 -> { val workManager = arg1 as b6.x_2
             val id = arg2 as UUID
             val database = workManager.g
             // h_2.a runs between database.b() and database.o(); database.f() runs in finally even
             // if h_2.a throws, and b6.j_2.b is reached only when the block completes normally.
             database.b()
             try {
                val workId = id.toString()
                h_2.a(workManager, workId)
                database.o()
            } finally {
                database.f()
            }
             b6.j_2.b(workManager.f, workManager.g, workManager.i)
            l.a }
            14 -> { val connection = arg1 as p_2
             val stream = arg2 as x_2
             try {
                connection.a.d(stream)
            } catch (error: IOException) {
                // A listener IOException is logged at level 4 with connection.c, then the stream
                // gets PROTOCOL_ERROR through stream.d; a second IOException from that call is
                // dropped.
                ne.e_2.a.j(4, "Http2Connection.Listener failure for ${connection.c}", error)
                try {
                    stream.d(ke.b_2.PROTOCOL_ERROR, error)
                } catch (ignored: IOException) {
                }
            }
            l.a }
            15 -> applySettings()
            16 -> { val connection = arg1 as p_2
             val settings = arg2 as Ref.ObjectRef<*>
            connection.a.c(connection, settings.element as b0)
            l.a }
            17 -> { val recorder = arg1 as qb.f_2
             val error = arg2 as Throwable
             recorder.c.g(error)
            l.a }
            18 -> { val callback = arg1 as ae.c_2
             val error = arg2 as Exception
            callback.invoke(error)
            l.a }
            19 -> { val stream = arg1 as sb.a_2
             val bytes = arg2 as ByteArray?
             stream.a?.success(bytes)
            l.a }
            20 -> { val stream = arg1 as sb.a_2
             val error = arg2 as Exception
             val sink = stream.a
             if (sink != null) {
                // Error code "-1"; the message falls back to toString() when absent, and the
                // details are the cause's string or null.
                sink.error("-1", error.message ?: error.toString(), error.cause?.toString())
            }
            l.a }
            21 -> { val stream = arg1 as sb.b_2
             val state = arg2 as pb.d_2
             stream.a?.success(state.a)
            l.a }
            else -> { val stream = arg1 as sb.b_2
             val error = arg2 as Exception
             val sink = stream.a
             if (sink != null) {
                sink.error("-1", error.message ?: error.toString(), error.cause?.toString())
            }
            l.a }
        }
    }
}
