/*
 * Computes a file's SHA-256 digest off the main thread and compares it with a pasted digest. The
 * file comes either from the system document picker or from initialPath. hashUri clears the
 * previous result, sets busy, and launches the read in the composable's scope; busy disables the
 * pick button and shows progress until the job ends. The result card and the comparison appear
 * only once a digest exists, and the comparison is redone on every edit of the pasted text.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The checksum tool: pick a file (or open it with one from the file list), see its SHA-256, copy
 * it, and paste an expected hash to verify the file against it.
 */
@Composable
fun ChecksumScreen(onBack: () -> Unit, initialPath: String? = null, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var fileName by remember { mutableStateOf<String?>(null) }
    var hash by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var expected by remember { mutableStateOf("") }

    // Clears hash and error before reading, so an old digest or message never shows beside the new
    // file name.
    fun hashUri(uri: Uri) {
        busy = true
        hash = null
        error = null
        // Keeps only the text after the last '/', so a segment such as "dir/a.txt" gives "a.txt";
        // this is null when the URI has no path.
        fileName = uri.lastPathSegment?.substringAfterLast('/')
        scope.launch {
            // Any exception thrown in the block, including the one raised when the stream can't be
            // opened, becomes a failure whose message is shown.
            runCatching {
                withContext(Dispatchers.IO) {
                    // openInputStream can return null; use closes the stream after hashing, even
                    // if hashing throws.
                    context.contentResolver.openInputStream(uri)?.use { FileHasher.sha256(it) }
                        ?: error("The file could not be opened.")
                }
            }.onSuccess { hash = it }.onFailure { error = it.message ?: "The file could not be read." }
            // Runs after success and after failure alike, which re-enables the pick button.
            busy = false
        }
    }

    // A null URI means the picker was cancelled, and the current result stays as it is.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) hashUri(uri)
    }
    // Keyed on initialPath, so it runs once for each distinct value; a null or blank path is
    // skipped, and a real one is turned into a file URI that the content resolver can open.
    LaunchedEffect(initialPath) {
        initialPath?.takeIf { it.isNotBlank() }?.let { hashUri(Uri.fromFile(File(it))) }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = ChecksumToolSingletons.titleText,
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes(), content = ChecksumToolSingletons.backIcon)
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Button(
                onClick = { launcher.launch(arrayOf("*/*")) },
                shapes = ButtonDefaults.shapes(),
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = ChecksumToolSingletons.pickFileContent,
            )
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The digest card and the verify field appear only after a successful hash.
            hash?.let { digest ->
                Surface(shape = AppShapes.Card, color = MaterialTheme.colorScheme.surfaceContainerHigh, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Spacing.md), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        fileName?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("SHA-256", style = MaterialTheme.typography.labelMedium)
                                Text(digest, style = MaterialTheme.typography.bodySmall)
                            }
                            IconButton(onClick = { copyToClipboard(context, digest) }, content = ChecksumToolSingletons.copyIcon)
                        }
                    }
                }
                OutlinedTextField(
                    value = expected,
                    onValueChange = { expected = it },
                    label = ChecksumToolSingletons.pasteHintText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Trimming drops surrounding whitespace from a pasted value, so an uppercase
                // digest pasted with trailing spaces still matches.
                val pasted = expected.trim()
                if (pasted.isNotEmpty()) {
                    // Hex digests are compared without regard to case.
                    val matches = pasted.equals(digest, ignoreCase = true)
                    Text(
                        if (matches) "Match: the file has the expected hash." else "No match: the file differs from the expected hash.",
                        color = if (matches) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}
