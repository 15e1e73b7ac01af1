package unnamed

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elmedor.fylofilemanager.data.fileops.ArchiveType
import com.elmedor.fylofilemanager.data.fileops.detectByMagic
import com.elmedor.fylofilemanager.data.fileops.getTypeLabel
import java.io.File

/** Tells what a file really is from its first bytes (the archive signatures the extractor knows). */
class FileInspector {
    fun canInspect(path: String): Boolean = inspect(path) != null

    fun inspect(path: String): ArchiveType? = runCatching { detectByMagic(File(path)) }.getOrNull()
}

/** Shows the type [inspector] finds in the file at [path]. */
@Composable
fun FileInspectorDialog(path: String, inspector: FileInspector, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val type = inspector.inspect(path)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(File(path).name) },
        text = { Text(type?.let { getTypeLabel(it) } ?: "") },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
    )
}
