/*
 * Installs or resumes the verified pack when invoked without arguments.
 */
package unnamed

internal class VerifiedPackInstallOrResumeActionB(private val manager: VerifiedModelPackManager) : () -> Unit {
    override fun invoke() {
        manager.installOrResume()
    }
}
