package unnamed

class ReadyStateFlow(
    private val upstream: SuspendFlow<SettingsData>
) : SuspendFlow<Boolean> {
    override suspend fun collect(collector: FlowCollector2<Boolean>) {
        upstream.collect(ReadyStateMappingCollector(collector))
    }
}
