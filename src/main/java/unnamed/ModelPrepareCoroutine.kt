/*
 * Resets the upscaler first, then re-verifies the installed files of realEsrganPack.
 */
package unnamed

internal class ModelPrepareCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        container.upscaler.reset()
        container.realEsrganPack.verifyInstalledFiles()
    }
}
