/*
 * Renders one clickable row for a slide layout; a click closes the menu and launches creation of a
 * slide from that layout and the file. When creation completes, the new slide is appended as an
 * undoable insert. The click handler changes the shared editor state held here: the presentation,
 * the undo and redo stacks, the dirty flag and the revision counter.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FileItemsIndexedContent(
    private val layouts: List<SlideLayout>,
    private val file: File,
    private val coroutineScope: CoroutineScope,
    private val menuFlag: MutableState<Boolean>,
    private val presentationState: MutableState<Presentation?>,
    private val undoStack: MutableList<EditOp>,
    private val redoStack: MutableList<EditOp>,
    private val dirty: MutableState<Boolean>,
    private val revision: MutableIntState
) {
    @Composable
    fun renderFileItem(itemScope: LazyItemScope, index: Int) {
        val layout = layouts[index]
        // The handler is cached per layout, file and scope, but it reads the presentation afresh
        // each time it runs, so a later change to the presentation needs no new lambda.
        val onClick = remember(layout, file, coroutineScope) {
            {
                setMenuFlag(menuFlag, false)
                launchAddSlide(
                    presentationOrNull(presentationState), layout, file, coroutineScope
                ) { newSlide ->
                    val pres = presentationOrNull(presentationState)
                    // The size is read when creation completes, so the slide lands at the end:
                    // with 5 slides it is inserted at 5, and with no presentation at 0.
                    val op = EditOp.Insert(pres?.slides()?.size ?: 0, newSlide)
                    // The op is applied first and only then pushed on the undo stack; clearing
                    // redo stops redo from replaying ops recorded against an older slide list.
                    applyEdit(presentationState, dirty, revision, op, true)
                    undoStack.add(op)
                    redoStack.clear()
                }
            }
        }
        ListItem(
            headlineContent = { Text(layout.name) },
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            leadingContent = { Icon(Icons.Default.Add, contentDescription = null) }
        )
    }
}
