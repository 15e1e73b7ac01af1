/*
 * Suspends while the repository saves the given progress update.
 */
package unnamed

internal suspend fun ProgressSaveTask(
    repository: ProgressRepository,
    update: ProgressUpdate,
) {
    repository.save(update)
}
