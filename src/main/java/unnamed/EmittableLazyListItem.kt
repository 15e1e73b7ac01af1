/*
 * Holds a lazy list item node whose default modifier wraps its height and fills the width; copy
 * builds a new item with the same itemId and alignment and a copy of each child.
 */
package unnamed

/**
 * [Emittable] for lazy list items in the compose node tree.
 */
internal class EmittableLazyListItem : PreferenceViewModel() {
    var itemId: Long = 0L
    override var modifier: Modifier = Modifier.wrapContentHeight().fillMaxWidth()

    override fun copy(): Emittable {
        val item = EmittableLazyListItem()
        item.itemId = itemId
        item.alignment = alignment
        item.children.addAll(children.map { it.copy() })
        return item
    }

    override fun toString(): String =
        "EmittableLazyListItem(modifier=$modifier, alignment=$alignment" +
            ", children=[\n${childrenText()}\n]" + ")"
}
