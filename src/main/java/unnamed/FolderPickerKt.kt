/*
 * Shows a dialog for choosing a directory on a mounted storage volume: it first lists the usable
 * volume roots, then lets the user browse into subfolders, go up, create a folder and confirm the
 * current one. The volume roots load once on the IO dispatcher. The folder listing reloads
 * whenever currentPath, foldersRefresh or roots change. A null currentPath means the root list is
 * shown instead of a folder. PickerRow draws each root or folder as a clickable icon-and-label
 * row.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A full-width row where the whole area is the click target; the icon has no content description
 * because the label carries the text.
 */
@Composable
private fun PickerRow(
	icon: ImageVector,
	label: String,
	onClick: () -> Unit,
)
{
	val folderSpacing = AppSpacing.small
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.clickable(onClick = onClick)
			.padding(
				horizontal = AppSpacing.large,
				vertical = folderSpacing,
			),
		horizontalArrangement = Arrangement.spacedBy(folderSpacing),
		verticalAlignment = Alignment.CenterVertically,
	)
	{
		Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
		Text(text = label, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
	}
}

@Composable
fun FolderPickerDialog(
	title: String,
	initialPath: String?,
	onSelect: (String) -> Unit,
	onDismiss: () -> Unit,
)
{
	val storageRepository = LocalAppContainer.current.storageRepository
	// Stays null while volumes are loading, which drives the spinner below. If discoverVolumes
	// throws, the result is an empty list, so the dialog shows no roots instead of spinning
	// forever. Only volumes with absolute filesystem paths are kept, and app-private and
	// document-provider kinds are dropped.
	val roots by produceState<List<Root>?>(initialValue = null) {
		value = withContext(Dispatchers.IO) {
			runCatching { storageRepository.discoverVolumes() }
				.getOrDefault(emptyList())
				.filter {
					it.path.startsWith("/") &&
						it.kind != VolumeKind.APP_PRIVATE &&
						it.kind != VolumeKind.DOCUMENT_PROVIDER
				}
				.map { storageVolume ->
					Root(
						name = storageVolume.label,
						path = storageVolume.path,
						icon = when (storageVolume.kind) {
							// Any kind other than SD card or USB OTG gets the internal storage
							// icon.
							VolumeKind.SD_CARD -> AppIcons.SdCard
							VolumeKind.USB_OTG -> AppIcons.Usb
							else -> AppIcons.InternalStorage
						},
					)
				}
		}
	}
	// An initial path is used only if it currently exists as a directory; otherwise the dialog
	// opens on the root list.
	var currentPath by remember { mutableStateOf(initialPath?.takeIf { File(it).isDirectory }) }
	var creating by remember { mutableStateOf(false) }
	var newFolderName by remember { mutableStateOf("") }
	// Incremented after a create attempt so the listing reloads even when currentPath did not
	// change, for example when mkdirs failed.
	var foldersRefresh by remember { mutableStateOf(0) }
	// listFiles returning null, such as for an unreadable directory, becomes an empty list. Hidden
	// dot-folders are skipped. A folder named Android, in any case, is hidden only when the open
	// path is exactly a volume root. Names sort case-insensitively.
	val folders by produceState<List<File>?>(initialValue = null, currentPath, foldersRefresh, roots) {
		value = currentPath?.let { path ->
			withContext(Dispatchers.IO) {
				File(path)
					.listFiles()
					?.filter {
						it.isDirectory && !it.name.startsWith('.') &&
							!(it.name.equals("Android", ignoreCase = true) && roots?.any { root -> root.path == path } == true)
					}
					?.sortedBy { it.name.lowercase() }
					.orEmpty()
			}
		}
	}
	// Requiring the root path itself or root plus "/" stops /storage/ab from matching a root at
	// /storage/a. If several roots match, the first in list order wins.
	val currentRoot = currentPath?.let { path -> roots?.firstOrNull { root -> path == root.path || path.startsWith(root.path + "/") } }

	AlertDialog(
		onDismissRequest = onDismiss,
		confirmButton = {
			Button(onClick = { currentPath?.let(onSelect) }, enabled = currentPath != null) {
				Icon(imageVector = Icons.Default.Check, contentDescription = null)
			}
		},
		dismissButton = {
			Button(onClick = onDismiss) {
				Icon(imageVector = Icons.Default.Done, contentDescription = null)
			}
		},
		title = { Text(text = title) },
		text = {
			Column(
				verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
			) {
				// Swaps the root prefix for the root's label. For example, a root "SD" at
				// /storage/X with path /storage/X/DCIM displays as "SD/DCIM".
				currentPath?.let { path ->
					val displayPath = if (currentRoot != null) currentRoot.name + path.removePrefix(currentRoot.path) else path
					Row(
						verticalAlignment = Alignment.CenterVertically,
					) {
						// Going up from a root's own path returns to the root list. Elsewhere it
						// moves to the parent, and a null parent also ends at the root list.
						IconButton(onClick = {
							currentPath = if (currentRoot != null && path == currentRoot.path) null else File(path).parent
						}) {
							Text(text = "..", style = MaterialTheme.typography.bodyLarge)
						}
						// Start ellipsis keeps the deepest folder names visible on long paths.
						Text(text = displayPath, modifier = Modifier.weight(1f), overflow = TextOverflow.StartEllipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)
						IconButton(onClick = {
							creating = true
							newFolderName = ""
						}) {
							Text(text = "+", style = MaterialTheme.typography.bodyLarge)
						}
					}
				}
				if (creating && currentPath != null) {
					Row(
						verticalAlignment = Alignment.CenterVertically,
					) {
						TextField(
							value = newFolderName,
							onValueChange = { newFolderName = it },
							modifier = Modifier.weight(1f),
							singleLine = true,
						)
						// Reserved characters become underscores, then whitespace and trailing
						// dots are trimmed, so "a/b. " becomes "a_b". A name that trims to empty
						// creates nothing. mkdirs returns false for an existing folder, so the
						// dialog stays in place in that case. Either way the form closes and the
						// listing refreshes.
						Button(
							onClick = {
								// Replace characters that are invalid in file names before creating the folder
								val safeName = newFolderName
									.replace(Regex("[\\\\/:*?\"<>|]"), "_")
									.trim()
									.trimEnd('.')
								if (safeName.isNotEmpty() && File(currentPath.orEmpty(), safeName).mkdirs()) {
									// On success the dialog opens the newly created folder.
									currentPath = File(currentPath.orEmpty(), safeName).absolutePath
								}
								creating = false
								foldersRefresh++
							},
							enabled = newFolderName.isNotBlank(),
						) {
							Icon(imageVector = Icons.Default.Done, contentDescription = null)
						}
					}
				}
				Box(modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp)) {
					// The checks run in order: roots loading, root list, folder listing loading,
					// empty folder, then the folder list.
					when {
						roots == null -> Box(
							modifier = Modifier.fillMaxWidth().height(120.dp),
							contentAlignment = Alignment.Center,
						) {
							CircularProgressIndicator()
						}
						currentPath == null -> {
							LazyColumn {
								items(roots.orEmpty(), key = { root -> root.path }) { root ->
									PickerRow(
										icon = root.icon,
										label = root.name,
										onClick = { currentPath = root.path },
									)
								}
							}
						}
						folders == null -> Box(
							modifier = Modifier.fillMaxWidth().height(120.dp),
							contentAlignment = Alignment.Center,
						) {
							CircularProgressIndicator()
						}
						folders.isNullOrEmpty() -> Text(
							text = stringResource(ResourceIds.emptyFolder),
							modifier = Modifier.padding(AppSpacing.small),
							color = MaterialTheme.colorScheme.outline,
						)
						else -> LazyColumn {
							// Rows are keyed by absolute path, and tapping a row opens that
							// folder.
							items(folders.orEmpty(), key = { file -> file.absolutePath }) { file ->
								PickerRow(
									icon = AppIcons.Folder,
									label = file.name,
									onClick = { currentPath = file.absolutePath },
								)
							}
						}
					}
				}
			}
		},
	)
}
