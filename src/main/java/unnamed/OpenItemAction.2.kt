/*
 * Click callback that opens the held row's URI through openSource with the stored context.
 */
package unnamed

import android.content.Context

private class OpenItemAction(
    private val item: SourceRow,
    private val context: Context,
) : () -> Unit {
    override fun invoke() = openSource(context, item.uri)
}
