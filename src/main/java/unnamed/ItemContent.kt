/*
 * Lays out one list row for a remote item: its name on a single line, "Folder" or a formatted size
 * beneath it, an icon chosen by isFolder, and a trailing actions button.
 */
package unnamed

import androidx.compose.runtime.Composable

@Composable
fun ItemContent(
    item: NetworkItem,
    contextualActionsTarget: afc<NetworkItem?>
)=
    v3b.l(
        headlineContent = {
            fkj.h(
                item.name,
                overflow = rlj.a.b(),
                maxLines = 1
            )
        },
        supportingContent = {
            fkj.h(
                if (item.isFolder) "Folder" else FileSizeFormatter.format(item.size)
            )
        },
        leadingContent = {
            fa9.d(
                imageVector = if (item.isFolder) hp7.a(za9.a) else bx9.a(xa9.a),
                contentDescription = null
            )
        },
        trailingContent = {
            z99.v(
                onClick = { setContextualActionsTarget(contextualActionsTarget, item) },
                shapes = i99.a.n()
            ) {
                // Clicking the trailing button stores this item as the contextual actions target.
                // Its icon has a description that names the item, while the leading icon has none.
                fa9.d(
                    imageVector = q8c.a(za9.a),
                    contentDescription = "Actions for ${item.name}"
                )
            }
        },
        colors = j3b.a.b(
            fv2.b.d()
        )
    )
