/*
 * Shows a full-height bottom sheet where the user edits search filters: file extensions (typed or
 * toggled with chips), size, date, kind and storage tags taken from the quick-access store. Edits
 * live in local state seeded from the incoming filters, and they leave the sheet only through
 * onApply, either as a default SearchFilters on reset or as a new SearchFilters built from that
 * state. Two helpers at the end turn an entry's parent folder into display text: the home folder
 * prefix becomes a label, and content URIs give null.
 */
package unnamed

import java.io.File
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Extensions offered as chips, stored without the leading dot because they are compared with the
 * parsed list; the chip label adds the dot. Typed extensions outside this list still apply but
 * have no chip.
 */
private val fileExtensions = listOf("pdf", "docx", "xlsx", "pptx", "txt", "jpg", "png", "mp4", "mkv", "mp3", "apk", "zip")

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SearchFiltersSheet(
    filters: SearchFilters,
    onApply: (SearchFilters) -> Unit,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Extensions are edited as one text joined with ", ", so [pdf, txt] starts as "pdf, txt".
    // These remember calls have no keys, so a new filters argument does not reset the local values
    // while the sheet stays composed.
    var extensionsText by remember { mutableStateOf(filters.extensions.joinToString(", ")) }
    var size by remember { mutableStateOf(filters.size) }
    var date by remember { mutableStateOf(filters.date) }
    var kind by remember { mutableStateOf(filters.kind) }
    var tagIds by remember { mutableStateOf(filters.tagIds) }
    // The tags in this state become the storage chips, and their ids are also the only tag ids
    // allowed through on apply.
    val state by LocalAppContainer.current.quickAccessStore.state.collectAsStateWithLifecycle()
    val roots = state.tags
    // The text is parsed again on every recomposition, so the chips and the apply button both see
    // the latest typed input.
    val selectedExtensions = SearchFilters.parseExtensions(extensionsText)

    // Adds the extension to the typed list, or removes it when it is already there.
    fun toggleExtension(ext: String) {
        // This works on the parsed list rather than the raw text, so each toggle rewrites the
        // field in joined form. For example, if parsing gives [pdf, txt], toggling pdf leaves
        // "txt" and toggling zip gives "pdf, txt, zip".
        extensionsText = (if (ext in selectedExtensions) selectedExtensions - ext else selectedExtensions + ext)
            .joinToString(", ")
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.sheetPadding)
                .padding(bottom = Dimens.sheetPadding)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Dimens.sectionSpacing)
        ) {
            Text(
                stringResource(R.string.search_filters),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge
            )

            SectionTitle(stringResource(R.string.search_filter_extension_label))
            // Raw input is stored as typed, and nothing checks it here; parsing happens in
            // selectedExtensions.
            OutlinedTextField(
                value = extensionsText,
                onValueChange = {
                    extensionsText = it
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(stringResource(R.string.search_filter_extensions_hint))
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Done
                ),
                singleLine = true
            )

            // Chip selection follows the parsed text, so an extension typed by hand lights its
            // chip if parsing yields it.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                verticalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
            ) {
                fileExtensions.forEach { ext ->
                    FilterChip(
                        selected = ext in selectedExtensions,
                        onClick = { toggleExtension(ext) },
                        label = {
                            Text(".$ext")
                        }
                    )
                }
            }

            SectionTitle(stringResource(R.string.search_filter_size))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                verticalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
            ) {
                // Single choice: a click sets size to that entry, and clicking the selected chip
                // leaves it selected, so there is no way to clear it. ANY uses a localized string
                // and the other entries show their label.
                SizeFilter.entries.forEach { item ->
                    FilterChip(
                        selected = size == item,
                        onClick = { size = item },
                        label = {
                            Text(
                                text = if (item == SizeFilter.ANY) stringResource(R.string.search_filter_any) else item.label
                            )
                        }
                    )
                }
            }

            SectionTitle(stringResource(R.string.search_filter_date))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                verticalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
            ) {
                // The when is used as an expression over the enum, so it must be exhaustive, and a
                // new DateFilter entry will not compile until it gets a label here.
                DateFilter.entries.forEach { item ->
                    FilterChip(
                        selected = date == item,
                        onClick = { date = item },
                        label = {
                            Text(
                                text = when (item) {
                                    DateFilter.ANY -> stringResource(R.string.search_filter_any)
                                    DateFilter.TODAY -> stringResource(R.string.search_date_today)
                                    DateFilter.WEEK -> stringResource(R.string.search_date_week)
                                    DateFilter.MONTH -> stringResource(R.string.search_date_month)
                                    DateFilter.YEAR -> stringResource(R.string.search_date_year)
                                }
                            )
                        }
                    )
                }
            }

            SectionTitle(stringResource(R.string.search_filter_kind))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                verticalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
            ) {
                // The same exhaustive when applies to KindFilter labels.
                KindFilter.entries.forEach { item ->
                    FilterChip(
                        selected = kind == item,
                        onClick = { kind = item },
                        label = {
                            Text(
                                text = when (item) {
                                    KindFilter.ALL -> stringResource(R.string.search_kind_all)
                                    KindFilter.FILES -> stringResource(R.string.search_kind_files)
                                    KindFilter.FOLDERS -> stringResource(R.string.search_kind_folders)
                                }
                            )
                        }
                    )
                }
            }

            // The storage section is hidden when there are no tags. Tag ids carried in from
            // filters stay in tagIds but are dropped on apply because no valid ids exist.
            if (roots.isNotEmpty()) {
                SectionTitle(stringResource(R.string.search_filter_storage))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                    verticalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
                ) {
                    roots.forEach { root ->
                        val selected = root.id in tagIds
                        FilterChip(
                            selected = selected,
                            onClick = {
                                tagIds = if (root.id in tagIds) tagIds - root.id else tagIds + root.id
                            },
                            label = {
                                Text(root.name)
                            },
                            leadingIcon = {
                                Box(
                                    Modifier
                                        .size(10.dp)
                                        .background(root.color.color, CircleShape)
                                )
                            }
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = Dimens.itemSpacing),
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)
            ) {
                OutlinedButton(
                    onClick = { onApply(SearchFilters()) },
                    shape = ButtonDefaults.shape,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.search_filters_reset))
                }
                Button(
                    onClick = {
                        val validIds = roots.mapTo(HashSet()) { it.id }
                        onApply(
                            SearchFilters(
                                extensions = selectedExtensions,
                                size = size,
                                date = date,
                                kind = kind,
                                tagIds = tagIds.filterTo(LinkedHashSet()) { it in validIds }
                            )
                        )
                    },
                    shape = ButtonDefaults.shape,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.search_filters_apply))
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Heading semantics let accessibility services jump between sections.
    Text(
        text = text,
        modifier = Modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * Parent folder of the entry for display, with the home folder shown as [rootLabel].
 * Returns null for content URIs.
 */
fun displayParentPath(entry: FileEntry, homePath: String, rootLabel: String): String? {
    val parent = parentPathOf(entry) ?: return null
    // Trailing slashes are trimmed so "/sdcard/" and "/sdcard" compare equal. A homePath of "/"
    // trims to an empty string.
    val home = homePath.trimEnd('/')
    // A parent that is the home folder itself shows only the label. With home "" this also matches
    // a parent of "/".
    if (parent.trimEnd('/') == home) {
        return rootLabel
    }
    // The prefix includes the slash so "/sdcard2" is not treated as being inside "/sdcard". For
    // example, home "/sdcard", parent "/sdcard/Download/x" and label "Internal" give
    // "Internal/Download/x". Parents outside home come back unchanged. With home "", every
    // absolute parent matches, so "/data/x" gives "Internal/data/x".
    return if (parent.startsWith("$home/")) rootLabel + "/" + parent.removePrefix("$home/") else parent
}

/**
 * Gives the folder containing the entry, or null when none can be derived: the stored parentPath
 * wins when it is non-blank, and otherwise the parent is taken from the path.
 */
fun parentPathOf(entry: FileEntry): String? {
    // Paths starting with "content:" are treated as content URIs, which have no file-system
    // parent.
    if (entry.path.startsWith("content:")) {
        return null
    }
    val parentPath = entry.parentPath
    if (parentPath != null && !parentPath.isBlank()) {
        return parentPath
    }
    // File.parent cuts at the last separator, so "/sdcard/Download/a.pdf" gives
    // "/sdcard/Download", "/a.pdf" gives "/", and "a.pdf" gives null.
    return File(entry.path).parent
}
