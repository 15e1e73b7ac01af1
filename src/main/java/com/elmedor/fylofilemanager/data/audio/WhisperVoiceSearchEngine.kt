/*
 * Captures up to twelve seconds of 16 kHz mono microphone audio into a float buffer, checks that
 * the clip is long and loud enough, hands it to the transcriber and publishes every phase through
 * one state flow. start launches one capture coroutine per session, and stopCapture, cancel and
 * reset end it from outside by bumping sessionToken, setting stopRequested and stopping the shared
 * recorder. Each state the coroutine publishes is tagged with its session token, so output from a
 * superseded session is dropped. The lock keeps token changes consistent with captureJob and
 * recorder, and the init collectors call reset whenever the plugin is disabled or the model pack
 * leaves the installed status.
 */
package com.elmedor.fylofilemanager.data.audio

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.PermissionChecker
import kotlin.coroutines.coroutineContext
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import unnamed.FeatureActivation
import unnamed.DownloadStatus
import unnamed.ModelPackManager
import unnamed.ModelId
import unnamed.PluginSettingsStore
import unnamed.VoicePhase
import unnamed.WhisperTranscriber
import unnamed.WhisperVoiceState

/**
 * Records a short voice query from the microphone and transcribes it on the device with Whisper Tiny,
 * publishing progress and the result through [stateFlow].
 */

class WhisperVoiceSearchEngine(
    context: Context,
    private val manager: ModelPackManager,
    private val transcriber: WhisperTranscriber,
    private val settings: PluginSettingsStore,
    private val activation: FeatureActivation,
) {
    /**
     * Keeping the application context means the engine never holds on to a caller's Activity
     * across sessions.
     */
    private val context = context.applicationContext
    /**
     * SupervisorJob stops one failing child, whether a capture or a collector, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    private val state = MutableStateFlow(WhisperVoiceState())
    val stateFlow: StateFlow<WhisperVoiceState> = state.asStateFlow()
    
    /**
     * Incremented by start, cancel and reset; a capture holding an older value can no longer
     * publish and fails checkStillActive.
     */
    @Volatile private var sessionToken = 0L
    @Volatile private var captureJob: Job? = null
    /**
     * Shared so stopCapture, cancel and reset can stop the live recorder from another thread,
     * which also makes a pending blocking read return.
     */
    @Volatile private var recorder: AudioRecord? = null
    /**
     * Ends the capture loop normally so the clip captured so far is still transcribed, unlike
     * coroutine cancellation, which abandons it.
     */
    @Volatile private var stopRequested = false

    init {
        // These watchers live as long as the engine; distinctUntilChanged makes reset run once per
        // transition rather than on every emission.
        scope.launch {
            settings.settingsState
                .map { it.isEnabled(ModelId.WHISPER_TINY) }
                .distinctUntilChanged()
                .collect { enabled -> if (!enabled) reset() }
        }
        scope.launch {
            manager.downloadState
                .map { it.status }
                .distinctUntilChanged()
                .collect { status -> if (status != unnamed.DownloadStatus.INSTALLED) reset() }
        }
    }

    fun start() {
        // These checks run before the lock is taken, so failing them publishes an error without
        // touching a session that is still running.
        if (!activation.isEnabled(ModelId.WHISPER_TINY)) {
            publishError("Whisper Tiny is not active. Typed search remains available.")
            return
        }
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            publishError("Microphone permission is required only while recording a voice query.")
            return
        }
        synchronized(lock) {
            val current = captureJob
            // Only one capture may exist at a time; a start during a still-finishing job just
            // reports STOPPING and launches nothing, so the caller has to start again later.
            if (current != null && !current.isCompleted) {
                state.value = WhisperVoiceState(VoicePhase.STOPPING, "Finishing the previous private voice session…")
                return
            }
            sessionToken += 1
            val token = sessionToken
            stopRequested = false
            captureJob = scope.launch { captureAndTranscribe(token) }
        }
    }

    fun stopCapture() {
        // Only acts while listening; stopping the recorder lets the read loop see stopRequested
        // and move on to transcription with the audio captured so far.
        if (state.value.phase != VoicePhase.LISTENING) return
        stopRequested = true
        state.value = state.value.copy(message = "Finishing private capture…")
        runCatching { recorder?.stop() }
    }

    fun clearResult() {
        // RESULT and ERROR are each cleared only by their own method, so clearing never interrupts
        // an active session.
        if (state.value.phase == VoicePhase.RESULT) {
            state.value = WhisperVoiceState()
        }
    }

    fun clearError() {
        if (state.value.phase == VoicePhase.ERROR) {
            state.value = WhisperVoiceState()
        }
    }

    fun cancel() {
        // Token, job and recorder are read together under the lock so a concurrent start cannot
        // swap them between reads.
        val (token, activeJob, activeRecorder) = synchronized(lock) {
            sessionToken += 1
            stopRequested = true
            Triple(sessionToken, captureJob, recorder)
        }
        transcriber.cancel()
        activeJob?.cancel()
        activeRecorder?.let(::stopRecorder)
        // With nothing running, idle is published at once; otherwise STOPPING is shown until the
        // job joins, and idle is set only if no newer session has started meanwhile.
        if (activeJob == null || activeJob.isCompleted) {
            synchronized(lock) { if (captureJob === activeJob) captureJob = null }
            state.value = WhisperVoiceState()
        } else {
            state.value = WhisperVoiceState(VoicePhase.STOPPING, "Stopping private microphone and model work…")
            scope.launch {
                activeJob.join()
                synchronized(lock) { if (captureJob === activeJob) captureJob = null }
                if (sessionToken == token) state.value = WhisperVoiceState()
            }
        }
    }

    /**
     * Unlike cancel, reset suspends until the job has finished, clears both references and then
     * releases the transcriber.
     */
    suspend fun reset() = withContext(Dispatchers.Default) {
        val (activeJob, activeRecorder) = synchronized(lock) {
            sessionToken += 1
            stopRequested = true
            captureJob to recorder
        }
        transcriber.cancel()
        activeJob?.cancel()
        activeRecorder?.let(::stopRecorder)
        activeJob?.join()
        synchronized(lock) {
            if (captureJob === activeJob) captureJob = null
            if (recorder === activeRecorder) recorder = null
        }
        state.value = WhisperVoiceState()
        transcriber.release()
    }

    private suspend fun captureAndTranscribe(token: Long) {
        val samples = FloatArray(MAX_SAMPLES)
        val pcm = ShortArray(2048)
        var count = 0
        var energy = 0.0
        var activeRecorder: AudioRecord? = null
        try {
            checkStillActive(token)
            val minimumBuffer = AudioRecord.getMinBufferSize(
                WHISPER_SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minimumBuffer <= 0) error("This device did not provide a usable microphone buffer.")
            val newRecorder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(WHISPER_SAMPLE_RATE_HZ)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build())
                .setBufferSizeInBytes(maxOf(minimumBuffer, pcm.size * 4))
                .build()
            activeRecorder = newRecorder
            if (newRecorder.state != AudioRecord.STATE_INITIALIZED) error("The microphone could not initialize at 16 kHz mono.")
            // Re-checking the token while registering means a racing cancel either sees this
            // recorder and stops it, or has already bumped the token so setup throws here.
            synchronized(lock) {
                checkStillActive(token)
                recorder = newRecorder
            }
            newRecorder.startRecording()
            if (newRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) error("The microphone did not start recording.")
            publishState(token, WhisperVoiceState(VoicePhase.LISTENING, "Listening locally — tap stop when your query is complete."))
            while (coroutineContext.isActive && !stopRequested && count < samples.size) {
                // requested never exceeds the space left, so count stops exactly at MAX_SAMPLES.
                val requested = minOf(pcm.size, samples.size - count)
                val read = newRecorder.read(pcm, 0, requested, AudioRecord.READ_BLOCKING)
                // After stopCapture a stopped recorder returns zero or an error code, which is the
                // expected exit; any other non-positive read is a failure.
                if (read <= 0) {
                    if (stopRequested) break
                    error("Microphone capture stopped unexpectedly ($read).")
                }
                var chunkEnergy = 0.0
                for (index in 0 until read) {
                    // Dividing by 32768 maps 16-bit samples into [-1, 1); for example 16384
                    // becomes 0.5.
                    val value = pcm[index] / 32768f
                    samples[count++] = value
                    val squared = value.toDouble() * value.toDouble()
                    energy += squared
                    chunkEnergy += squared
                }
                // level is this chunk's RMS for a meter, so a chunk of constant 0.5 gives 0.5;
                // elapsedMillis turns 8000 samples into 500 ms.
                val level = sqrt(chunkEnergy / read).toFloat().coerceIn(0f, 1f)
                val elapsedMillis = count * 1000L / WHISPER_SAMPLE_RATE_HZ
                val message = if (count >= samples.size) "Maximum voice-query length reached; transcribing locally…" else "Listening locally — tap stop when your query is complete."
                publishState(token, WhisperVoiceState(VoicePhase.LISTENING, message, elapsedMillis, level))
            }
            // The microphone is released before model work begins, and activeRecorder is cleared
            // so finally does not release it a second time.
            releaseRecorder(newRecorder)
            synchronized(lock) { if (recorder === newRecorder) recorder = null }
            activeRecorder = null
            coroutineContext.ensureActive()
            checkStillActive(token)
            // 16000 / 3 is 5333 samples, so clips shorter than about 333 ms are rejected.
            if (count < WHISPER_SAMPLE_RATE_HZ / 3) error("The recording was too short to recognize.")
            val rms = sqrt(energy / count).toFloat()
            // Overall RMS is computed over every captured sample; 0.003 is roughly -50 dBFS.
            if (rms < 0.003f) error("No clear speech was detected. Try again closer to the microphone.")
            publishState(token, WhisperVoiceState(VoicePhase.TRANSCRIBING, "Transcribing with Whisper Tiny on this device…", count * 1000L / WHISPER_SAMPLE_RATE_HZ))
            // The trimmed copy goes to the transcriber while the full buffer is zeroed, and the
            // copy is zeroed afterwards even if transcription throws.
            val clip = samples.copyOf(count)
            samples.fill(0f)
            val result = try {
                transcriber.transcribe(clip)
            } finally {
                clip.fill(0f)
            }
            // A transcript arriving after cancel or reset is discarded here instead of being
            // published.
            coroutineContext.ensureActive()
            checkStillActive(token)
            publishState(token, WhisperVoiceState(VoicePhase.RESULT, "Voice query transcribed locally.", transcript = result))
        } catch (cancelled: CancellationException) {
            publishState(token, WhisperVoiceState())
            throw cancelled
        } catch (failure: Throwable) {
            if (token == sessionToken) publishError(failure.message ?: "Voice search could not complete.")
        } finally {
            // Releases a recorder left over from an early exit and zeroes both buffers on every
            // path.
            activeRecorder?.let(::releaseRecorder)
            synchronized(lock) { if (recorder === activeRecorder) recorder = null }
            pcm.fill(0)
            samples.fill(0f)
        }
    }

    private fun publishState(token: Long, next: WhisperVoiceState) {
        // Drops updates from every session except the newest.
        if (token == sessionToken) state.value = next
    }

    private fun checkStillActive(token: Long) {
        // check throws IllegalStateException with this message, which the capture's general catch
        // turns into an error state.
        check(token == sessionToken && activation.isEnabled(ModelId.WHISPER_TINY)) {
            "Whisper Tiny is no longer active; Fylo restored typed search."
        }
    }

    private fun stopRecorder(recorder: AudioRecord) {
        // runCatching absorbs errors from stop, since cancel, reset and the capture's finally may
        // all stop the same recorder.
        runCatching {
            if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
        }
    }

    private fun releaseRecorder(recorder: AudioRecord) {
        stopRecorder(recorder)
        // Stops first so release always follows a stop attempt, with any error from either step
        // ignored.
        runCatching { recorder.release() }
    }

    private fun publishError(message: String) {
        state.value = WhisperVoiceState(VoicePhase.ERROR, message)
    }

    /**
     * For reporting a denied runtime permission request; any running session is left as it is.
     */
    fun onPermissionDenied() {
        publishError("Microphone permission was not granted. You can continue with typed search.")
    }

    private companion object {
        /**
         * Whisper models take 16 kHz input, which is why the recorder is built at this rate.
         */
        const val WHISPER_SAMPLE_RATE_HZ = 16000

        // 12 seconds of mono audio at 16 kHz.
        const val MAX_SAMPLES = 192000
    }
}
