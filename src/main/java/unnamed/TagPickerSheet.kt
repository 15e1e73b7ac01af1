/*
 * Builds a bottom sheet that edits the tags of several paths at once, reading tags from the tag
 * repository's state flow and keeping the user's picks in a local set of ids until Apply. Chips
 * toggle ids in that set, creating a tag adds its id to it, and Apply turns the set into an add
 * list and a remove list for repository.setTags before closing the sheet. Repository calls run in
 * the composition's coroutine scope, so they are cancelled if the sheet leaves composition before
 * they finish.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * The tag picker for the selected [paths]: every tag as a chip (tags all the paths already carry
 * start chosen), a field to add a new tag, and Apply, which adds the chosen tags to the paths and
 * removes the unchosen ones.
 */
@Composable
fun TagPickerSheet(paths: List<String>, onDismiss: () -> Unit) {
    val repository = LocalAppContainer.current.tagRepository
    val tagState by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The starting set is worked out once per paths list from the tag state of that moment: a tag
    // starts chosen only when each path carries it, so for paths A (red, blue) and B (red) only
    // red starts chosen, and an empty paths list starts with none. Later changes to the tag state
    // do not reset it.
    var chosen by remember(paths) {
        mutableStateOf(
            tagState.tags.map { it.id }.filter { id -> paths.isNotEmpty() && paths.all { p -> tagState.tagsByPath[p].orEmpty().any { it.id == id } } }.toSet(),
        )
    }
    var newName by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            ProvideTextStyle(MaterialTheme.typography.titleLarge, TagPickerSheetComposables.headerLabel)
            Row(content = TagPickerSheetComposables.subtitleRow)
            TagPickerSheetComposables.tagPickerSectionHeader()
            // With no tags at all, a label row takes the place of the chips.
            if (tagState.tags.isEmpty()) {
                Row(content = TagPickerSheetComposables.emptyTagsLabel)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    tagState.tags.forEach { tag ->
                        FilterChip(
                            selected = tag.id in chosen,
                            onClick = { chosen = if (tag.id in chosen) chosen - tag.id else chosen + tag.id },
                            label = { Text(tag.name, color = tag.color.color) },
                        )
                    }
                }
            }
            Row(content = TagPickerSheetComposables.titleLabel)
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Row(content = TagPickerSheetComposables.tagNameLabel) },
                singleLine = true,
            )
            // The field is cleared before the repository call, which disables the button again
            // until a new name is typed; the new tag gets the first TagColor entry and is chosen
            // right away when createTag returns it.
            TextButton(
                onClick = {
                    val name = newName.trim()
                    newName = ""
                    scope.launch {
                        val tag = repository.createTag(name, TagColor.entries.first())
                        if (tag != null) chosen = chosen + tag.id
                    }
                },
                enabled = newName.isNotBlank(),
                content = TagPickerSheetComposables.hintLabel,
            )
            Button(
                onClick = {
                    val remove = tagState.tags.map { it.id }.toSet() - chosen
                    scope.launch {
                        repository.setTags(paths, chosen, remove)
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.md),
            ) { Text("Apply") }
        }
    }
}
