package unnamed

/**
 * Arity 0 and the signature must match resetRouting exactly.
 */
class RoutingResetter(receiver: Any): FunctionReferenceAdapter(0, receiver, SettingsViewModel::class.java, "resetRouting", "resetRouting()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as SettingsViewModel).resetRouting()
    }
}
