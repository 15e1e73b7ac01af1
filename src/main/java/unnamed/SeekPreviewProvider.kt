/*
 * Supplies scaled video thumbnails for seek positions. seekTo puts positions into a conflated
 * channel, and a coroutine on one background thread debounces them, rounds each down to a 2-second
 * bucket, then reuses a cached bitmap or decodes a frame with MediaMetadataRetriever. The result
 * is published on frameFlow. The retriever opens on first need, is kept for reuse and is released
 * after any extraction failure, so the next request reopens it. close stops intake and cancels the
 * scope, then queues release of the retriever, cache and current frame on that same thread before
 * shutting it down.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
class SeekPreviewProvider(
    context: Context,
    private val mediaUri: Uri,
    private val rawFilePath: String?
) : AutoCloseable {
    private val context = context.applicationContext
    /**
     * The retriever and cache are used only on this one thread, so they need no locking. Being a
     * daemon thread, it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FyloSeekPreview").apply { isDaemon = true }
    }
    private val dispatcher = executor.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * CONFLATED keeps only the newest position, so a burst of seekTo calls leaves a single pending
     * request, and trySend never suspends.
     */
    private val requests = Channel<Long>(Channel.CONFLATED)
    private val closed = AtomicBoolean(false)
    private val frameCache = FrameCache()

    /**
     * Only the worker thread reads or writes this field.
     */
    private var retriever: MediaMetadataRetriever? = null
    private val currentFrame = MutableStateFlow<PreviewFrame?>(null)
    val frameFlow = currentFrame.asStateFlow()

    init {
        scope.launch {
            // debounce(140) emits a position only after no newer one has arrived for 140 ms, so
            // fast scrubbing triggers no decodes until it pauses.
            requests.consumeAsFlow()
                .debounce(140L)
                .collect { positionMs ->
                    if (closed.get()) return@collect
                    // Frames are cached per bucket so nearby positions share one decode
                    val quantizedMs = (positionMs / PreviewCacheBucketMs) * PreviewCacheBucketMs
                    // For example, 4700 ms and 5999 ms both round down to 4000 and share one cache
                    // entry.
                    val cached = frameCache.get(quantizedMs)
                    if (cached != null) {
                        // A cached frame is published with the requested position, not the bucket
                        // start.
                        currentFrame.value = PreviewFrame(positionMs = positionMs, bitmap = cached)
                        return@collect
                    }
                    // An exception releases the retriever so the next request reopens it. A plain
                    // null bitmap returns without publishing and keeps the retriever open.
                    val bitmap = runCatching {
                        openRetriever()?.let { retriever ->
                            extractFrame(retriever, quantizedMs)
                        }
                    }.onFailure { releaseQuietly() }.getOrNull() ?: return@collect

                    // If close started during the decode, the frame is neither cached nor
                    // published.
                    if (closed.get()) return@collect
                    frameCache.put(quantizedMs, bitmap)
                    currentFrame.value = PreviewFrame(positionMs = positionMs, bitmap = bitmap)
                }
        }
    }

    fun seekTo(positionMs: Long) {
        // Negative positions are clamped to 0, and positions are ignored once closed.
        if (!closed.get()) requests.trySend(positionMs.coerceAtLeast(0L))
    }

    /**
     * Only the published frame is cleared; cached bitmaps stay for later seeks.
     */
    fun clearCurrentFrame() {
        currentFrame.value = null
    }

    private fun extractFrame(
        retriever: MediaMetadataRetriever,
        positionMs: Long
    ): Bitmap? {
        // Milliseconds become microseconds, so 4000 ms is 4,000,000 µs. OPTION_CLOSEST_SYNC takes
        // the nearest sync frame, which can come from a nearby time.
        val frameTimeUs = positionMs * 1_000L
        // API 27 and above scale while decoding. Older versions decode the full frame, scale it to
        // 320x180 and recycle the original unless the same object came back.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(
                frameTimeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                PreviewWidthPx,
                PreviewHeightPx
            )
        } else {
            retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { frame ->
                Bitmap.createScaledBitmap(frame, PreviewWidthPx, PreviewHeightPx, true)
                    .also { scaled ->
                        if (scaled !== frame) frame.recycle()
                    }
            }
        }
    }

    private fun openRetriever(): MediaMetadataRetriever? {
        if (closed.get()) return null
        retriever?.let { return it }
        val newRetriever = MediaMetadataRetriever()
        return runCatching {
            // Content URIs open through the context. Other URIs use rawFilePath, then the URI
            // path, and with neither, error throws, the new retriever is released and null is
            // returned.
            when (mediaUri.scheme) {
                "content" -> newRetriever.setDataSource(context, mediaUri)
                else -> newRetriever.setDataSource(rawFilePath ?: mediaUri.path ?: error("Video has no readable path"))
            }
            newRetriever
        }.onSuccess { retriever = it }
            .onFailure {
                runCatching { newRetriever.release() }
            }
            .getOrNull()
    }

    private fun releaseQuietly() {
        // Release errors are ignored. Clearing the field makes openRetriever build a fresh
        // retriever next time.
        runCatching { retriever?.release() }
        retriever = null
    }

    private fun release() {
        releaseQuietly()
        frameCache.evictAll()
        currentFrame.value = null
    }

    override fun close() {
        // compareAndSet makes close run only once, so any later call returns at once.
        if (!closed.compareAndSet(false, true)) return
        requests.cancel()
        scope.cancel()
        // Release runs on the worker thread after any decode still in progress, and shutdown still
        // lets this queued task finish.
        executor.execute { release() }
        executor.shutdown()
    }

    /**
     * LruCache counts entries here, so it holds at most 12 bitmaps, which covers 24 seconds of
     * buckets.
     */
    private class FrameCache : LruCache<Long, Bitmap>(MaxCacheSize)

    companion object {
        private const val MaxCacheSize = 12
        private const val PreviewCacheBucketMs = 2000L
        private const val PreviewWidthPx = 320
        private const val PreviewHeightPx = 180
    }
}
