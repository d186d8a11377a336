/*
 * Runs one of many small deferred actions chosen by an integer kind, each using two untyped
 * payload objects, so that one Runnable class can be posted to executors, handlers or threads.
 * run() casts first and second to the types its branch expects and then calls into credential
 * callbacks, print jobs, Flutter method results, listener registries, lifecycle observers,
 * network-type detection, wake locks and video player state. The object has no mutable state. The
 * caller must pair each kind with matching payload types, and it must post the runnable to
 * whatever thread that branch's target needs.
 */
package app.bridge

import activity.ActionObserver
import activity.HostActivity
import activity.PendingAction
import analytics.EventCollector
import analytics.EventTime
import analytics.SimpleEvent
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.PowerManager
import android.print.PrintJob
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import cn.velderio.yxcalendar.MainActivity
import common.ValueHolder
import controllers.CredentialController
import credentials.CallbackResult
import credentials.ResultCallback
import app.bridge.Dispatcher
import errors.CallbackError
import errors.RequestError
import events.Event
import events.Listener
import events.ListenerRegistry
import formats.Format
import formats.VideoSize
import handlers.CredentialHandler
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.s_2
import media.HandlerWrapper
import media.InitCallback
import media.MediaUtil
import media.NetworkReceiver
import media.NetworkTypeHelper
import media.NetworkTypeObserver
import media.StateHolder
import media.StateUpdate
import media.WakeLockTask
import messages.Message
import player.Counters
import player.Evaluation
import player.OutputConfig
import player.Outputs
import player.PlayerImpl
import player.PlayerListener
import player.SizeEvent
import player.StateFunction
import printing.PrintCallback
import printing.PrintTask
import sound.AudioHolder
import sources.PeriodId
import video.VideoListener
import video.VideoRenderer

/**
 * kind picks the branch in run(), and first and second are that branch's inputs. The fields are
 * fixed at construction, so the same instance does the same work every time it runs.
 */
class TaskRunnable(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Runnable {

    /**
     * Builds a kind-27 task with the listener as first and the format as second, so running it
     * records the format on the player.
     */
    constructor(listener: VideoListener?, format: Format?, evaluation: Evaluation?) : this(27, listener, format)

    /**
     * A null or wrongly typed payload fails in the cast with a NullPointerException or
     * ClassCastException before any work is done. Any kind not listed, including negative values
     * and values above 27, falls into the else branch.
     */
    override fun run() {
        when (kind) {
            0 -> CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(
                first as ResultCallback, second as Exception
            )
            1 -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(
                first as ResultCallback, second as s_2
            )
            // Kinds 2 and 3 call the callback directly: second goes to onError unchanged, or it is
            // cast to CallbackResult for onResult.
            2 -> (first as ResultCallback).onError(second)
            3 -> (first as ResultCallback).onResult(second as CallbackResult)
            4 -> {
                val registry = first as ListenerRegistry
                val message = second as Message
                // The whole loop holds registry.lock, so registration code that locks on the same
                // object cannot change the list while it is walked. size is read once, so
                // listeners appended during the loop by this same thread are not notified in this
                // pass.
                synchronized(registry.lock) {
                    val listeners = registry.listeners
                    val size = listeners.size
                    var index = 0
                    while (index < size) {
                        val listener = listeners[index]
                        index++
                        (listener as Listener).onEvent(message, false)
                    }
                }
            }
            5 -> {
                val task = first as PrintTask
                val pending = second as BooleanArray
                val callback: PrintCallback = task.callback
                val printJob: PrintJob? = task.printJob
                // A missing print job is treated like state 6.
                val state = if (printJob == null) 6 else printJob.info.state
                // Only states 5, 6 and 7 report a result and clear pending[0]. Any other state
                // leaves the flag set and calls nothing. Example: state 7 reports success=false
                // with a null message.
                if (state == 5) {
                    callback.onPrintResult(task, true, null)
                    pending[0] = false
                } else if (state == 7) {
                    callback.onPrintResult(task, false, null)
                    pending[0] = false
                } else if (state == 6) {
                    callback.onPrintResult(task, false, "Unable to print")
                    pending[0] = false
                }
            }
            6 -> {
                val task = first as PrintTask
                val error: Throwable = second as Exception
                val callback: PrintCallback = task.callback
                val printJob: PrintJob? = task.printJob
                // Success is reported only when a print job exists and says it is completed. The
                // exception's message is passed along either way.
                callback.onPrintResult(task, printJob != null && printJob.isCompleted, error.message)
            }
            // Kinds 7 to 9 forward to the controller's callback(), and kinds 14 to 17 forward to
            // the handler's callback(). The payload is either passed as is or its a field is
            // passed.
            7 -> (first as CredentialController).callback().onError(second as CallbackError)
            8 -> (first as CredentialController).callback().onResult(second as CallbackResult)
            9 -> (first as CredentialController).callback().onError((second as s_2).a)
            // The target is cast to ValueHolder, and the event is dispatched with the fixed
            // argument 3.
            10 -> ((first as Dispatcher).target as ValueHolder).dispatch(second as events.Event, 3)
            11 -> MainActivity.deliverResult(first as MethodChannel.Result, second as Map<*, *>)
            12 -> MainActivity.deliverError(first as MethodChannel.Result, second as Exception)
            13 -> {
                val context = first as Context
                val callback = second as InitCallback
                // The audio manager is stored before onInit runs, so the callback can already read
                // AudioHolder.audioManager. It may be null if the service is unavailable.
                AudioHolder.audioManager = context.getSystemService("audio") as AudioManager?
                callback.onInit()
            }
            14 -> (first as CredentialHandler).callback().onError(second as CallbackError)
            15 -> (first as CredentialHandler).callback().onError((second as s_2).a)
            16 -> (first as CredentialHandler).callback().onResult(second as CallbackResult)
            17 -> (first as CredentialHandler).callback().onError(second as RequestError)
            18 -> {
                val hostActivity = first as HostActivity
                val action = second as PendingAction
                // The observer is attached to the activity's lifecycle and takes both the pending
                // action and the activity.
                hostActivity.lifecycle.addObserver(ActionObserver(0, action, hostActivity))
            }
            19 -> {
                val holder = first as StateHolder
                // The new state is computed from the current one and saved before the update is
                // posted, so the posted StateUpdate carries the same value the holder now has.
                val state = (second as StateFunction).apply(holder.state)
                holder.state = state
                val update = StateUpdate(holder, state, 1)
                val wrapper = holder.handlerWrapper as HandlerWrapper
                // Skips posting when the handler's looper thread is no longer alive, so no update
                // is queued for a thread that will not run it.
                if (wrapper.handler.looper.thread.isAlive) {
                    wrapper.post(update)
                }
            }
            20 -> {
                val observer = first as NetworkTypeObserver
                val context = second as Context
                val intentFilter = IntentFilter()
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // The receiver keeps the observer as its owner, and kind 21 later reads it back
                // from receiver.owner.
                context.registerReceiver(NetworkReceiver(0, observer), intentFilter)
            }
            21 -> {
                val receiver = first as NetworkReceiver
                val context = second as Context
                val observer = receiver.owner as NetworkTypeObserver
                val connectivityManager = context.getSystemService("connectivity") as ConnectivityManager?
                // Maps the active network to a network type code
                val networkType = run {
                    // With no ConnectivityManager, or when reading the active network throws
                    // SecurityException, the code is 0. With no active network, or one that is not
                    // connected, the code is 1.
                    if (connectivityManager == null) {
                        return@run 0
                    }
                    val activeNetworkInfo: NetworkInfo? = try {
                        connectivityManager.activeNetworkInfo
                    } catch (e: SecurityException) {
                        return@run 0
                    }
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                        return@run 1
                    }
                    val type = activeNetworkInfo.type
                    // Type 1 gives 2, type 6 gives 5, type 9 gives 7, and any other type outside
                    // 0, 4 and 5 gives 8. Types 0, 4 and 5 fall through to the subtype mapping
                    // below.
                    if (type != 0) {
                        if (type == 1) {
                            return@run 2
                        }
                        if (type != 4 && type != 5) {
                            if (type != 6) {
                                return@run if (type != 9) 8 else 7
                            }
                            return@run 5
                        }
                    }
                    when (activeNetworkInfo.subtype) {
                        1, 2 -> 3
                        3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                        13 -> 5
                        18 -> 2
                        // Subtype 20 maps to 9 only on SDK 29 or later and to 0 before that.
                        // Unlisted subtypes map to 6.
                        20 -> if (Build.VERSION.SDK_INT >= 29) 9 else 0
                        else -> 6
                    }
                }
                // On SDK 31 and later, code 5 is handed to NetworkTypeHelper.refine instead of
                // being reported directly. Every other result goes straight to the observer.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    NetworkTypeHelper.refine(context, observer)
                } else {
                    observer.updateNetworkType(networkType)
                }
            }
            22 -> {
                val task = first as WakeLockTask
                val flag = second as AtomicBoolean
                val holder = task.holder as ValueHolder
                // The flag is checked here and again under the holder lock in kind 23, so the
                // release on the new thread happens only if the flag is still set at that point.
                if (flag.get()) {
                    Thread(TaskRunnable(23, holder, flag), "ExoPlayer:WakeLockManager").start()
                }
            }
            23 -> {
                val holder = first as ValueHolder
                val flag = second as AtomicBoolean
                synchronized(holder) {
                    if (flag.get()) {
                        // The wake lock is read under the same monitor as the flag check, and a
                        // null value is skipped.
                        val wakeLock = holder.value as PowerManager.WakeLock?
                        wakeLock?.release()
                    }
                }
            }
            24 -> {
                val holder = first as ValueHolder
                val size = second as VideoSize
                (holder.value as VideoRenderer).sizeListener.onVideoSizeChanged(size)
            }
            25 -> {
                val videoListener = first as VideoListener
                val config = second as OutputConfig
                val playerListener: PlayerListener = videoListener.listener
                val description = MediaUtil.DESCRIPTION
                // The player's output target and the config are handed to Outputs.apply.
                Outputs.apply(playerListener.player.outputTarget, config)
            }
            26 -> {
                val videoListener = first as VideoListener
                val size = second as VideoSize
                val playerListener: PlayerListener = videoListener.listener
                val description = MediaUtil.DESCRIPTION
                val player: PlayerImpl = playerListener.player
                // The size is stored on the player before listeners get event 25, so listeners
                // that read player.videoSize see the new value.
                player.videoSize = size
                player.listeners.send(25, SizeEvent(size))
            }
            27 -> {
                val videoListener = first as VideoListener
                val format = second as Format
                val playerListener: PlayerListener = videoListener.listener
                val description = MediaUtil.DESCRIPTION
                val player: PlayerImpl = playerListener.player
                player.videoFormat = format
                val analytics: EventCollector = player.analytics
                // Analytics receives event 1017 with SimpleEvent(3), stamped with the collector's
                // current event time.
                analytics.sendEvent(analytics.currentEventTime(), 1017, SimpleEvent(3))
            }
            else -> {
                val videoListener = first as VideoListener
                val counters = second as Counters
                // Waits for any writer holding the counters' lock
                synchronized(counters) {
                }
                val playerListener: PlayerListener = videoListener.listener
                val description = MediaUtil.DESCRIPTION
                val player: PlayerImpl = playerListener.player
                val analytics: EventCollector = player.analytics
                // The event time comes from the analytics queue's current period. Event 1020 is
                // sent before videoFormat is cleared.
                val eventTime: EventTime = analytics.eventTimeFor(analytics.queue.current as PeriodId)
                analytics.sendEvent(eventTime, 1020, ListenerEvent(eventTime, counters, 18))
                player.videoFormat = null
            }
        }
    }
}
