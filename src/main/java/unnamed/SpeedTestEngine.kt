package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Runs a ping / download / upload test against Cloudflare's speed-test endpoints (plain
 * `HttpURLConnection`, no dependencies).
 *
 * Every request is bounded by the [connect][HTTP_CONNECT_TIMEOUT_MS]/[read][HTTP_READ_TIMEOUT_MS]
 * timeouts below, and the transfer phases are bounded by time as well as bytes. The first part of
 * each transfer phase is treated as connection ramp-up and left out of the timed rate.
 *
 * Throttling (HTTP 429) of download chunks is retried with a short backoff; when the server
 * withholds data entirely, the phase fails with a message advising the user to try another
 * network instead of reporting 0.
 */
class SpeedTestEngine(
    /** Where the `__down` and `__up` endpoints live; tests point it at a local server. */
    private val endpoint: String = DEFAULT_ENDPOINT,
) {
    private val PING_URL = "$endpoint/__down?bytes=1"
    private val DOWNLOAD_URL = "$endpoint/__down?bytes=10000000"
    private val UPLOAD_URL = "$endpoint/__up"

    /** Thrown for a rejected request or an empty measurement, with a user-facing [message]. */
    class SpeedTestException(
        override val message: String,
        val code: Int = 0,
        /** Server-requested wait before retrying (from `Retry-After`), in ms; 0 if not given. */
        val retryAfterMillis: Long = 0L,
    ) : IOException(message)

    companion object {
        private const val HTTP_CONNECT_TIMEOUT_MS = 8_000
        private const val HTTP_READ_TIMEOUT_MS = 15_000
        private const val PROGRESS_EMIT_INTERVAL_NANOS = 100_000_000L
        private const val MAX_429_RETRIES = 3
        private const val BACKOFF_BASE_MS = 400L
        const val DEFAULT_ENDPOINT = "https://speed.cloudflare.com"
        // Transfers: bytes moved in the first 700 ms of a phase are ramp-up and not timed; each
        // phase runs for at most the window below.
        private const val RAMP_UP_WARMUP_NANOS = 700_000_000L
        private const val DOWNLOAD_WINDOW_MIN_NANOS = 8_000_000_000L
        private const val MAX_DOWNLOAD_TOTAL_BYTES = 120_000_000L
        private const val TRANSFER_BUFFER_BYTES = 64 * 1024
        // Upload: fixed-size requests, repeated until the window or the volume cap ends the phase.
        private const val UPLOAD_REQUEST_BYTES = 8_000_000L
        private const val MAX_UPLOAD_TOTAL_BYTES = 40_000_000L
        // Ping: discard the first sample (connection warm-up), headline = mean of the rest.
        private const val PING_SAMPLES = 6

        /** Formats a speed with one decimal place, or a dash when there is no value. */
        fun formatSpeed(value: Double?): String =
            value?.let { "${(it * 10.0).roundToLong() / 10.0}" } ?: "\u2014"
    }

    fun readNetworkInfo(context: Context): ConnectionInfo {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager?.activeNetwork
        val capabilities = network?.let { connectivityManager?.getNetworkCapabilities(it) }
        val type = when {
            // No connectivity service, no active network or no capabilities all read as offline;
            // Wi-Fi is checked before the other transports.
            capabilities == null -> "Offline"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile data"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
            else -> "Other"
        }
        val metered = connectivityManager?.isActiveNetworkMetered == true
        val isVpn = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        // The active network's advertised bandwidth in Mbps; a value of 0 or less means the link
        // doesn't report it, and it is left out.
        val downMbps = capabilities
            ?.linkDownstreamBandwidthKbps
            ?.takeIf { it > 0 }
            ?.let { it / 1000 }
        val upMbps = capabilities
            ?.linkUpstreamBandwidthKbps
            ?.takeIf { it > 0 }
            ?.let { it / 1000 }
        return ConnectionInfo(type, metered, isVpn, downMbps, upMbps)
    }

    private fun errorMessage(failure: Throwable): String =
        when (failure) {
            is SpeedTestException -> failure.message
            is UnknownHostException -> "No internet connection."
            is SocketTimeoutException -> "The connection timed out. Try again on a steadier network."
            is SSLException -> "The secure connection to the speed-test server failed."
            else -> "The speed test couldn't reach the network."
        }

    private fun openConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        connection.readTimeout = HTTP_READ_TIMEOUT_MS
        connection.useCaches = false  // never serve a cached "download"
        connection.setRequestProperty("Cache-Control", "no-store")
        return connection
    }

    /** Opens a GET request and checks its status; the connection is released if that fails. */
    private fun openGetRequest(url: String): HttpURLConnection {
        val connection = openConnection(url)
        connection.requestMethod = "GET"
        try {
            checkResponse(connection)
            return connection
        } catch (e: Throwable) {
            // runCatching keeps a failing disconnect from replacing the exception that is
            // rethrown.
            runCatching { connection.disconnect() }
            throw e
        }
    }

    /**
     * Turns a server rejection into a typed [SpeedTestException] so callers can branch on the
     * status: 429 is retried for download chunks; everything else (and an exhausted retry)
     * surfaces a specific message instead of a generic failure. The caller keeps ownership of the
     * connection and disconnects it.
     */
    private fun checkResponse(connection: HttpURLConnection) {
        val code = connection.responseCode
        if (code in 200..299) return
        val message = when {
            code == 429 ->
                "Too many speed tests from this device in a short time, so the server is holding it" +
                    " off. Wait a minute and run it again."
            code in 500..599 ->
                "The speed-test server is having trouble right now (HTTP $code). Try again shortly."
            else -> "The speed-test server refused the request (HTTP $code)."
        }
        throw SpeedTestException(message, code, parseRetryAfter(connection))
    }

    private fun parseRetryAfter(connection: HttpURLConnection): Long {
        val header = connection.getHeaderField("Retry-After") ?: return 0L
        // Retry-After is read as whole seconds, so "2" gives 2,000 ms and "10" is capped to 4,000
        // ms; the date form, a negative or any other non-numeric value yields 0, which makes the
        // caller fall back to its own backoff.
        return header.trim().toLongOrNull()?.let { (it * 1_000L).coerceIn(0L, 4_000L) } ?: 0L
    }

    /**
     * Opens a download chunk, retrying with a short backoff when the server reports throttling
     * (HTTP 429). The server's `Retry-After` hint, when it gives one, takes precedence over the
     * default exponential backoff; the wait is capped at 4 s.
     */
    private suspend fun openDownloadConnection(): HttpURLConnection {
        var attempt = 0
        while (true) {
            try {
                return openGetRequest(DOWNLOAD_URL)  // checkResponse inside closes it on non-2xx
            } catch (e: SpeedTestException) {
                // Any status other than 429, or a fourth 429 in a row, goes to the caller
                // unchanged.
                if (e.code != 429 || attempt >= MAX_429_RETRIES) throw e
                // Without a server hint the wait doubles from the base: 400, 800 and 1,600 ms for
                // attempts 0 to 2, so at most four requests are made before the 429 is rethrown.
                val waitMs = e.retryAfterMillis.takeIf { it > 0L } ?: (BACKOFF_BASE_MS shl attempt)
                delay(waitMs.coerceAtMost(4_000L))
                attempt++
            }
        }
    }

    private suspend fun measureDownload(onProgress: (Double, Float) -> Unit): Double {
        val measureStart = System.nanoTime()
        var totalReceived = 0L                   // every byte received, for the budget
        var timedBytes = 0L                      // bytes received after ramp-up
        var timedStartNanos = 0L                 // end of ramp-up; 0 until reached
        var liveSpeedMbps = 0.0
        var lastEmitNanos = 0L
        var finished = false

        // Each pass fetches one more 10 MB chunk, so a fast link keeps reopening requests until
        // the window or the byte cap is hit.
        while (!finished && System.nanoTime() - measureStart < DOWNLOAD_WINDOW_MIN_NANOS) {
            coroutineContext.ensureActive()  // cancellation point: back out promptly
            val connection = try {
                openDownloadConnection()  // checkResponse inside closes on non-2xx
            } catch (e: SpeedTestException) {
                // A refused later chunk keeps what was already received.
                if (totalReceived <= 0L) throw e
                break
            }
            try {
                connection.inputStream.use { stream ->
                    val buffer = ByteArray(TRANSFER_BUFFER_BYTES)
                    while (true) {
                        coroutineContext.ensureActive()  // cancellation point
                        val read = stream.read(buffer)
                        if (read < 0) break
                        totalReceived += read
                        val now = System.nanoTime()
                        val elapsed = now - measureStart
                        // The read that crosses the 700 ms mark starts the timed span and its
                        // bytes count as timed; its own interval is 0, so the rate is first
                        // updated on the next read.
                        if (timedStartNanos == 0L && elapsed >= RAMP_UP_WARMUP_NANOS) {
                            timedStartNanos = now
                        }
                        if (timedStartNanos != 0L) {
                            timedBytes += read
                            val timedNanos = now - timedStartNanos
                            // Guards the division in toMbps while the timed span is still 0 ns
                            // long.
                            if (timedNanos > 0L) {
                                liveSpeedMbps = toMbps(timedBytes, timedNanos)
                            }
                        }
                        // Limits progress callbacks to about ten per second.
                        if (now - lastEmitNanos >= PROGRESS_EMIT_INTERVAL_NANOS) {
                            lastEmitNanos = now
                            // Until ramp-up ends, progress shows the average over all bytes since
                            // the phase began.
                            val shownMbps = if (liveSpeedMbps > 0.0) {
                                liveSpeedMbps
                            } else {
                                toMbps(totalReceived, elapsed.coerceAtLeast(1L))
                            }
                            onProgress(
                                shownMbps,
                                (elapsed / DOWNLOAD_WINDOW_MIN_NANOS.toFloat()).coerceIn(0f, 1f),
                            )
                        }
                        // Either limit ends the whole phase, not just this chunk; 120 MB is twelve
                        // 10 MB chunks.
                        if (elapsed >= DOWNLOAD_WINDOW_MIN_NANOS || totalReceived >= MAX_DOWNLOAD_TOTAL_BYTES) {
                            finished = true
                            break
                        }
                    }
                }
            } finally {
                // Disconnects after every chunk, including one left early at the window or byte
                // cap.
                runCatching { connection.disconnect() }
            }
        }

        val elapsed = System.nanoTime() - measureStart
        if (totalReceived <= 0L) {
            throw SpeedTestException(
                "The speed-test server accepted the request but sent no data. A VPN, a captive" +
                    " Wi-Fi portal or a filtering proxy will do this. Try again, or on another network.",
            )
        }
        // The whole-phase average is the fallback when no timed rate was ever computed, for
        // example when an early refusal stopped the phase within the ramp-up.
        return if (liveSpeedMbps > 0.0) liveSpeedMbps else toMbps(totalReceived, elapsed.coerceAtLeast(1L))
    }

    /**
     * Measures ping as the round trip of fetching a 1-byte object; returns the mean and the
     * standard deviation in ms.
     */
    private suspend fun measurePing(): Pair<Double, Double> {
        val samplesMs = ArrayList<Double>(PING_SAMPLES)
        repeat(PING_SAMPLES) {
            coroutineContext.ensureActive()  // cancellation point
            val start = System.nanoTime()
            val connection = openGetRequest(PING_URL)
            try {
                connection.inputStream.use { it.readBytes() }
            } finally {
                runCatching { connection.disconnect() }
            }
            // Each sample spans opening the request, the status check and reading the body.
            samplesMs += (System.nanoTime() - start) / 1_000_000.0
        }
        // Discard the first sample: it carries connection warm-up.
        val values = if (samplesMs.size > 1) samplesMs.drop(1) else samplesMs
        val mean = values.average()
        // Population variance (divides by n, not n - 1): kept samples 20, 22 and 24 ms give mean
        // 22, variance 8 / 3 and jitter about 1.63 ms.
        val variance = values.sumOf { (it - mean) * (it - mean) } / values.size
        return mean to sqrt(variance)
    }

    private suspend fun measureUpload(onProgress: (Double, Float) -> Unit): Double {
        val measureStart = System.nanoTime()
        val buffer = ByteArray(TRANSFER_BUFFER_BYTES)  // contents irrelevant, only size matters
        var finished = false
        var totalSent = 0L                       // everything pushed, for the budget
        var liveSpeedMbps = 0.0
        var timedBytes = 0L                      // bytes sent after ramp-up
        var timedStartNanos = 0L                 // end of ramp-up; 0 until reached
        var lastEmitNanos = 0L

        // Upload uses the same 8 s window as download, both for its limit and for the progress
        // fraction.
        while (!finished && System.nanoTime() - measureStart < DOWNLOAD_WINDOW_MIN_NANOS) {
            coroutineContext.ensureActive()  // cancellation point: back out promptly

            val connection = openConnection(UPLOAD_URL).apply {
                requestMethod = "POST"
                doOutput = true
                // Fixed-length streaming sends a Content-Length of 8,000,000 and does not buffer
                // the whole body, so exactly that many bytes must be written before the stream is
                // closed.
                setFixedLengthStreamingMode(UPLOAD_REQUEST_BYTES)
                setRequestProperty("Content-Type", "application/octet-stream")
            }

            val sentBefore = totalSent
            try {
                connection.outputStream.use { output ->
                    var writtenThisAttempt = 0L
                    while (writtenThisAttempt < UPLOAD_REQUEST_BYTES) {
                        coroutineContext.ensureActive()  // cancellation point
                        // 8,000,000 bytes are sent as 122 full 64 KiB writes plus one final write
                        // of 4,608 bytes.
                        val toWrite = minOf(TRANSFER_BUFFER_BYTES.toLong(), UPLOAD_REQUEST_BYTES - writtenThisAttempt).toInt()
                        output.write(buffer, 0, toWrite)
                        writtenThisAttempt += toWrite
                        // Counts bytes handed to the output stream, which can run ahead of what
                        // has left the device.
                        totalSent += toWrite
                        val now = System.nanoTime()
                        val elapsed = now - measureStart
                        if (timedStartNanos == 0L && elapsed >= RAMP_UP_WARMUP_NANOS) {
                            timedStartNanos = now
                        }
                        if (timedStartNanos != 0L) {
                            timedBytes += toWrite
                            val timedNanos = now - timedStartNanos
                            if (timedNanos > 0L) {
                                liveSpeedMbps = toMbps(timedBytes, timedNanos)
                            }
                        }
                        if (now - lastEmitNanos >= PROGRESS_EMIT_INTERVAL_NANOS) {
                            onProgress(
                                if (liveSpeedMbps > 0.0) liveSpeedMbps else toMbps(totalSent, elapsed.coerceAtLeast(1L)),
                                (elapsed / DOWNLOAD_WINDOW_MIN_NANOS.toFloat()).coerceIn(0f, 1f),
                            )
                            lastEmitNanos = now
                        }
                        // The window ends the phase even in the middle of a request.
                        if (elapsed >= DOWNLOAD_WINDOW_MIN_NANOS) {
                            finished = true
                            break
                        }
                    }
                    output.flush()
                }

                // Let the server confirm receipt (and so discover failures); untimed and light.
                if (!finished) {
                    checkResponse(connection)
                    connection.inputStream.use { it.readBytes() }
                }
            } catch (e: SpeedTestException) {
                // A rejection of the first request is rethrown; a later one keeps what earlier
                // requests sent.
                if (sentBefore <= 0L) throw e
                finished = true
            } catch (e: IOException) {
                // Closing a body cut short at the window fails; only that case is absorbed.
                if (!finished) throw e
            } finally {
                runCatching { connection.disconnect() }
            }

            // 40 MB allows at most five 8 MB requests per phase.
            if (System.nanoTime() - measureStart >= DOWNLOAD_WINDOW_MIN_NANOS || totalSent >= MAX_UPLOAD_TOTAL_BYTES) {
                finished = true
            }
        }

        val elapsed = System.nanoTime() - measureStart
        if (totalSent <= 0L) {
            throw SpeedTestException(
                "The speed-test server accepted the request but sent no data. A VPN, a captive" +
                    " Wi-Fi portal or a filtering proxy will do this. Try again, or on another network.",
            )
        }
        return if (liveSpeedMbps > 0.0) liveSpeedMbps else toMbps(totalSent, elapsed.coerceAtLeast(1L))
    }

    suspend fun runSpeedTest(
        context: Context,
        onState: (SpeedTestState) -> Unit,
    ) = withContext(Dispatchers.IO) {
        var state = SpeedTestState(
            phase = SpeedTestPhase.PINGING,
            connection = readNetworkInfo(context),
        )
        onState(state)

        try {
            val (pingMs, jitterMs) = measurePing()
            state = state.copy(phase = SpeedTestPhase.DOWNLOADING, pingMs = pingMs, jitterMs = jitterMs, phaseFraction = 0f)
            onState(state)

            val downloadMbps = measureDownload { mbps, fraction ->
                state = state.copy(liveMbps = mbps, phaseFraction = fraction)
                onState(state)
            }
            state = state.copy(phase = SpeedTestPhase.UPLOADING, downloadMbps = downloadMbps, liveMbps = 0.0, phaseFraction = 0f)
            onState(state)

            val uploadMbps = measureUpload { mbps, fraction ->
                state = state.copy(liveMbps = mbps, phaseFraction = fraction)
                onState(state)
            }
            state = state.copy(phase = SpeedTestPhase.DONE, uploadMbps = uploadMbps, liveMbps = 0.0, phaseFraction = 1f)
            onState(state)
        } catch (e: CancellationException) {
            throw e  // never turn a user-initiated cancel into a failed measurement
        } catch (failure: Throwable) {
            // Values measured before the failure, such as ping when download fails, stay in the
            // reported state alongside the error.
            onState(state.copy(phase = SpeedTestPhase.DONE, liveMbps = 0.0, phaseFraction = 0f, error = errorMessage(failure)))
        }
    }

    private fun toMbps(bytes: Long, nanos: Long): Double =
        bytes * 8.0 / (nanos / 1e9) / 1e6
}
