/*
 * Draws one discovered device, chosen by index, as a card in a grouped list showing its name,
 * address, service and how it was found. The row's data comes from the devices list passed in, but
 * its corner shape comes from its index and the size of the discovered state list. Devices that
 * have a network type get an add button that marks the device as selected and then opens the add
 * sheet. Devices without one show a "Not supported" label instead.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class ItemsIndexedContent(devices:List<DiscoveredDevice>, discovered:MutableState<List<DiscoveredDevice>>, selectedDevice:MutableState<DiscoveredDevice?>, addSheetVisible:MutableState<Boolean>){
  private val devices: List<DiscoveredDevice> = devices
  
  private val discovered: MutableState<List<DiscoveredDevice>> = discovered
  
  private val selectedDevice: MutableState<DiscoveredDevice?> = selectedDevice
  
  private val addSheetVisible: MutableState<Boolean> = addSheetVisible
  
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val device: DiscoveredDevice = devices.get(index)
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = groupedItemShape(index, currentDiscoveredDevices(discovered).size),
      color = MaterialTheme.colorScheme.surfaceContainer
    ) {
      ListItem(
        headlineContent = { Text(device.name) },
        supportingContent = {
          Text("${device.host}:${device.port} \u00b7 ${device.service}" + (if (device.advertised) "" else " \u00b7 found by probe"))
        },
        leadingContent = { Icon(Icons.Outlined.Dns, contentDescription = null) },
        trailingContent = {
          if (device.networkType != null) {
            // The device is recorded as selected before the sheet is made visible.
            Button(onClick = {
              updateSelectedDevice(selectedDevice, device)
              applyAddSheetVisible(addSheetVisible, true)
            }) {
              Icon(Icons.Default.Add, contentDescription = null)
            }
          } else {
            Text(
              "Not supported",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.labelMedium
            )
          }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
      )
    }
  }
}
