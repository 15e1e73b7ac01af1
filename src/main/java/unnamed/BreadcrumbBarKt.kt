/*
 * Renders a file-system path or content URI as a horizontally scrolling row of chips. buildCrumbs
 * turns the path string into Crumb label/path pairs, one for each path level. BreadcrumbBar keeps
 * those pairs for the current path and draws one CrumbChip per crumb, with arrows between them. A
 * tap on a chip passes its path to onSelect, and a long press passes it to onPathSelect. The last
 * crumb is styled as current, and the row scrolls to it when the number of crumbs changes.
 */
package unnamed

import android.net.Uri
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun BreadcrumbBar(path: String, onSelect: (String) -> Unit, onPathSelect: (String) -> Unit, modifier: Modifier = Modifier) {
  // The crumbs are rebuilt only when the path string changes, not on every recomposition.
  val crumbs = remember(path) { buildCrumbs(path) }
  val listState = rememberLazyListState()
  // The scroll is keyed on crumbs.size, so moving to a sibling folder at the same depth does not
  // scroll again.
  LaunchedEffect(crumbs.size) { if (crumbs.isNotEmpty()) listState.animateScrollToItem(crumbs.lastIndex) }

  LazyRow(
    modifier = modifier.height(48.dp),
    state = listState,
    contentPadding = PaddingValues(horizontal = NotebookSpacing.start),
    horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.listSpacing),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    itemsIndexed(crumbs) { index, crumb ->
      val isCurrent = index == crumbs.lastIndex
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Index 0 gets the home icon, so a content URI's single crumb is both root and current.
        CrumbChip(crumb, isCurrent, index == 0, onSelect, onPathSelect)
        // No arrow follows the last crumb.
        if (!isCurrent) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
      }
    }
  }
}

@Composable
private fun CrumbChip(crumb: Crumb, isCurrent: Boolean, isRoot: Boolean, onSelect: (String) -> Unit, onPathSelect: (String) -> Unit) {
  val background = if (isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
  val content = if (isCurrent) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
  Surface(
    modifier = Modifier.clip(AppShapes.chip).combinedClickable(onClick = { onSelect(crumb.path) }, onLongClick = { onPathSelect(crumb.path) }),
    shape = AppShapes.chip,
    color = background,
    contentColor = content,
  ) {
    Row(
      modifier = Modifier.padding(horizontal = NotebookSpacing.paddingHorizontal, vertical = NotebookSpacing.paddingVertical),
      horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.spacing),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (isRoot) { Icon(Icons.Default.Home, null, Modifier.size(18.dp)) }
      Text(crumb.label, style = if (isCurrent) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium)
    }
  }
}

/**
 * Each crumb's path is the accumulated prefix, e.g. "/storage/emulated/0/Download/a/" yields
 * Internal storage → /storage/emulated/0, Download → …/Download, a → …/Download/a.
 */
fun buildCrumbs(path: String): List<Crumb> {
  if (path.startsWith("content://")) {
    // For a last segment of "primary:Documents/Notes", the label becomes "Notes"; substringAfter
    // keeps the whole string when the delimiter is missing.
    val decoded = Uri.decode(Uri.parse(path).lastPathSegment.orEmpty())
    val label = decoded.substringAfter(':').substringAfter('/').ifBlank { "Document provider" }
    // A content URI always yields exactly one crumb that carries the full URI.
    return listOf(Crumb(label, path))
  }

  // Both "/" and "" become "/" here.
  val expanded = path.trimEnd('/').ifEmpty { "/" }
  val crumbs = mutableListOf<Crumb>()
  val emulated = "/storage/emulated/0"
  var current = ""
  // The check on "$emulated/" stops a sibling such as "/storage/emulated/01" from matching.
  if (expanded == emulated || expanded.startsWith("$emulated/")) {
    crumbs.add(Crumb("Internal storage", emulated))
    current = emulated
    expanded.removePrefix(emulated).trim('/').takeIf { it.isNotEmpty() }?.split('/')?.forEach { part ->
      current += "/$part"
      crumbs.add(Crumb(part, current))
    }
  } else {
    // Empty segments from "//" are dropped, and a relative "a/b" still gets the paths "/a" and
    // "/a/b".
    expanded.split('/').filter { it.isNotEmpty() }.forEach { part ->
      current += "/$part"
      crumbs.add(Crumb(part, current))
    }
    // Only the root "/" reaches this with no parts.
    if (crumbs.isEmpty()) crumbs.add(Crumb("Root", "/"))
  }
  return crumbs
}
