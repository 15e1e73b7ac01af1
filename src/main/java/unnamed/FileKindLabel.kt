package unnamed

import androidx.annotation.StringRes
import com.elmedor.fylofilemanager.R

/** The kind label of an entry's row, as the properties sheet names it: "Folder", or its category. */
@StringRes
fun kindLabelRes(entry: FileEntry): Int =
    if (entry.isDirectory) R.string.type_folder else categoryLabel(entry.category)
