/*
 * Turns each audio tool into one suspend call that returns the message to show. The rendering jobs
 * pass a renderer from AudioTools to exportViaTempFile, which gives it a cache path, copies the
 * finished file to the chosen document and deletes the temporary file; messageOr then turns the
 * Result into either the job's success text or the error's message. The tag jobs and
 * readDurationMs do their blocking work on the IO dispatcher and do not go through AudioTools.
 */
package unnamed

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The audio tools' jobs: each renders into a private temporary file with [AudioTools], copies it
 * to the document the user chose and returns the message to show.
 */

internal suspend fun extractAudio(context: Context, source: Uri, output: Uri, onProgress: (Int) -> Unit): String =
    exportViaTempFile(context, output, "out.m4a") { path -> AudioTools.convertToAac(context, source, path, onProgress) }
        .messageOr("Audio saved")

/**
 * startMs and endMs go to AudioTools.trim unchanged; nothing here checks that they are in order or
 * within the recording.
 */
internal suspend fun trimAudio(context: Context, source: Uri, output: Uri, startMs: Long, endMs: Long, onProgress: (Int) -> Unit): String =
    exportViaTempFile(context, output, "out.m4a") { path -> AudioTools.trim(context, source, path, startMs, endMs, onProgress) }
        .messageOr("Trimmed & saved")

/**
 * Every source is handed to the merge in list order, and the progress callback comes from the same
 * render.
 */
internal suspend fun mergeAudio(context: Context, sources: List<Uri>, output: Uri, onProgress: (Int) -> Unit): String =
    exportViaTempFile(context, output, "out.m4a") { path -> AudioTools.merge(context, sources, path, onProgress) }
        .messageOr("Merged & saved")

/**
 * Does the same work as extractAudio through convertToAac; only the success text differs.
 */
internal suspend fun convertToM4a(context: Context, source: Uri, output: Uri, onProgress: (Int) -> Unit): String =
    exportViaTempFile(context, output, "out.m4a") { path -> AudioTools.convertToAac(context, source, path, onProgress) }
        .messageOr("Saved .m4a")

internal suspend fun convertToWav(context: Context, source: Uri, output: Uri, onProgress: (Int) -> Unit): String =
    exportViaTempFile(context, output, "out.wav") { path -> AudioTools.toWav(context, source, path, onProgress) }
        .messageOr("Saved .wav")

internal suspend fun boostVolume(context: Context, source: Uri, output: Uri, gain: Float, onProgress: (Int) -> Unit): String =
    exportViaTempFile(context, output, "out.m4a") { path -> AudioTools.boostVolume(context, source, path, gain, onProgress) }
        .messageOr("Boosted & saved")

internal suspend fun readAudioTags(context: Context, uri: Uri): Id3TagHelper.AudioTags =
    withContext(Dispatchers.IO) { Id3TagHelper.readTags(context, uri) }

internal suspend fun writeAudioTags(context: Context, source: Uri, output: Uri, tags: Id3TagHelper.AudioTags): String =
    exportViaTempFile(context, output, "tagged.mp3") { path ->
        runCatching {
            // Streams the source straight into the tag writer, which writes the tagged copy to the
            // temp path; a null stream from the resolver becomes a failure reading "Can't read
            // that file.".
            context.contentResolver.openInputStream(source)?.use { Id3TagHelper.writeTags(it, File(path), tags) }
                ?: error("Can't read that file.")
        }
    }.messageOr("Saved with the new details")

/** Length of the media at [uri] in milliseconds; 0 when unknown. */
internal suspend fun readDurationMs(context: Context, uri: Uri): Long = withContext(Dispatchers.IO) {
    // Any failure, from a file it can't open to an unreadable format, falls through to 0, so
    // callers can't tell an error from a missing duration.
    runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                // A missing or non-numeric duration key also gives 0.
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                // The finally block releases the retriever even when setDataSource throws.
                release()
            }
        }
    }.getOrDefault(0L)
}

/**
 * Runs [render] with the path of a temporary file named [tempName] in the cache, then copies that
 * file into [output]. The temporary file is deleted either way.
 */
internal suspend fun exportViaTempFile(
    context: Context,
    output: Uri?,
    tempName: String,
    render: suspend (String) -> Result<Unit>,
): Result<Unit> {
    // Fails before any temporary file or folder is created, so there is nothing to clean up.
    if (output == null) return Result.failure(IllegalStateException("No file was chosen to save to."))
    // The System.nanoTime() prefix keeps successive jobs with the same tempName from writing to
    // one path.
    val temp = File(File(context.cacheDir, "mediatools"), "${System.nanoTime()}-$tempName")
    temp.parentFile?.mkdirs()
    return try {
        val rendered = render(temp.absolutePath)
        // Returning here still runs the finally block, so a failed render's partial file is
        // deleted; the copy step is skipped.
        if (rendered.isFailure) return rendered
        withContext(Dispatchers.IO) {
            runCatching {
                // Mode "wt" truncates the document, so a shorter result leaves none of the old
                // bytes behind; a null stream from the resolver becomes a failure.
                context.contentResolver.openOutputStream(output, "wt")?.use { out ->
                    temp.inputStream().use { it.copyTo(out) }
                } ?: error("Can't write the output file.")
                Unit
            }
        }
    } finally {
        // Also runs when render throws instead of returning a failure; that exception is rethrown
        // to the caller after the delete.
        temp.delete()
    }
}

/**
 * A failure whose exception has no message shows "Failed"; for example, a null output gives "No
 * file was chosen to save to.".
 */
private fun Result<Unit>.messageOr(success: String): String =
    exceptionOrNull()?.let { it.message ?: "Failed" } ?: success
