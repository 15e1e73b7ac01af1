/*
 * Zero-argument callback that calls openInstallPage on the given opener; the adapter base is
 * handed the opener, its class and that method's name and signature.
 */
package unnamed

internal class InstallPageOpenAction(private val target: InstallPageOpener) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, InstallPageOpener::class.java, "openInstallPage", "openInstallPage()V", 0) {
	fun invokeTarget() {
		target.openInstallPage()
	}

	override fun invoke() {
		invokeTarget()
	}
}
