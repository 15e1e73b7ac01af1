/*
 * Sets scanning, runs discover on the FaceDetector from appContainer, stores the returned devices,
 * sets useHttps to true and then clears scanning.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal suspend fun refreshNetworksJob(appContainer: AppContainer, scanning:MutableState<Boolean>, discovered:MutableState<List<DiscoveredDevice>>, useHttps:MutableState<Boolean>) {
  updateScanning(scanning, true)
  val detector: FaceDetector = appContainer.getFaceDetector()
  val devices: List<DiscoveredDevice> = detector.discover()
  updateDiscoveredDevices(discovered, devices)
  applyUseHttps(useHttps, true)
  updateScanning(scanning, false)
}
