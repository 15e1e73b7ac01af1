/*
 * Suspend lambda object that tags the item's path with the given tag through the container's
 * tagger; scope unused.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ItemLookupCoroutine(
    private val container: AppContainer,
    private val item: FileItem,
    private val tag: ItemTag,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.itemTagger.tag(item.path, tag)
    }
}
