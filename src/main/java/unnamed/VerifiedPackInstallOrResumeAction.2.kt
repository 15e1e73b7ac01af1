package unnamed

/**
 * Wraps installing or resuming the verified pack as a no-argument callback.
 */
internal class VerifiedPackInstallOrResumeAction(private val manager: VerifiedModelPackManager) : () -> Unit {
    override fun invoke() {
        manager.installOrResume()
    }
}
