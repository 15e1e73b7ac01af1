package unnamed

/** A no-op implementation of [zjl]: returns the given extensions unchanged. */
internal object IdentityWindowExtensions : zjl {
    /**
     * Returns the same instance it receives.
     */
    override fun a(windowSdkExtensions: yjl): yjl = windowSdkExtensions
}
