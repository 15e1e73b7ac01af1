/*
 * One-argument callback that passes the received Boolean to setParallelDownloads on the given
 * settings store.
 */
package unnamed

internal class ParallelDownloadsToggle(private val target: PluginSettingsStore) :
	Function1<Boolean, Unit> {
	fun invokeTargetWith(value: Boolean) {
		target.setParallelDownloads(value)
	}

	override fun invoke(value: Boolean) {
		invokeTargetWith(value)
	}
}
