/*
 * Creates a tag from possibly null input, using an empty name when the name is null and BLUE when
 * the color is null. The new tag's id goes to onCreated, and a null result shows errorMessage as a
 * short toast.
 */
package unnamed

import android.content.Context
import android.widget.Toast

suspend fun createTagFromInput(
    tagRepository: TagRepository,
    name: String?,
    color: TagColor?,
    onCreated: (String) -> Unit,
    context: Context,
    errorMessage: String
) {
    val safeName = name.orEmpty()
    val safeColor = color ?: TagColor.BLUE
    val tag = tagRepository.createTag(safeName, safeColor)
    if (tag != null) {
        onCreated(tag.id)
    } else {
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
