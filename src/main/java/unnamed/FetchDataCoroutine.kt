package unnamed

import kotlin.coroutines.cancellation.CancellationException

class FetchDataCoroutine(private val appContainer: AppContainer) {
    /**
     * Any exception from the quota fetch, other than cancellation, yields null instead of propagating.
     */
    suspend operator fun invoke(): DriveQuota? = try {
        appContainer.mediaScanner.fetchDriveQuota()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
}
