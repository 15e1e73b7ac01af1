/*
 * Draws one saved connection, chosen by index, as a card in a grouped list. Tapping the card
 * passes the connection id to onSelect. The row shows the name, or the host when the name is
 * blank, with connectionSubtitle's text beneath it, plus a delete button that passes the id to
 * connectionStore.removeConnection. The shown data comes from the items list passed in, while the
 * corner shape depends on the index and the size of the servers state list.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class ItemsIndexedRow(items:List<NetworkConnection>, onSelect:(String)->Unit, servers:State<List<NetworkConnection>>, connectionStore:ConnectionStore){
  private val items: List<NetworkConnection> = items
  
  private val onSelect: (String)->Unit = onSelect
  
  private val servers: State<List<NetworkConnection>> = servers
  
  private val connectionStore: ConnectionStore = connectionStore
  
  @OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val connection: NetworkConnection = items.get(index)
    Surface(
      modifier = Modifier.fillMaxWidth().clickable { onSelect(connection.id) },
      shape = groupedItemShape(index, currentServers(servers).size),
      color = MaterialTheme.colorScheme.surfaceContainer
    ) {
      ListItem(
        // Falls back to the host when the connection has no name.
        headlineContent = { Text(connection.name.ifBlank { connection.host }) },
        supportingContent = { Text(connectionSubtitle(connection)) },
        leadingContent = { Icon(Icons.Outlined.Storage, contentDescription = null) },
        trailingContent = {
          IconButton(
            onClick = { connectionStore.removeConnection(connection.id) },
            shapes = IconButtonDefaults.shapes()
          ) {
            Icon(Icons.Outlined.Delete, contentDescription = null)
          }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
      )
    }
  }
}
