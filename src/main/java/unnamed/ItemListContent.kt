package unnamed

import android.content.Context
import androidx.compose.runtime.Composable
import java.io.File

@Composable
fun unnamed.ItemListContent(
    index: Int,
    item: NetworkItem,
    items: List<NetworkItem>,
    onOpenFolder: (String) -> Unit,
    connection: RemoteConnection,
    scope: um4,
    context: Context,
    repository: RemoteFileRepository,
    operation: afc<OperationOverlayState?>,
    onFileDownloaded: (File) -> Unit,
    snackbarHost: z6i,
    contextualActionsTarget: afc<NetworkItem?>
) {
    val containerColor = wpb.a.a().n0()
    // The shape depends on this row's index among items.size rows, so neighbouring rows can
    // differ.
    val shape = index.pillShape(items.size)
    // A tap anywhere on the surface runs ItemClickHandler for this item: folders open and files
    // download. The trailing button in ItemContent only picks the contextual target.
    myi.g(
            modifier = f7c.a
                .h()
                .p(
                    onClick = ItemClickHandler(
                        clicked = item,
                        onOpenFolder = onOpenFolder,
                        connection = connection,
                        scope = scope,
                        context = context,
                        repository = repository,
                        operation = operation,
                        onFileDownloaded = onFileDownloaded,
                        snackbarHost = snackbarHost
                    )
                ),
            shape = shape,
            color = containerColor,
    content = {
        ItemContent(item, contextualActionsTarget)
    })
}
