package unnamed

interface Flow<out T> {
    suspend fun collect(collector: FlowCollector<T>)
}
