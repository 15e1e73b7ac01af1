/*
 * Plays audio files through one ExoPlayer at a time and mirrors its status into a StateFlow of
 * AudioPlaybackState for observers. openPath lists the audio files in the opened file's folder,
 * and startPlayback builds a fresh player over that queue. After that, the ticker polls the
 * position while playing, and the listener copies play state, duration and track changes back into
 * the state. The control methods change the player first and then the state, and they do nothing
 * while no player exists. releaseSession cancels every job, releases the player and resets the
 * state.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class AudioPlaybackHolder(
    private val appContext: Context,
    private val storage: StorageRepository
) {
    /**
     * SupervisorJob keeps a failing metadata, open or ticker coroutine from cancelling its
     * siblings. Main.immediate runs the coroutine bodies on the main thread, so they touch the
     * player and the state from the same thread as the public methods.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main.immediate
    )

    /**
     * state is writable from outside, while stateFlow is the read-only view of the same flow.
     */
    val state = kotlinx.coroutines.flow.MutableStateFlow(AudioPlaybackState())
    val stateFlow: kotlinx.coroutines.flow.StateFlow<AudioPlaybackState> = state.asStateFlow()

    private var player: ExoPlayer? = null
    private var ticker: kotlinx.coroutines.Job? = null
    private var openJob: kotlinx.coroutines.Job? = null
    private var metadataJob: kotlinx.coroutines.Job? = null
    /**
     * Each openPath takes the next value of openRequestId. A finishing request applies its result
     * only if no later request or release has raised the counter since.
     */
    private var openRequestId: Int = 0
    /**
     * Holds the path whose queue is still loading while no player exists, so a repeated open of
     * that same path is ignored.
     */
    private var pendingOpenPath: String? = null

    fun togglePlayPause() {
        val exo = player ?: return
        if (exo.isPlaying) {
            exo.pause()
        } else {
            exo.play()
        }
    }

    fun toggleShuffle() {
        val exo = player ?: return
        val newShuffle = !exo.shuffleModeEnabled
        exo.shuffleModeEnabled = newShuffle
        // Shuffle is copied into the state by hand, because the listener does not report shuffle
        // changes.
        state.update { it.copy(shuffle = newShuffle) }
    }

    fun cycleRepeatMode() {
        val exo = player ?: return
        // With the media3 values OFF = 0, ONE = 1 and ALL = 2, this cycles OFF to ALL to ONE and
        // back to OFF.
        val newMode = when (exo.repeatMode) {
            0 -> 2 // ALL
            2 -> 1 // ONE
            else -> 0 // OFF
        }
        exo.repeatMode = newMode
        state.update { it.copy(repeatMode = newMode) }
    }

    fun cyclePlaybackSpeed() {
        val exo = player ?: return
        val currentSpeed = state.value.speed
        // The speed is read from the state, not the player. The cycle is 1.0, 1.5, 2.0, 0.5, then
        // 1.0 again, and any value off this cycle, such as 1.25, falls back to 1.0.
        val newSpeed = when (currentSpeed) {
            1.0f -> 1.5f
            1.5f -> 2.0f
            2.0f -> 0.5f
            else -> 1.0f
        }
        exo.setPlaybackSpeed(newSpeed)
        state.update { it.copy(speed = newSpeed) }
    }

    /**
     * Builds the entry for a lone file when the folder listing gives nothing. Size becomes -1 and
     * lastModified 0 only if reading them throws.
     */
    fun createTrackInfo(path: String): FileItem {
        return FileItem(
            path = path,
            name = File(path).name,
            id = path,
            parentPath = File(path).parent,
            isDirectory = false,
            sizeBytes = runCatching { File(path).length() }.getOrDefault(-1L),
            lastModified = runCatching { File(path).lastModified() }.getOrDefault(0L),
            mimeType = MimeTypes.mimeTypeOf(File(path).name),
            category = MimeTypes.categoryOf(File(path).name, false),
            isHidden = File(path).name.startsWith("."),
            source = EntryKind.FILE
        )
    }

    fun clearError() {
        // Only clears isLoading; no other field changes.
        state.update { it.copy(isLoading = false) }
    }

    fun loadMetadata(index: Int) {
        val s = state.value
        // Returns without work when the index is outside the queue.
        val track = s.queue.elementAtOrNull(index) ?: return

        // Cancelling the previous lookup means a slow read for an earlier track cannot overwrite a
        // newer one.
        metadataJob?.cancel()
        metadataJob = scope.launch {
            val meta = kotlinx.coroutines.withContext(Dispatchers.IO) {
                val retriever = android.media.MediaMetadataRetriever()
                try {
                    retriever.setDataSource(track.path)
                    val title = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE)
                    val artist = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    val picture = retriever.embeddedPicture
                    val bitmap = picture?.let { BitmapDecoder.decode(it, 512) }
                    Triple(title, artist, bitmap)
                } catch (e: Exception) {
                    Triple(null, null, null)
                } finally {
                    runCatching { retriever.release() }
                }
            }

            val (title, artist, image) = meta
            // The track may have changed while the file was being read, so results are applied
            // only if the same index is still current.
            if (state.value.currentIndex == index) {
                state.update { current ->
                    current.copy(
                        title = title?.takeIf { it.isNotBlank() } ?: track.name,
                        artist = artist?.takeIf { it.isNotBlank() },
                        artwork = image?.asImageBitmap()
                    )
                }
            }
        }
    }

    fun setLoading() {
        if (player != null) {
            // Does nothing before the first playback has started.
            state.update { it.copy(isLoading = true) }
        }
    }

    fun moveQueueItem(from: Int, to: Int) {
        val exo = player ?: return
        val currentQueue = state.value.queue
        if (from !in currentQueue.indices || to !in currentQueue.indices || from == to) return

        // The player and the state list get the same move, so queue indices keep matching player
        // indices. Example: [A, B, C] moved from 0 to 2 becomes [B, C, A].
        exo.moveMediaItem(from, to)
        state.update { current ->
            current.run {
                val updatedQueue = queue.toMutableList().apply {
                    val item = removeAt(from)
                    add(to, item)
                }
                copy(
                    queue = updatedQueue,
                    currentIndex = exo.currentMediaItemIndex.coerceAtMost(updatedQueue.lastIndex)
                )
            }
        }
    }

    fun stopPlayback() {
        player?.stop()
    }

    fun openPath(path: String) {
        if (path.isBlank()) return
        // With a player, opening the current path only clears loading, and opening a path already
        // in the queue seeks to it. Anything else builds a new queue.
        if (player != null) {
            val current = state.value
            if (current.currentPath() == path) {
                state.update { it.copy(isLoading = false) }
                return
            }

            val existingIndex = current.queue.indexOfFirst { it.path == path }
            if (existingIndex >= 0) {
                state.update { it.copy(isLoading = false) }
                seekToIndex(existingIndex)
                return
            }
        } else if (pendingOpenPath == path) {
            return
        }

        // The counter is raised before the previous job is cancelled, so that job's result is
        // stale even if it is already past its last suspension point.
        val requestId = ++openRequestId
        pendingOpenPath = path
        openJob?.cancel()
        openJob = scope.launch {
            val queue = runCatching {
                // A path with no parent gives an empty list, which leads to a one-file queue.
                val parent = File(path).parent ?: return@runCatching emptyList()
                storage.listOnce(parent).entries
                    .filter { it.category == FileCategory.AUDIO }
                    .sortedBy { it.name.lowercase() }
            }.getOrElse { emptyList() }

            // If the user moved to another track before this request finished, drop the result.
            if (requestId != openRequestId) return@launch

            val finalQueue = if (queue.isEmpty()) listOf(createTrackInfo(path)) else queue
            // If the listing did not contain the path, indexOfFirst gives -1, which becomes 0, so
            // playback starts at the first track in the folder.
            val index = finalQueue.indexOfFirst { it.path == path }.coerceAtLeast(0)
            startPlayback(finalQueue, index)

            // Keeps pendingOpenPath while a newer request still owns it.
            if (requestId == openRequestId) {
                pendingOpenPath = null
            }
        }
    }

    fun seekToIndex(index: Int) {
        val exo = player ?: return
        if (index in state.value.queue.indices) {
            // Restarts the chosen track from 0 ms and starts playing even if playback was paused.
            exo.seekTo(index, 0L)
            exo.play()
            state.update { it.copy(currentIndex = index, positionMs = 0L) }
            loadMetadata(index)
        }
    }

    fun skipToNext() {
        // The new index and its metadata reach the state through onMediaItemTransition, not here.
        player?.seekToNextMediaItem()
    }

    fun skipToPrevious() {
        player?.seekToPreviousMediaItem()
    }

    /** Leaves the full player with playback running; the shell then shows the mini player. */
    fun keepPlayingInBackground() {
        state.update { it.copy(minimised = true) }
    }

    /** Back from the mini player to the full player. */
    fun expand() {
        state.update { it.copy(minimised = false) }
    }

    /** Ends playback and clears the queue, so neither player shows it any more. */
    fun stop() = releaseSession()

    fun releaseSession() {
        // Invalidate pending open requests and cancel all running jobs.
        openRequestId += 1
        pendingOpenPath = null
        openJob?.cancel()
        openJob = null
        metadataJob?.cancel()
        metadataJob = null
        ticker?.cancel()
        ticker = null
        releasePlayer()
        // Replacing the whole state clears the queue, the current track and minimised.
        state.value = AudioPlaybackState()
    }

    fun releasePlayer() {
        player?.let { p ->
            runCatching { p.removeListener(playerListener) }
            runCatching { p.release() }
        }
        player = null
    }

    fun removeQueueItem(index: Int) {
        val exo = player ?: return
        val currentQueue = state.value.queue
        // Refuses to remove the only remaining item, so this never empties the queue.
        if (index !in currentQueue.indices || currentQueue.size <= 1) return

        exo.removeMediaItem(index)
        state.update { current ->
            current.run {
                val updatedQueue = queue.toMutableList().apply { removeAt(index) }
                copy(
                    queue = updatedQueue,
                    currentIndex = exo.currentMediaItemIndex.coerceAtMost(updatedQueue.lastIndex)
                )
            }
        }
    }

    fun seekToFraction(fraction: Float) {
        val exo = player ?: return
        val duration = state.value.durationMs
        // Does nothing until a positive duration is known.
        if (duration <= 0L) return

        val clamped = fraction.coerceIn(0f, 1f)
        // Example: with a duration of 200000 ms, 0.25 seeks to 50000, and 1.3 is clamped to 1 and
        // seeks to 200000.
        val target = (duration * clamped).toLong()
        exo.seekTo(target)
        state.update { it.copy(positionMs = target) }
    }

    fun startPlayback(queue: List<FileEntry>, startIndex: Int) {
        // Every call builds a new player, so the previous queue and its settings are discarded.
        releasePlayer()
        val handle = ExoPlayer.Builder(appContext).build()
        val attrs = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        // Passing true lets ExoPlayer handle audio focus itself.
        handle.setAudioAttributes(attrs, true)
        // Media items are created in queue order, which keeps state indices and player indices the
        // same.
        val items = queue.map { MediaItem.fromUri(Uri.fromFile(File(it.path))) }
        handle.setMediaItems(items, startIndex, 0L)
        handle.addListener(playerListener)
        handle.prepare()
        handle.playWhenReady = true
        player = handle

        // startIndex must lie inside the queue, or queue[startIndex] throws. The whole state is
        // replaced, so all other fields take their AudioPlaybackState defaults.
        state.value = AudioPlaybackState(
            queue = queue,
            currentIndex = startIndex,
            title = queue[startIndex].name
        )
        loadMetadata(startIndex)
        startTicker()
    }

    fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            // Poll the position every 500 ms while playing; a new playing state restarts the loop.
            state.map { it.isPlaying }.distinctUntilChanged().collectLatest { playing ->
                while (playing) {
                    // Leaves the loop once the player has been released.
                    val exo = player ?: break
                    val pos = exo.currentPosition
                    val dur = exo.duration
                    state.update {
                        it.copy(
                            positionMs = pos.coerceAtLeast(0L),
                            durationMs = if (dur > 0) dur else it.durationMs
                        )
                    }
                    delay(500L)
                }
            }
        }
    }

    /**
     * The same listener instance is attached to every player that startPlayback builds.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            state.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val exo = player ?: return
            // 3: ready
            if (playbackState == 3) {
                // Duration can still be unset here, so it is clamped to at least 0.
                val dur = exo.duration
                state.update {
                    it.copy(
                        durationMs = dur.coerceAtLeast(0L),
                        prepared = true
                    )
                }
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val exo = player ?: return
            // Fires on automatic advance, skips and index seeks, and the player's own index
            // becomes the current one.
            val index = exo.currentMediaItemIndex
            state.update {
                it.copy(
                    currentIndex = index,
                    positionMs = 0L,
                    durationMs = exo.duration.coerceAtLeast(0L)
                )
            }
            loadMetadata(index)
        }
    }
}
