/*
 * Adapts one object to many listener and callback interfaces: the integer kind picks the branch
 * that runs, and payload is cast to whatever type that branch expects, so each pairing of kind and
 * payload must match or a ClassCastException follows. Track selection, subtitle sample handling
 * and seek-time conversion come first, then a gzip JSON upload over HttpURLConnection that turns
 * network and encoding failures into status codes. Billing results and a user-choice event go to
 * Flutter-side callbacks, while player, metrics and task-completion events go to the listener
 * passed in. Both fields are fixed at construction, and the secondary constructors choose the kind
 * from which arguments they get.
 */
package app.bridge

import analytics.AnalyticsListener
import analytics.EventTime
import analytics.MetricsListener
import android.util.Log
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import auth.AuthFailure
import auth.ErrorCode
import backend.TransportBackend
import billing.BillingConfigResponse
import billing.CallbackApi
import billing.PigeonResults
import billing.ProductType
import billing.PurchasesResponse
import billing.ReplyHandler
import billing.ReportingDetailsResponse
import billing.UserChoiceDetails
import billing.UserChoiceProduct
import billingclient.BillingStatus
import billingclient.SelectedProduct
import collect.FrozenCollection
import collect.FrozenList
import collect.FrozenListBuilder
import com.bumptech.glide.c_2
import com.google.android.gms.internal.play_billing.x1_2
import core.ChoiceDetails
import core.ComponentListener
import core.DecoderCounters
import cues.CueSerializer
import dispatch.Callback
import encoders.EncodingException
import extractor.StreamMetadata
import extractor.TimeConverter
import http.BackendResponse
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import json.EncoderConfig
import json.JsonValueWriter
import listeners.ResultListener
import loading.LoadEventInfo
import logging.BatchRequest
import logging.BatchResponse
import media.AudioAttributes
import media.MediaMetadata
import media.PlaybackException
import media.PlaybackParameters
import media.PlayerListener
import media.TrackGroup
import org.json.JSONObject
import results.ResultCallback
import source.MediaLoadData
import subtitles.CueGroup
import support.Action
import support.Callbacks
import support.HttpRequest
import tasks.FailureListener
import tasks.SuccessListener
import text.EncodedSample
import text.SampleExtractor
import text.TimedCues
import tracks.SelectionParameters
import tracks.TrackInfo
import tracks.TrackInfoFactory
import util.ListenerEvent
import util.Numbers
import util.ValueConsumer
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Shared listener and callback adapter; [kind] selects what is done with [payload].
 */
class Dispatcher(
    val kind: Int,
    val payload: Any
) : SuccessListener, TrackInfoFactory, ValueConsumer, ListenerEvent, FailureListener, TimeConverter
{
    // Builds one TrackInfo per track in the group, reading supports by the same index, so supports
    // needs at least trackGroup.length entries; a group of 3 yields entries for indices 0, 1 and
    // 2.
    override fun create(rendererIndex: Int, trackGroup: TrackGroup, supports: IntArray): FrozenCollection {
        val parameters = payload as SelectionParameters

        val builder = FrozenList.builder()

        for (index in 0 until trackGroup.length) {
            builder.add(TrackInfo(rendererIndex, trackGroup, index, parameters, supports[index]))
        }

        return builder.build()
    }

    // Kind 5 encodes the cues into a sample for the SampleExtractor payload; any other kind just
    // appends the TimedCues to a FrozenListBuilder payload.
    override fun accept(value: Any?) {
        when (kind) {
            5 -> {
                val extractor = payload as SampleExtractor
                value as TimedCues
                val startTimeUs = value.startTimeUs
                val cues = value.cues
                // Only the duration and the cues go into the encoded bytes; the start time travels
                // beside them in the EncodedSample.
                val bytes = CueSerializer.encode(value.durationUs, cues)
                val sample = EncodedSample(bytes, startTimeUs)
                // The sample is stored in samples whether or not it is written out below.
                extractor.samples.add(sample)
                val seekTimeUs = extractor.seekTimeUs

                // -9223372036854775807 marks an unset seek time
                if (seekTimeUs == -9223372036854775807L || value.endTimeUs >= seekTimeUs) {
                    // A cue that ends before the seek point is kept but not written: with
                    // seekTimeUs 5000000 and endTimeUs 4000000 nothing goes to the output.
                    extractor.writeToOutput(sample)
                }
            }

            else -> {
                (payload as FrozenListBuilder).add(value as TimedCues)
            }
        }

    }

    // Multiplies before dividing to keep sub-second precision, then clamps to a valid sample
    // index. At 44100 Hz, 2000000 µs gives 88200, and any result past the end becomes totalSamples
    // - 1.
    override fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata = payload as StreamMetadata
        return Numbers.constrain((timeUs * metadata.sampleRate) / 1000000, 0, metadata.totalSamples - 1)
    }



    // Posts the BatchRequest as gzip-compressed JSON and returns the status, an optional redirect
    // URL and the server's next wait time. Failures while connecting or writing come back as a 500
    // or 400 response instead of an exception.
    @Throws(IOException::class)
    fun send2(request: HttpRequest): BackendResponse {
        val transport = payload as TransportBackend
        val url = request.url as URL
        val tag = c_2.u("CctTransportBackend")
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = transport.readTimeout
        connection.doOutput = true
        // Redirects are not followed here; the 3xx branch below returns the Location URL so the
        // caller decides what to do.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty(
            "User-Agent",
            String.format("datatransport/%s android/", "3.1.8")
        )
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is only sent when the request carries a key.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            val outputStream: OutputStream?
            outputStream = connection.outputStream
            // The nested tries close the gzip stream before the connection's output stream. An
            // error raised while closing is attached to the original error as suppressed, so the
            // first failure is the one thrown.
            try {
                val gzipStream = GZIPOutputStream(outputStream)
                try {
                    val encoderHolder = transport.encoder
                    val body = request.body as BatchRequest
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gzipStream))
                    val config = (encoderHolder.config as EncoderConfig)
                    val valueWriter = JsonValueWriter(
                        bufferedWriter,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    valueWriter.add(body)
                    // finish completes the JSON document and the flush pushes buffered text into
                    // the gzip stream before it is closed.
                    valueWriter.finish()
                    valueWriter.writer.flush()
                } catch (error: Throwable) {
                    try {
                        gzipStream.close()
                    } catch (closeError: Throwable) {
                        error.addSuppressed(closeError)
                    }
                    throw error
                }
                // Closing the gzip stream writes its trailer; this has to happen before the
                // underlying output stream is closed, or the body would be truncated.
                gzipStream.close()
            } catch (error: Throwable) {
                try {
                    outputStream?.close()
                } catch (closeError: Throwable) {
                    error.addSuppressed(closeError)
                }
                throw error
            }
            outputStream?.close()
        } catch (e: ConnectException) {
            c_2.o(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return BackendResponse(500, null, 0)
        } catch (e: UnknownHostException) {
            c_2.o(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return BackendResponse(500, null, 0)
        } catch (e: EncodingException) {
            c_2.o(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return BackendResponse(400, null, 0)
        } catch (e: IOException) {
            c_2.o(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return BackendResponse(400, null, 0)
        }
        // Reading responseCode waits for the server's reply to the body written above.
        val statusCode = connection.responseCode
        val statusTag = c_2.u("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", statusCode))
        }
        c_2.k(
            "CctTransportBackend",
            "Content-Type: %s",
            connection.getHeaderField("Content-Type")
        )
        c_2.k(
            "CctTransportBackend",
            "Content-Encoding: %s",
            connection.getHeaderField("Content-Encoding")
        )
        when (statusCode) {
            // For 301, 302 and 307 the Location header becomes the redirect URL and the wait time
            // is 0.
            302, 301, 307 -> {
                return BackendResponse(statusCode, URL(connection.getHeaderField("Location")), 0)
            }

            200 -> {
                // The body is gunzipped only when the response's Content-Encoding is exactly
                // "gzip". Both streams are closed by use, and only nextRequestWaitMillis is taken
                // from the parsed JSON.
                val inputStream: InputStream? = connection.inputStream
                inputStream.use {
                    val responseStream =
                        if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(
                            inputStream
                        ) else inputStream
                    responseStream.use {
                        return BackendResponse(
                            statusCode,
                            null,
                            BatchResponse.fromJson(BufferedReader(InputStreamReader(responseStream))).nextRequestWaitMillis
                        )
                    }
                }
            }

            else -> {
                // Any other status returns no URL and a wait time of 0.
                return BackendResponse(statusCode, null, 0)
            }
        }

    }



    // Completes the ResultCallback payload with a ReportingDetailsResponse built from the status
    // and an empty string.
    fun queryProductDetails(result: BillingStatus) {
        val callback = payload as ResultCallback
        PigeonResults.complete(ReportingDetailsResponse(x1_2.A(result), ""), callback)
    }


    // Same pattern as above, but completes with a BillingConfigResponse.
    fun queryPurchases(result: BillingStatus) {
        val callback = payload as ResultCallback
        PigeonResults.complete(BillingConfigResponse(x1_2.A(result), ""), callback)
    }

    // Completes with a PurchasesResponse built from the status and the given list, which may be
    // null.
    fun consumePurchase(result: BillingStatus, list: List<*>?) {
        val callback = payload as ResultCallback
        PigeonResults.complete(PurchasesResponse(x1_2.A(result), x1_2.C(list)), callback)
    }

    // Turns the choice details' JSON and selected products into UserChoiceDetails and sends them
    // on the user-selected-alternative-billing channel of the CallbackApi payload's messenger.
    fun sendUserSelectedAlternativeBilling(details: ChoiceDetails) {
        val api = payload as CallbackApi
        val json = details.json as JSONObject
        val originalJsonString = json.optString("originalExternalTransactionId")
        // optString returns an empty string for a missing key, so an empty value becomes null
        // here, while the token on the next line stays an empty string.
        val originalExternalTxnId = if (originalJsonString.isNotEmpty()) originalJsonString else null
        val externalTxnToken: String = json.optString("externalTransactionToken")
        val products = details.products as ArrayList<*>
        val products2 = mutableListOf<UserChoiceProduct>()
        for (product in products) {
            val entry = product as SelectedProduct
            // A product with a null id or type throws NullPointerException through !! and stops
            // the whole send.
            val product2 = entry.id!!
            val id = entry.offerToken
            val productType = entry.type!!
            // Any type other than "subs" is treated as INAPP, including unknown strings.
            val prodType = when (productType) {
                "inapp" -> ProductType.INAPP
                "subs" -> ProductType.SUBS
                else -> ProductType.INAPP
            }
            products2.add(
                UserChoiceProduct(
                    product2,
                    id,
                    prodType
                )
            )
        }
        val usChoice = UserChoiceDetails(originalExternalTxnId, externalTxnToken, products2)
        BasicMessageChannel(
            api.binaryMessenger,
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            CallbackApi.codec.value as MessageCodec<Any?>
        ).send(
            x1_2.N(usChoice),
            ReplyHandler(
                Callback(7, Action(26)),
                "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
                2
            )
        )
    }




    // Kinds 10 to 15 forward the payload to a PlayerListener callback, and kinds 17 to 19 update
    // fields on a MetricsListener.
    override fun invoke(listener: Any?) {
        when (kind) {
            10 -> {
                val metadata = payload as MediaMetadata
                (listener as PlayerListener).onMediaMetadataChanged(metadata)
            }

            11 -> {
                val attributes = payload as AudioAttributes
                (listener as PlayerListener).onAudioAttributesChanged(attributes)
            }

            12 -> {
                val cueGroup = payload as CueGroup
                (listener as PlayerListener).onCues(cueGroup)
            }

            13 -> {
                // Kind 13 reads the player's mediaMetadata at dispatch time, so each listener sees
                // the value current when it is invoked.
                val componentListener = payload as ComponentListener
                (listener as PlayerListener).onMediaMetadataChanged(componentListener.player.mediaMetadata)
            }

            14 -> {
                val parameters = payload as PlaybackParameters
                (listener as PlayerListener).onPlaybackParametersChanged(parameters)
            }

            15 -> {
                val cues = payload as List<*>
                (listener as PlayerListener).onCueList(cues)
            }

            17 -> {
                val error = payload as PlaybackException
                listener as MetricsListener
                listener.pendingPlayerError = error
            }

            18 -> {
                val counters = payload as DecoderCounters
                listener as MetricsListener
                // Counters accumulate across dispatches: 4 dropped frames plus a
                // droppedBufferCount of 2 leaves 6.
                listener.droppedFrames = listener.droppedFrames+counters.droppedBufferCount
                listener.playedFrames = listener.playedFrames+counters.renderedOutputBufferCount
            }

            19 -> {
                val loadData = payload as MediaLoadData
                listener as MetricsListener
                // Kind 19 comes from the load-error constructor, whose MediaLoadData payload
                // supplies this data type.
                listener.ioErrorType = loadData.dataType
            }

            else -> {
                listener as AnalyticsListener
            }
        }
    }

    // Every failure, whatever the kind, completes the ResultCallback payload with an
    // AUTHORIZE_FAILURE carrying the exception's message, which may be null.
    override fun onFailure(e: Exception) {
        Callbacks.completeWithError(payload as ResultCallback,
            AuthFailure(ErrorCode.AUTHORIZE_FAILURE, e.message, null)
        )
    }

    // Kinds 0 and 1 pass the payload and result to static helpers on
    // CredentialProviderPlayServicesImpl, kinds 2 and 4 call a ResultListener, and every other
    // kind, including 3, casts the payload to a_2 and invokes it.
    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(
                payload as CredentialResultHandler,
                result
            )

            1 -> CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(
                payload as CredentialStateHandler,
                result
            )

            2 -> (payload as ResultListener).invoke(result)
            4 -> (payload as ResultListener).invoke(result)
            else -> (payload as com.builttoroam.devicecalendar.a_2).invoke(result)
        }
    }

    // Keeps the given kind and payload.
    constructor(eventTime: EventTime, payload: Any, kind: Int) : this(kind, payload)

    // Always uses kind 20 with the given payload.
    constructor(eventTime: EventTime, payload: Any, value: Long) : this(20, payload)

    // Uses kind 19 with the MediaLoadData as payload, the pairing invoke expects for recording the
    // I/O error type.
    constructor(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) : this(19, mediaLoadData)
}
