package unnamed

class FetchDataCoroutine(private val appContainer: AppContainer) {
    /**
     * Any exception from the quota fetch yields null instead of propagating.
     */
    suspend operator fun invoke(): DriveQuota? = try {
        appContainer.mediaScanner.fetchDriveQuota()
    } catch (e: Throwable) {
        null
    }
}
