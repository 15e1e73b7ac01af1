/*
 * Exports a slow-motion MP4 by decoding source frames, synthesizing in-between frames from
 * estimated motion, and encoding the result at the target frame rate. The source is inspected on
 * the IO dispatcher and an export plan is built from it. Each output timestamp is then mapped to a
 * source time slowed by slowMotionFactor, and a previous/next decoded pair around that time is
 * kept. Two preallocated bitmaps take turns as render targets for that pair, and the motion field
 * is computed once per pair. Progress goes to onProgress from 0 to 100; any failure deletes the
 * partial output, rethrows cancellation and wraps other errors in Result.failure.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object MotionVideoInterpolator {

    suspend fun export(
        context: Context,
        sourceUri: Uri,
        outputPath: String,
        settings: ExportSettings,
        onProgress: (FrameProgress) -> Unit,
    ): Result<MotionVideoResult> = withContext(Dispatchers.Default) {
        val outputFile = File(outputPath)
        try {
            outputFile.parentFile?.mkdirs()
            // Any file already at the output path is removed before writing starts.
            outputFile.delete()

            onProgress(FrameProgress(0, "Inspecting source timing and codec tracks…", 0, 0, 0L, null))
            val info = withContext(Dispatchers.IO) { readVideoInfo(context, sourceUri) }
            val plan = planExportFor(info, settings, outputFile)

            onProgress(
                FrameProgress(
                    2,
                    "Generating ${plan.frameCount} motion-compensated frames at ${settings.fps} fps…",
                    0,
                    plan.frameCount,
                    0L,
                    null,
                ),
            )

            // These are declared nullable outside the inner try so the finally block closes
            // whatever was constructed, even when a later constructor throws.
            var decoder: VideoFrameDecoder? = null
            var encoder: AvcMp4Encoder? = null
            var buffer: FrameBuffer? = null
            var recycleA: Bitmap? = null
            var recycleB: Bitmap? = null
            try {
                decoder = VideoFrameDecoder(
                    context,
                    sourceUri,
                    info.rotationDegrees,
                    plan.width,
                    plan.height,
                )
                encoder = AvcMp4Encoder(
                    context,
                    sourceUri,
                    outputFile,
                    plan.width,
                    plan.height,
                    settings.fps,
                    plan.bitrate,
                    plan.preserveAacAudio,
                )
                buffer = FrameBuffer(plan.width, plan.height)
                recycleA = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888)
                recycleB = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888)

                // error throws IllegalStateException, which the outer catch turns into
                // Result.failure.
                val firstFrame = decoder.nextFrame() ?: error("No frames could be decoded from this video.")
                // Sources whose first frame starts after one second are rebased onto that timestamp
                val durationOffsetUs = if (firstFrame.presentationTimeUs > 1_000_000L) {
                    // For example, a first frame at 1_500_000 µs makes output time 0 map to source
                    // time 1.5 s, while one at 800_000 µs leaves the offset at 0.
                    firstFrame.presentationTimeUs
                } else {
                    0L
                }
                // The decoded frame is released as soon as it is rendered, so a Frame holds only
                // the bitmap copy and its timestamp.
                decoder.renderFrame(firstFrame, recycleA)
                decoder.releaseFrame(firstFrame)
                var previous = Frame(recycleA, firstFrame.presentationTimeUs)

                val secondFrame = decoder.nextFrame()
                // A single-frame source leaves next null, so every output frame repeats the first
                // frame.
                var next: Frame? = if (secondFrame != null) {
                    decoder.renderFrame(secondFrame, recycleB)
                    decoder.releaseFrame(secondFrame)
                    Frame(recycleB, secondFrame.presentationTimeUs)
                } else {
                    null
                }

                val startedAtMs = SystemClock.elapsedRealtime()
                var lastReportAtMs = startedAtMs
                var lastPercent = 2
                var motion: MotionField? = null
                var motionReady = false
                var outputIndex = 0
                val frameCount = plan.frameCount

                while (outputIndex < frameCount) {
                    coroutineContext.ensureActive()
                    // Long arithmetic keeps the product from overflowing Int; at 30 fps,
                    // outputIndex 45 gives 1_500_000 µs.
                    val outputTimeUs = outputIndex * 1_000_000L / settings.fps
                    // With slowMotionFactor 4, that 1_500_000 µs output time targets 375_000 µs
                    // past the offset.
                    val targetTimeUs = durationOffsetUs + (outputTimeUs.toDouble() / settings.slowMotionFactor).toLong()

                    // Advance the source pair so that the target time lies between previous and next
                    if (next != null && next.timeUs <= targetTimeUs) {
                        // The bitmap leaving previous becomes the render target, so previous and
                        // next always use different bitmaps from recycleA and recycleB.
                        var spare = previous.bitmap
                        previous = next
                        var pending: VideoFrameDecoder.DecodedFrame? = null
                        var upcoming = decoder.nextFrame()
                        // Frames at or before the target are skipped; each one is released without
                        // rendering except the last, which is kept in pending.
                        while (upcoming != null && upcoming.presentationTimeUs <= targetTimeUs) {
                            if (pending != null) {
                                decoder.releaseFrame(pending)
                            }
                            pending = upcoming
                            upcoming = decoder.nextFrame()
                        }
                        // The last skipped frame becomes previous, and the bitmap that previously
                        // held next becomes the spare target.
                        if (pending != null) {
                            decoder.renderFrame(pending, spare)
                            decoder.releaseFrame(pending)
                            val freed = previous.bitmap
                            previous = Frame(spare, pending.presentationTimeUs)
                            spare = freed
                        }
                        // The first frame past the target becomes next; if the decoder is
                        // exhausted, later outputs repeat previous.
                        next = if (upcoming != null) {
                            decoder.renderFrame(upcoming, spare)
                            decoder.releaseFrame(upcoming)
                            Frame(spare, upcoming.presentationTimeUs)
                        } else {
                            null
                        }
                        // The cached motion belongs to the old pair and must be recomputed for the
                        // new one.
                        motion = null
                        motionReady = false
                    }

                    // Interpolation needs strictly increasing pair timestamps and a target past
                    // previous; otherwise previous is reused.
                    val frame = if (next != null && targetTimeUs > previous.timeUs && next.timeUs > previous.timeUs) {
                        // For example, previous at 333_333, next at 366_666 and target 350_000
                        // give a position of about 0.5.
                        val position = (
                            (targetTimeUs - previous.timeUs).toDouble() / (next.timeUs - previous.timeUs)
                            ).toFloat().coerceIn(0.0f, 1.0f)
                        // Within 1.5% of either end, the nearer source frame is encoded directly
                        // and no motion is estimated.
                        if (position <= 0.015f) {
                            previous.bitmap
                        } else if (position < 0.985f) {
                            // Motion between the pair is estimated once and reused for every in-between frame
                            if (!motionReady) {
                                motion = estimateMotion(previous.bitmap, next.bitmap)
                                buffer.prepare(previous.bitmap, next.bitmap)
                                motionReady = true
                            }
                            interpolate(checkNotNull(motion), position, buffer)
                        } else {
                            next.bitmap
                        }
                    } else {
                        previous.bitmap
                    }
                    // Frames are stamped with the output timeline, not the source time.
                    encoder.queueFrame(frame, outputTimeUs)

                    outputIndex++
                    val now = SystemClock.elapsedRealtime()
                    val elapsedMs = (now - startedAtMs).coerceAtLeast(0L)
                    // Percent spans 3 to 94; for example, 150 of 300 frames gives 45 + 3 = 48.
                    val percent = (outputIndex * 91L / frameCount).toInt() + 3
                    // Progress is reported when it grows, every 750 ms, and for the last frame
                    if (percent > lastPercent || now - lastReportAtMs >= 750L || outputIndex == frameCount) {
                        // maxOf stops a time-triggered report from lowering the threshold that
                        // later percent increases are compared against.
                        lastPercent = maxOf(lastPercent, percent)
                        onProgress(
                            FrameProgress(
                                percent,
                                "Synthesized $outputIndex of $frameCount frames · ${settings.fps} fps",
                                outputIndex,
                                frameCount,
                                elapsedMs,
                                estimateRemainingFor(outputIndex, frameCount, elapsedMs),
                            ),
                        )
                        lastReportAtMs = now
                    }
                }

                // Finishing is reported at 95 before the encoder is finalized.
                onProgress(
                    FrameProgress(
                        95,
                        if (plan.preserveAacAudio) "Finishing video and preserving the AAC track…" else "Finishing silent motion video…",
                        plan.frameCount,
                        plan.frameCount,
                        (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L),
                        null,
                    ),
                )
                // Audio presence is read before finish is called.
                val containsAudio = encoder.hasAudioTrack()
                // The same offset used to rebase source times is handed to the encoder when it
                // finalizes.
                encoder.finish(durationOffsetUs)

                onProgress(
                    FrameProgress(
                        100,
                        "Motion-compensated MP4 is ready.",
                        plan.frameCount,
                        plan.frameCount,
                        (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L),
                        0L,
                    ),
                )
                Result.success(
                    MotionVideoResult(
                        width = plan.width,
                        height = plan.height,
                        outputFrameCount = plan.frameCount,
                        fps = settings.fps,
                        slowMotionFactor = settings.slowMotionFactor,
                        containsAudio = containsAudio,
                    ),
                )
            } finally {
                // Cleanup runs on success and on failure, and null checks skip any resource that
                // was never created.
                buffer?.close()
                recycleA?.recycleIfNeeded()
                recycleB?.recycleIfNeeded()
                decoder?.close()
                encoder?.close()
            }
        } catch (error: CancellationException) {
            // The partial file is removed, and cancellation is rethrown so the coroutine still
            // cancels instead of returning a Result.
            outputFile.delete()
            throw error
        } catch (error: Throwable) {
            // All other errors, including the no-frames case, leave no output file behind and are
            // returned as failures.
            outputFile.delete()
            Result.failure(error)
        }
    }
}
