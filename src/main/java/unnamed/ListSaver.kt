/*
 * Builds a Compose Saver that stores a value as the list returned by a caller-supplied save
 * lambda. Any non-null item the SaverScope cannot save is rejected, and restore gets the stored
 * list back through an unchecked cast.
 */
package unnamed

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope

private fun <Original, Saveable> SaverScope.saveListOrNull(
    save: SaverScope.(Original) -> List<Saveable>,
    value: Original
): Any? {
    val list = save(this, value)
    for (index in list.indices) {
        val item = list[index]
        if (item != null && !canBeSaved(item)) {
            throw IllegalArgumentException("item at index $index can't be saved: $item")
        }
    }
    // An empty list becomes null, so nothing is stored; a non-empty one is copied into an
    // ArrayList.
    return if (list.isNotEmpty()) ArrayList(list) else null
}

/**
 * The cast lets a restore typed on List<Saveable> stand where Saver expects Any; it relies on the
 * stored value being the list built above.
 */
@Suppress("UNCHECKED_CAST")
fun <Original, Saveable> listSaver(
    save: SaverScope.(Original) -> List<Saveable>,
    restore: (List<Saveable>) -> Original
): Saver<Original, Any> = Saver(
    save = { saveListOrNull(save, it) },
    restore = restore as (Any) -> Original
)
