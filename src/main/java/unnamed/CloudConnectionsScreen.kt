/*
 * Builds a screen listing cloud connections: one Drive account row, then one row per saved server
 * or a placeholder when there are none, plus headings and a footnote. CloudConnectionsScreen takes
 * the Drive auth state and the server list from the container in LocalAppContainer, collects both
 * as lifecycle-aware State, and hands them to buildConnectionsList, which emits keyed LazyColumn
 * items. Each row is drawn by ConnectionRow, which picks its colors from the connected flag and
 * passes layout to ConnectionRowContent. Clicks change no state here; they only call the callbacks
 * the caller supplied.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Drive counts as connected only when its status is AUTHORIZED, and that one flag decides both the
 * Drive row's colors and whether a click opens or connects.
 */
@Composable
fun CloudConnectionsScreen(
    onConnectDrive: () -> Unit,
    onOpenDrive: () -> Unit,
    onManageServers: () -> Unit,
    onSelectServer: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val container = LocalAppContainer.current
    // The State holders, not their current values, are passed down, so the values are read inside
    // the list-building code.
    val authState = container.driveAuth.state.collectAsStateWithLifecycle()
    val servers = container.serverStore.servers.collectAsStateWithLifecycle()
    val driveConnected = authState.value.status == DriveConnectionStatus.AUTHORIZED
    // The scaffold's inner padding is added to the list's contentPadding rather than applied to
    // the list itself, so items can scroll beneath the top bar while the first item still starts
    // below it.
    Scaffold(
        modifier = modifier,
        topBar = { CloudTopAppBar(onBack) },
        containerColor = MaterialTheme.colorScheme.surface
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding =
                PaddingValues(
                    start = NotebookSpacing.horizontalPadding,
                    top = innerPadding.calculateTopPadding() + NotebookSpacing.contentTopPadding,
                    end = NotebookSpacing.horizontalPadding,
                    bottom = innerPadding.calculateBottomPadding() + NotebookSpacing.contentBottomPadding
                ),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing)
        ) {
            buildConnectionsList(
                driveConnected = driveConnected,
                onOpenDrive = onOpenDrive,
                onConnectDrive = onConnectDrive,
                authState = authState,
                servers = servers,
                onManageServers = onManageServers,
                onSelectServer = onSelectServer
            )
        }
    }
}

/**
 * Both opt-ins are needed for the shapes argument of IconButton, which comes from the expressive
 * Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun CloudTopAppBar(onBack: () -> Unit) {
    TopBarContainer {
        TopAppBar(
            title = { Text(stringResource(R.string.cloud_connections_title)) },
            navigationIcon = {
                IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            },
            colors = topBarColors()
        )
    }
}

/**
 * The index is ignored and the key is the server id alone. LazyColumn throws on duplicate keys, so
 * ids must be unique and must not equal any fixed key in this list, such as "drive" or "footnote".
 */
private fun serverKey(index: Int, server: ServerConnection): String =
    server.id

/**
 * Emits items in a fixed order: accounts heading, Drive row, servers heading, the server group,
 * then the footnote.
 */
private fun LazyListScope.buildConnectionsList(
    driveConnected: Boolean,
    onOpenDrive: () -> Unit,
    onConnectDrive: () -> Unit,
    authState: State<DriveState>,
    servers: State<List<ServerConnection>>,
    onManageServers: () -> Unit,
    onSelectServer: (String) -> Unit
) {
    item(key = "accounts-heading") {
        SectionHeading(stringResource(R.string.accounts_heading))
    }

    // Drive is a group of one, so it gets pillShape(0, 1). A click opens Drive only when it is
    // authorized; in every other status, ERROR included, it starts a connection instead.
    item(key = "drive") {
        ConnectionRow(
            icon = Icons.Filled.Cloud,
            title = stringResource(R.string.drive_title),
            subtitle = when {
                driveConnected -> stringResource(R.string.drive_connected)
                // On ERROR the subtitle shows the auth state's message, falling back to the "not
                // connected" text when that message is blank, so an empty or whitespace error
                // never leaves a blank subtitle.
                authState.value.status == DriveConnectionStatus.ERROR ->
                    authState.value.message.ifBlank { stringResource(R.string.drive_not_connected) }
                else -> stringResource(R.string.drive_not_connected)
            },
            connected = driveConnected,
            shape = pillShape(0, 1),
            onClick = { if (driveConnected) onOpenDrive() else onConnectDrive() }
        )
    }

    item(key = "servers-heading") {
        SectionHeading(stringResource(R.string.servers_heading))
    }

    // With no servers, a single placeholder row stands in for the whole group and routes to server
    // management, so no separate manage row is added.
    if (servers.value.isEmpty()) {
        item(key = "servers-empty") {
            ConnectionRow(
                icon = Icons.Filled.Dns,
                title = stringResource(R.string.servers_empty_title),
                subtitle = stringResource(R.string.servers_empty_subtitle),
                connected = false,
                shape = pillShape(0, 1),
                onClick = onManageServers
            )
        }
    } else {
        // The key lambda and the row content both look up the server by position in this list.
        val serverList = servers.value
        items(
            count = serverList.size,
            key = { serverKey(it, serverList[it]) },
            contentType = { null }
        ) { index ->
            val server = serverList[index]
            // The group has one extra slot for the trailing "manage" row.
            ConnectionRow(
                icon = iconForProtocol(server.type),
                title = server.name.ifBlank { server.host },
                subtitle = buildServerUrl(server),
                connected = false,
                shape = pillShape(index, servers.value.size + 1),
                onClick = { onSelectServer(server.id) }
            )
        }
        // The manage row closes the server group as its last slot. With three servers, the servers
        // take indices 0, 1 and 2 of a group of 4, and this row takes index 3 of 4.
        item(key = "servers-manage") {
            ConnectionRow(
                icon = Icons.Filled.Settings,
                title = stringResource(R.string.servers_manage_title),
                subtitle = stringResource(R.string.servers_manage_subtitle),
                connected = false,
                shape = pillShape(servers.value.size, servers.value.size + 1),
                onClick = onManageServers
            )
        }
    }

    item(key = "footnote") {
        Text(text = stringResource(R.string.cloud_connections_footnote))
    }
}

/**
 * Gives section headings extra space above and below to separate the groups.
 */
@Composable
private fun SectionHeading(text: String) {
    Text(
        text = text,
        modifier =
            Modifier
                .padding(
                    top = NotebookSpacing.headingTopPadding,
                    bottom = NotebookSpacing.headingBottomPadding
                ),
        style = MaterialTheme.typography.titleMediumEmphasized
    )
}

/**
 * Draws one clickable row whose container and content colors switch to the secondary-container
 * pair when connected is true and otherwise use the surface palette.
 */
@Composable
private fun ConnectionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    connected: Boolean,
    shape: Shape,
    onClick: () -> Unit
) {
    val itemContainer =
        if (connected) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerHigh
        }
    val itemContent =
        if (connected) {
            MaterialTheme.colorScheme.onSecondaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    // The clip comes before clickable so the ripple stays inside the row's shape, and the title
    // doubles as the click label for accessibility services.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .clickable(onClickLabel = title, onClick = onClick),
        shape = shape,
        color = itemContainer,
        contentColor = itemContent
    ) {
        ConnectionRowContent(
            connected = connected,
            icon = icon,
            title = title,
            subtitle = subtitle
        )
    }
}

/**
 * Lays out a 40 dp circular badge holding a 21 dp icon, followed by the title on one line and the
 * subtitle on at most two lines, both ending in an ellipsis when too long.
 */
@Composable
private fun ConnectionRowContent(
    connected: Boolean,
    icon: ImageVector,
    title: String,
    subtitle: String
) {
    Row(
        modifier =
            Modifier
                .padding(NotebookSpacing.itemSpacing),
        horizontalArrangement =
            Arrangement.spacedBy(NotebookSpacing.itemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (connected) {
                            MaterialTheme.colorScheme.secondary
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerHighest
                        }
                    ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint =
                    if (connected) {
                        MaterialTheme.colorScheme.onSecondary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )
            // The subtitle sets its own color, so it does not take the Surface's content color the
            // way the title does.
            Text(
                text = subtitle,
                color =
                    if (connected) {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The when has no else branch, so adding a NetworkType case stops this from compiling until the
 * new case is given an icon.
 */
private fun iconForProtocol(type: NetworkType): ImageVector =
    when (type) {
        NetworkType.SMB -> Icons.Filled.Dns
        NetworkType.FTP -> Icons.Filled.Storage
        NetworkType.WEBDAV -> Icons.Filled.Language
    }

private fun buildServerUrl(server: ServerConnection): String {
    val scheme =
        when (server.type) {
            NetworkType.SMB -> "smb"
            NetworkType.FTP -> "ftp"
            // WEBDAV is the only type whose scheme depends on secure. SMB and FTP ignore that
            // flag.
            NetworkType.WEBDAV -> if (server.secure) "https" else "http"
        }
    // A port of zero or below is left out, which leaves the port implied by the scheme.
    val portSuffix = if (server.port > 0) ":${server.port}" else ""
    // A non-blank basePath wins over share. Slashes are trimmed from both ends, and the path is
    // dropped entirely if nothing is left, so a basePath of "/" yields no path even when share is
    // set.
    val path = server.basePath.ifBlank { server.share }.trim('/').ifBlank { null }?.let { "/$it" }.orEmpty()
    // The host is inserted as stored, without any escaping.
    return "$scheme://${server.host}$portSuffix$path"
}
