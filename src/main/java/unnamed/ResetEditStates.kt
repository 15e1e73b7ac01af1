package unnamed

import androidx.compose.runtime.MutableState

/** Leaves edit mode after a save: the editing flag and the unsaved-changes flag are cleared. */
fun resetEditStates(editing: MutableState<Boolean>, dirty: MutableState<Boolean>) {
    editing.value = false
    dirty.value = false
}
