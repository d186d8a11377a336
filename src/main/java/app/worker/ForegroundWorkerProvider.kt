package app.worker

import android.content.Context

import androidx.work.impl.WorkDatabase

import backend.BackendLookup
import factory.InstanceFactory
import foreground.ForegroundProcessor
import guard.SyncGuard
import provider.ValueProvider
import scheduling.SchedulerHandle
import shared.CombinedParser
import store.EventRepository
import store.HealthMetricsStore
import upload.EventUploader
import v4.ClockSource
import workcore.WorkConfig
import workcore.WorkExtras
import workspec.WorkSpecEntry

import java.util.ArrayList
import java.util.concurrent.Executor

/**
 * Builds an EventUploader on each get() call, reading every dependency from the providers held in
 * these untyped fields.
 */
class ForegroundWorkerProvider : InstanceFactory {
    @JvmField
    var processorProvider: Any? = null

    @JvmField
    var trackerProvider: Any? = null

    @JvmField
    var foregroundProcessor: Any? = null

    @JvmField
    var database: Any? = null

    @JvmField
    var taskExecutor: Any? = null

    @JvmField
    var schedulers: Any? = null

    @JvmField
    var appContext: Any? = null

    constructor(
        context: Context,
        processorProvider: WorkConfig?,
        trackerProvider: CombinedParser?,
        foregroundProcessor: ForegroundProcessor,
        database: WorkDatabase?,
        taskExecutor: WorkSpecEntry?,
        schedulers: ArrayList<*>?
    ) {
        this.processorProvider = processorProvider
        this.trackerProvider = trackerProvider
        this.foregroundProcessor = foregroundProcessor
        this.database = database
        this.taskExecutor = taskExecutor
        this.schedulers = schedulers
        // Only the application context is kept, so this factory never holds on to a shorter-lived
        // Context.
        val applicationContext: Context = context.applicationContext
        appContext = applicationContext
        WorkExtras()
    }

    /**
     * Leaves every field null, so all of them must be assigned before get() is called, or the
     * casts there throw.
     */
    constructor()

    // Each field holds a provider or, for appContext and database, the value itself; the uploader
    // is built from their current values.
    override fun get(): Any {
        // Each field must hold a ValueProvider, except foregroundProcessor, which must be a
        // SchedulerHandle; anything else fails with ClassCastException. appContext and database
        // may also hold the Context and WorkDatabase that the main constructor stores; the
        // database then gives its query executor.
        val context = when (val held = appContext) {
            is ValueProvider -> held.get()
            else -> held
        } as Context?
        val backendLookup = (processorProvider as ValueProvider).get() as BackendLookup?
        val eventRepository = (trackerProvider as ValueProvider).get() as EventRepository?
        val schedulerHandle = (foregroundProcessor as SchedulerHandle).get() as SchedulerHandle?
        val executor = when (val held = database) {
            is ValueProvider -> held.get()
            else -> (held as WorkDatabase?)?.queryExecutor
        } as Executor?
        val syncGuard = (taskExecutor as ValueProvider).get() as SyncGuard?
        val primaryClock = ClockSource(6)
        val secondaryClock = ClockSource(5)
        val healthMetricsStore = (schedulers as ValueProvider).get() as HealthMetricsStore?
        return EventUploader(
            context,
            backendLookup,
            eventRepository,
            schedulerHandle,
            executor,
            syncGuard,
            primaryClock,
            secondaryClock,
            healthMetricsStore
        )
    }
}
