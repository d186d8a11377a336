/*
 * Bundles several unrelated roles into one class, and the type value fixed at construction chooses
 * among them. With type 25 it acts as a subtitle parser factory: create, getReplacementBehavior
 * and supportsFormat each switch on the format's sample MIME type and cover the same nine types,
 * while any other type supports none. migrate rewrites work rows one way for type 7 and another
 * way for any other type. The seeking, reading and cue-iteration methods do nothing, return fixed
 * values or throw, and load records a clock offset once in NtpClock's shared state. The companion
 * holds static helpers for choosing a load-error fallback, computing a retry delay and serializing
 * items into a parcel byte array.
 */
package app.media

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock

import chunk.ChunkIterator

import cn.velderio.yxcalendar.ReminderIntentFactory

import collect.ItemList

import datasource.BadResponseCodeException
import datasource.CleartextBlockedException
import datasource.DataSourceFailure

import decode.DecodeCallbacks
import decode.SelectorFunction

import dvb.DvbParser

import extract.IndexedParser
import extract.InputSource
import extract.SeekTable
import extract.UnseekableTable

import loaderror.LoadErrorDetails

import loading.DataLoader
import loading.LoaderFactory
import loading.LoaderRegistry
import loading.RemoteUrl
import loading.WrappedLoader

import media.MediaFormat
import media.ParseFailure

import pool.BitmapCache

import seeking.StreamSeeker

import shared.CombinedParser

import sqlite.Database

import ssa.SsaParser

import subrip.SubripParser

import subtitle.CueParser
import subtitle.CueParserFactory

import time.NtpClock

import ttml.TtmlParser

import tx3g.Tx3gParser

import upstream.ErrorPolicy
import upstream.FallbackChoice
import upstream.FallbackOptions
import upstream.LoadTask
import upstream.UnexpectedLoadException

import vtt.VttParser

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.NoSuchElementException

class SubtitleFactory : StreamSeeker, LoaderFactory, ChunkIterator, ErrorPolicy, DecodeCallbacks, LoadTask, CueParserFactory {
    /**
     * Selects the role this instance plays. Methods below compare it with 7 and 25, and it never
     * changes after construction.
     */
    @JvmField
    val type: Int

    constructor(type: Int) {
        this.type = type
    }

    /**
     * Ignores the context and fixes type at 27, which matches neither 7 nor 25. So create throws,
     * supportsFormat returns false, getReplacementBehavior returns 1 and migrate takes its non-7
     * branch.
     */
    constructor(context: Context?) {
        type = 27
    }

    /**
     * Reports the stream as unseekable, passing the same sentinel value that computeRetryDelay
     * returns for errors it will not retry.
     */
    override fun createSeekTable(): SeekTable {
        return UnseekableTable(-9223372036854775807L)
    }

    override fun onObtainBounds() {
    }

    override fun teardown() {
    }

    override fun startSeek(position: Long) {
    }

    override fun read(input: InputSource): Long {
        return -1L
    }

    override fun cancel() {
    }

    // Queries the clock offset once and stores it unless another load already did.
    override fun load() {
        // The outer initLock keeps two loads from querying at once. valueLock guards only the flag
        // and the offset, and the query itself runs outside valueLock.
        synchronized(NtpClock.initLock) {
            val valueLock = NtpClock.valueLock
            synchronized(valueLock) {
                // Returning here releases both locks. A second caller that waited on initLock
                // finds the flag already set and skips the query.
                if (NtpClock.isInitialized) {
                    return
                }
            }
            // If the query throws, the flag stays false and a later load tries again.
            val offsetMs = NtpClock.queryOffsetMs()
            synchronized(valueLock) {
                SystemClock.elapsedRealtime()
                NtpClock.offsetMs = offsetMs
                NtpClock.isInitialized = true
            }
        }
    }

    /**
     * Returns 6 for 7 and 3 for any other value, so 5 gives 3.
     */
    fun getTargetVersion(i: Int): Int {
        return if (i == 7) 6 else 3
    }

    /**
     * With type 7, sets period_count to 1 where both last_enqueue_time and interval_duration are
     * nonzero, then passes the current time as last_enqueue_time to updateRows with an empty
     * argument array. Any other type turns each last_enqueue_time of 0 into -1.
     */
    fun migrate(db: Database) {
        if (type == 7) {
            db.execSQL("UPDATE workspec SET period_count = 1 WHERE last_enqueue_time <> 0 AND interval_duration <> 0")
            val contentValues = ContentValues(1)
            contentValues.put("last_enqueue_time", System.currentTimeMillis())
            db.updateRows(contentValues, arrayOf<Any>())
        } else {
            db.execSQL("UPDATE WorkSpec SET `last_enqueue_time` = -1 WHERE `last_enqueue_time` = 0")
        }
    }

    override fun create(format: MediaFormat): CueParser {
        // Only type 25 builds parsers. Each call returns a new parser, and parsers whose
        // constructors take it receive the format's initialization data.
        if (type == 25) {
            val mimeType = format.sampleMimeType
            val initializationData = format.initializationData
            return when (mimeType) {
                "application/dvbsubs" -> DvbParser(initializationData)
                "application/pgs" -> CombinedParser(3)
                "application/x-mp4-vtt" -> IndexedParser(1)
                "text/vtt" -> VttParser()
                "application/x-quicktime-tx3g" -> Tx3gParser(initializationData)
                "text/x-ssa" -> SsaParser(initializationData)
                "application/vobsub" -> CombinedParser(initializationData)
                "application/x-subrip" -> SubripParser()
                "application/ttml+xml" -> TtmlParser()
                else -> throw IllegalArgumentException(ReminderIntentFactory.concat("Unsupported MIME type: ", mimeType))
            }
        }
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    /**
     * For type 25, returns 2 for five MIME types and 1 for the other four, and throws for an
     * unknown type, just as create does. Other types return 1 without reading the format.
     */
    override fun getReplacementBehavior(format: MediaFormat): Int {
        if (type == 25) {
            val mimeType = format.sampleMimeType
            return when (mimeType) {
                "application/dvbsubs", "application/pgs", "application/x-mp4-vtt",
                "application/x-quicktime-tx3g", "application/vobsub" -> 2

                "text/vtt", "text/x-ssa", "application/x-subrip",
                "application/ttml+xml" -> 1

                else -> throw IllegalArgumentException(ReminderIntentFactory.concat("Unsupported MIME type: ", mimeType))
            }
        }
        return 1
    }

    /**
     * Checks the same nine MIME types that create handles, so a true result means create will not
     * throw for that format. A null MIME type gives false here, but create throws for it. Keep all
     * three lists in step when adding a type.
     */
    override fun supportsFormat(format: MediaFormat): Boolean {
        if (type == 25) {
            val mimeType = format.sampleMimeType
            return mimeType == "text/x-ssa" || mimeType == "text/vtt" ||
                    mimeType == "application/x-mp4-vtt" ||
                    mimeType == "application/x-subrip" ||
                    mimeType == "application/x-quicktime-tx3g" ||
                    mimeType == "application/pgs" ||
                    mimeType == "application/vobsub" ||
                    mimeType == "application/dvbsubs" ||
                    mimeType == "application/ttml+xml"
        }
        return false
    }

    override fun onDecodeComplete(
        bitmap: Bitmap?,
        pool: BitmapCache?
    ) {
    }

    /**
     * Yields no cues: next is false at once and both time getters throw NoSuchElementException, so
     * callers must stop at the first false.
     */
    override fun next(): Boolean {
        return false
    }

    override fun getStartTimeUs(): Long {
        throw NoSuchElementException()
    }

    override fun getEndTimeUs(): Long {
        throw NoSuchElementException()
    }

    /**
     * Wraps the registry's loader that maps a RemoteUrl to an InputStream.
     */
    override fun build(registry: LoaderRegistry): DataLoader {
        return WrappedLoader(
            registry.getLoader(
                RemoteUrl::class.java,
                InputStream::class.java
            ), 1
        )
    }

    companion object {

        @JvmField
        var INSTANCE: SubtitleFactory? = null

        // Offers a fallback only for HTTP response codes that indicate the resource is unusable.
        @JvmStatic
        fun resolveRetryPolicy(fallbackOptions: FallbackOptions, loadErrorInfo: LoadErrorDetails): FallbackChoice? {
            // A null exception fails the check below and yields null. Only
            // BadResponseCodeException can earn a fallback.
            val exception = loadErrorInfo.exception as IOException?
            if (exception is BadResponseCodeException) {
                val responseCode = exception.responseCode
                if (responseCode == 403 || responseCode == 404 || responseCode == 410 || responseCode == 416 || responseCode == 500 || responseCode == 503) {
                    // Fallback 1 is preferred, with 300000 ms. Fallback 2 is tried only when 1 is
                    // unavailable, with 60000 ms. If neither is available, the result is null even
                    // for a listed code.
                    if (fallbackOptions.isAvailable(1)) {
                        return FallbackChoice(1, 300000L)
                    }
                    if (fallbackOptions.isAvailable(2)) {
                        return FallbackChoice(2, 60000L)
                    }
                }
            }
            return null
        }

        // Returns the unset sentinel for errors that should not be retried, else a growing delay capped at 5 s.
        @JvmStatic
        fun computeRetryDelay(loadErrorInfo: LoadErrorDetails): Long {
            // Walks the whole cause chain, so a non-retryable error wrapped inside another
            // exception still stops retries.
            var c: Throwable? = loadErrorInfo.exception as IOException?
            while (c != null) {
                if (c is ParseFailure ||
                    c is FileNotFoundException ||
                    c is CleartextBlockedException ||
                    c is UnexpectedLoadException ||
                    (c is DataSourceFailure && c.reason == 2008)
                ) {
                    return -9223372036854775807L
                }
                c = c.cause
            }
            // Adds one second per earlier failure, capped at 5000 ms. For example, errorCount 1
            // gives 0, 3 gives 2000, and 7 gives min(6000, 5000) = 5000.
            return minOf((loadErrorInfo.errorCount - 1) * 1000, 5000).toLong()
        }

        @JvmStatic
        fun marshallBundle(
            timestamp: Long,
            items: ItemList
        ): ByteArray? {

            // Converts each item with SelectorFunction(10). The list keeps the items' order and
            // may hold nulls.
            val toBundle = SelectorFunction(10)
            val bundles = ArrayList<Bundle?>(items.size())
            val size = items.size()
            var i = 0
            while (i < size) {
                val item = items.get(i)
                i++
                bundles.add(toBundle.apply(item) as Bundle?)
            }

            val bundle = Bundle()
            // A reader must use this key layout: the bundle list under "c" and the timestamp under
            // "d".
            bundle.putParcelableArrayList("c", bundles)
            bundle.putLong("d", timestamp)
            // The parcel comes from a pool and is recycled once marshall has produced the byte
            // array, so the returned bytes outlive the parcel.
            val obtain = Parcel.obtain()
            obtain.writeBundle(bundle)
            val marshall: ByteArray = obtain.marshall()
            obtain.recycle()
            return marshall
        }
    }
}
