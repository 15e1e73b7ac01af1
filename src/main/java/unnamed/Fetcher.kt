/*
 * A suspending source of a FetchResult; DEFAULT is built by fetcherOf from FetchResult.DEFAULT.
 */
package unnamed

import coil3.fetch.FetchResult

interface Fetcher {
    suspend fun fetch(): FetchResult?

    companion object COMPANION {
        @JvmField
        val DEFAULT: Fetcher = fetcherOf(FetchResult.DEFAULT)
    }
}
