package unnamed

@ExperimentalApi
interface PrefetchListener {
    fun onPrefetch(prefetchRequest: PrefetchRequest)
}
