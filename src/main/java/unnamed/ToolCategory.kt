package unnamed

import androidx.annotation.StringRes

/** The sections of the Tools grid, in the order they are shown. */
enum class ToolCategory(@StringRes val labelRes: Int) {
    STORAGE(R.string.tools_section_storage),
    FILES(R.string.tools_section_files),
    MEDIA(R.string.tools_section_media),
    SECURITY(R.string.tools_section_security),
    NETWORK(R.string.tools_section_network),
    DEVICE(R.string.tools_section_device),
}
