/*
 * Holds a folder's optional style and emoji, where a blank emoji counts as unset.
 */
package unnamed

data class FolderAppearance(val style: FolderIconStyle? = null, val emoji: String? = null) {
    fun isEmptyAppearance(): Boolean = style == null && (emoji == null || emoji.isBlank())
}
