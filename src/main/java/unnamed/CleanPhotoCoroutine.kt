/*
 * Wraps the steps as a suspend function value so file errors come back as a failed Result; both
 * modes clean a copy, check that it still opens, then have the media store sync scan the final
 * path.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Cleans the photo at [path], either into a "(clean)" copy next to it or in place,
 * and yields the path of the cleaned file.
 */
internal class CleanPhotoCoroutine(
    private val path: String,
    private val mode: PhotoPrivacyCleaner.CleanMode,
    private val cleaner: PhotoPrivacyCleaner,
    private val removeLocation: Boolean,
    private val removeCameraInfo: Boolean,
) : suspend (CoroutineScope) -> Result<String> {
    override suspend fun invoke(scope: CoroutineScope): Result<String> {
        val source = File(path)
        // Both modes write into the source's folder, so a path with no parent fails here.
        val folder = source.parentFile ?: return Result.failure<String>(IllegalStateException("No folder"))
        return when (mode) {
            PhotoPrivacyCleaner.CleanMode.COPY -> {
                // For "photo.jpg" this proposes "photo (clean).jpg"; a name with no dot, like
                // "photo", gives "photo (clean).".
                val destination =
                    File(folder, FileNameValidator.availableName(folder.absolutePath, "${source.name.substringBeforeLast('.')} (clean).${source.name.substringAfterLast('.', "")}"))
                runCatching {
                    source.copyTo(destination)
                    try {
                        cleaner.cleanPhoto(destination, removeLocation, removeCameraInfo)
                        if (!cleaner.opens(destination)) error("The cleaned copy didn't open.")
                    } catch (failure: Exception) {
                        // Removes the broken copy before rethrowing, so runCatching reports the
                        // error and no bad "(clean)" file stays behind.
                        destination.delete()
                        throw failure
                    }
                    cleaner.mediaStoreSync().scanFile(destination.absolutePath)
                    destination.absolutePath
                }
            }
            PhotoPrivacyCleaner.CleanMode.REPLACE -> {
                // work on a hidden copy so the original stays intact until the cleaned file is verified
                val temporaryFile = File(folder, ".${source.name}.fylo-tmp")
                runCatching {
                    try {
                        // Overwrite is on so an existing temporary file doesn't stop the copy.
                        source.copyTo(temporaryFile, true)
                        cleaner.cleanPhoto(temporaryFile, removeLocation, removeCameraInfo)
                        if (!cleaner.opens(temporaryFile)) error("The cleaned photo didn't open.")
                        // Keeps the original's modification time on the replacement.
                        temporaryFile.setLastModified(source.lastModified())
                        check(temporaryFile.renameTo(source)) { "Couldn't replace the photo." }
                    } finally {
                        // After a successful rename the temporary path no longer exists, so this
                        // only removes the file when a step failed.
                        if (temporaryFile.exists()) temporaryFile.delete()
                    }
                    cleaner.mediaStoreSync().scanFile(source.absolutePath)
                    source.absolutePath
                }
            }
        }
    }
}
