/*
 * Builds a Compose screen where the user picks one document, enters a password, and then encrypts
 * or decrypts it into a second document chosen through the system save dialog. All inputs live in
 * remembered state. Picking a file resolves its name and size off the main thread and guesses the
 * mode from the name. The run button opens the save dialog, and that dialog's callback streams
 * input to output through FyloEncryptor on the IO dispatcher. Progress callbacks and the final
 * result write back into the same state, which drives the progress bar and a success or error
 * card; small helpers supply the banner, password hint, option cards, switch rows, byte formatting
 * and metadata lookup.
 */
package unnamed

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** Single-file password encryption and decryption, entirely on-device. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun EncryptorScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialUri: Uri? = null,
) {
    // Holds the current direction, set from the picked file's name or through the mode toggle. The
    // save callback reads it when the work runs, not when the button was pressed.
    var operation by remember { mutableStateOf(CryptoMode.ENCRYPT) }
    var password by remember { mutableStateOf("") }
    // Null until a file has been resolved; the run button and the save callback both return early
    // while it is null.
    var fileInfo by remember { mutableStateOf<PickedFile?>(null) }
    // Only compared against password in encrypt mode; it is never passed to the encryptor.
    var confirm by remember { mutableStateOf("") }
    var hideName by remember { mutableStateOf(true) }
    var allowEmpty by remember { mutableStateOf(false) }
    var cipher by remember { mutableStateOf(KeySize.AES_256) }
    var kdf by remember { mutableStateOf(KdfType.STANDARD) }
    var passwordVisible by remember { mutableStateOf(false) }
    // True from the moment a save location is chosen until the result is recorded, and disables
    // both the pick and run buttons meanwhile.
    var isRunning by remember { mutableStateOf(false) }
    // Holds the last reported byte count; it stays set after a run finishes, so the bar keeps its
    // final value until the next run resets it to zero.
    var progress by remember { mutableStateOf<CryptoProgress?>(null) }
    // Holds the result card's contents; it is cleared when a new file is picked or when the mode,
    // password or confirmation changes.
    var outcome by remember { mutableStateOf<UiStatus?>(null) }

    val context = LocalContext.current
    // Scope tied to this composition; coroutines launched from the picker and save callbacks are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on initialUri, so the lookup reruns only when a different URI is passed in; a null URI
    // skips it and leaves the user to pick a file.
    LaunchedEffect(initialUri) {
        if (initialUri != null) {
            fileInfo =
                withContext(Dispatchers.IO) {
                    resolveFileInfo(context, initialUri)
                }
            // fileInfo was just assigned a non-null PickedFile, so the assertion holds. A name
            // recognised as encrypted selects decrypt, and any other name selects encrypt.
            operation =
                if (FyloEncryptor.isEncryptedName(fileInfo!!.name)) {
                    CryptoMode.DECRYPT
                } else {
                    CryptoMode.ENCRYPT
                }
        }
    }

    // Opens the system document picker for any MIME type; a cancelled pick delivers null and
    // changes nothing.
    val pickFile =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                outcome = null
                // The metadata query can reach a content provider, so it runs on IO; the state
                // writes after withContext run back on the composition's dispatcher.
                scope.launch {
                    val info =
                        withContext(Dispatchers.IO) {
                            resolveFileInfo(context, uri)
                        }
                    fileInfo = info
                    // Same mode guess as the initial-URI path, so a picked name recognised by
                    // isEncryptedName lands in decrypt mode.
                    operation =
                        if (FyloEncryptor.isEncryptedName(info.name)) {
                            CryptoMode.DECRYPT
                        } else {
                            CryptoMode.ENCRYPT
                        }
                }
            }
        }

    // Second step of a run: the run button launches this save dialog with a suggested name, and
    // encryption or decryption starts only once the user picks where to write.
    val saveFile =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
        ) { outUri ->
            val picked = fileInfo ?: return@rememberLauncherForActivityResult
            if (outUri == null) return@rememberLauncherForActivityResult
            isRunning = true
            outcome = null
            // Progress starts at zero of the resolved size; when the provider reported no size,
            // that total is 0.
            progress = CryptoProgress(0, picked.size)
            // A char array copy of the password goes to the crypto code, so the finally block can
            // overwrite it however the run ends.
            val passwordChars = password.toCharArray()
            scope.launch {
                val result =
                    try {
                        withContext(Dispatchers.IO) {
                            // The input is opened before the output; if opening the output throws,
                            // the already open input is closed before the error reaches the catch
                            // below.
                            val input = context.contentResolver.openInputStream(picked.uri)
                            val output =
                                try {
                                    context.contentResolver.openOutputStream(outUri)
                                } catch (error: Throwable) {
                                    input?.close()
                                    throw error
                                }
                            // Either open call may return null. Whichever stream did open is
                            // closed here, because require throws next and the use blocks would
                            // never take it over.
                            if (input == null || output == null) {
                                input?.close()
                                output?.close()
                            }
                            // The message given here becomes the text of the failure card.
                            require(input != null && output != null) { "Cannot open the selected files" }
                            // The nested use blocks close the output first and then the input,
                            // whether the operation returns or throws.
                            input.use { stream ->
                                output.use { sink ->
                                    when (operation) {
                                        CryptoMode.ENCRYPT -> {
                                            // Anything thrown here, including by
                                            // recoveredNameOrThrow on the returned value, leaves
                                            // this block and is turned into a failure result by
                                            // the catch below.
                                            FyloEncryptor.encrypt(
                                                input = stream,
                                                output = sink,
                                                totalBytes = picked.size,
                                                password = passwordChars,
                                                originalName = picked.name,
                                                options = EncryptOptions(cipher, kdf, hideName, allowEmpty),
                                                onProgress = { progress = it },
                                            ).recoveredNameOrThrow()
                                            Result.success("File encrypted and saved.")
                                        }
                                        CryptoMode.DECRYPT -> {
                                            // The name recovered from the decrypted file passes
                                            // through sanitizeRecoveredName before it is shown; a
                                            // null result means no name is mentioned.
                                            val recovered =
                                                FyloEncryptor.decrypt(
                                                    input = stream,
                                                    output = sink,
                                                    totalBytes = picked.size,
                                                    password = passwordChars,
                                                    onProgress = { progress = it },
                                                ).recoveredNameOrThrow()
                                            val suggested =
                                                FyloEncryptor.sanitizeRecoveredName(recovered)
                                            // The note is added only when a sanitized name exists
                                            // and differs from the picked name ignoring case. E.g.
                                            // picked "data.fyloenc" with sealed name "Report.pdf"
                                            // gives "File decrypted and saved. Hidden original
                                            // name: Report.pdf."
                                            val note =
                                                if (
                                                    suggested != null &&
                                                    !suggested.equals(picked.name, ignoreCase = true)
                                                ) {
                                                    ". Hidden original name: $suggested"
                                                } else {
                                                    ""
                                                }
                                            Result.success("File decrypted and saved$note.")
                                        }
                                    }
                                }
                            }
                        }
                    } catch (error: Throwable) {
                        // On any failure, including cancellation, the output document that
                        // CreateDocument already created is deleted. NonCancellable lets the
                        // delete finish while the scope is cancelling, and runCatching keeps a
                        // failed delete from replacing the original error.
                        runCatching {
                            withContext(NonCancellable + Dispatchers.IO) {
                                DocumentsContract.deleteDocument(context.contentResolver, outUri)
                            }
                        }
                        Result.failure(error)
                    } finally {
                        // Runs on success, failure and cancellation and overwrites every character
                        // of the copy with spaces; the password state string is untouched.
                        passwordChars.fill(' ')
                    }
                // A null exception message falls back to a generic text.
                result.fold(
                    onSuccess = { message ->
                        outcome = UiStatus(message = message, isSuccess = true)
                    },
                    onFailure = { error ->
                        outcome =
                            UiStatus(
                                message = error.message ?: "Operation failed",
                                isSuccess = false,
                            )
                    },
                )
                // Reset only after the outcome is set, so the buttons re-enable in the same pass
                // that the result card appears.
                isRunning = false
            }
        }

    // The top bar comes from the shared TopBarContainer and topBarColors helpers; the back arrow
    // only calls onBack.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Encryptor", style = MaterialTheme.typography.titleLarge) },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Outlined.ArrowBack, contentDescription = null)
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding =
                PaddingValues(
                    start = Spacing.gutter,
                    top = innerPadding.calculateTopPadding() + Spacing.groupSpacing,
                    end = Spacing.gutter,
                    bottom = innerPadding.calculateBottomPadding() + Spacing.bottomPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
        ) {
            // Each item carries a fixed key, so the lazy list tracks sections by key as the
            // conditional ones (options, progress, outcome) come and go.
            item(key = "hero") {
                EncryptorHero()
            }

            item(key = "mode") {
                // Switching mode by hand clears the outcome but keeps the picked file, password
                // and confirmation.
                ConnectedToggleGroup(
                    items = CryptoMode.entries,
                    selected = operation,
                    onSelect = {
                        operation = it
                        outcome = null
                    },
                    labelOf = { it.label },
                    equalWidth = true,
                )
            }

            item(key = "pick") {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.tightSpacing)) {
                    // The picker accepts every type and is disabled while a run is in progress.
                    Button(
                        onClick = { pickFile.launch(arrayOf("*/*")) },
                        shapes = ButtonDefaults.shapes(),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isRunning,
                        colors = ButtonDefaults.filledTonalButtonColors(),
                    ) {
                        Icon(
                            Icons.Outlined.Description,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                        Text(if (fileInfo == null) "Choose a file" else "Choose a different file")
                    }
                    // Shows the resolved display name and formatted size, e.g. "notes.txt · 1.5
                    // KB" for 1536 bytes.
                    fileInfo?.let { info ->
                        Text(
                            "${info.name} · ${formatByteSize(info.size)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            item(key = "password") {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.groupSpacing)) {
                    // Every keystroke clears the outcome card. The visibility toggle applies to
                    // both password fields.
                    OutlinedTextField(
                        value = password,
                        onValueChange = {
                            password = it
                            outcome = null
                        },
                        label = { Text("Password") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation =
                            if (passwordVisible) {
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                        trailingIcon = {
                            IconButton(
                                onClick = { passwordVisible = !passwordVisible },
                                shapes = IconButtonDefaults.shapes(),
                            ) {
                                Icon(
                                    imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                    contentDescription =
                                        if (passwordVisible) "Hide password" else "Show password",
                                )
                            }
                        },
                        shape = AppShapes.field,
                    )

                    // The confirmation field and the strength hint exist only for encryption; in
                    // decrypt mode the confirm value is kept but ignored.
                    if (operation == CryptoMode.ENCRYPT) {
                        // Flagged as an error only once something is typed and it differs from the
                        // password. An empty field is not flagged, yet the run button stays
                        // disabled until the two match.
                        OutlinedTextField(
                            value = confirm,
                            onValueChange = { confirm = it; outcome = null },
                            label = { Text("Re-enter password") },
                            singleLine = true,
                            isError = confirm.isNotEmpty() && confirm != password,
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation =
                                if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            shape = AppShapes.field,
                        )
                        PasswordStrengthNote(password = password)
                    }
                }
            }

            // Cipher, key derivation and output options are offered only when encrypting; the
            // decrypt call takes none of them.
            if (operation == CryptoMode.ENCRYPT) {
                item(key = "cipher") {
                    OptionCard(
                        title = "Cipher",
                        description = "AES in GCM mode. 128-bit block, 128-bit authentication tag. Longer keys are not the weak link here — the password is.",
                    ) {
                        ConnectedToggleGroup(
                            items = KeySize.entries,
                            selected = cipher,
                            onSelect = { cipher = it },
                            labelOf = { it.label },
                            equalWidth = false,
                        )
                    }
                }
                item(key = "kdf") {
                    // The description is rebuilt from the selected KdfType, so it always shows
                    // that option's iteration count.
                    OptionCard(
                        title = "Password hardening",
                        description = "${kdf.iterations} PBKDF2-HMAC-SHA256 iterations. ${kdf.description}",
                    ) {
                        ConnectedToggleGroup(
                            items = KdfType.entries,
                            selected = kdf,
                            onSelect = { kdf = it },
                            labelOf = { it.label },
                            equalWidth = false,
                        )
                    }
                }
                item(key = "switches") {
                    OptionCard(
                        title = "Output",
                        description = "Every run uses a fresh random salt and nonce, so the same file encrypted twice never produces the same bytes.",
                    ) {
                        // Maps to hideName, which goes into EncryptOptions and also decides
                        // whether the run button proposes a generated name or the original name
                        // plus .fyloenc.
                        SwitchLine(
                            label = "Hide the file name",
                            description = "Seal the original name inside the file and name the output with a random token",
                            checked = hideName,
                            onCheckedChange = { hideName = it },
                        )
                        // Maps to allowEmpty in EncryptOptions; this screen does not check for
                        // empty files itself.
                        SwitchLine(
                            label = "Allow empty files",
                            description = "Encrypt a zero-byte file instead of refusing",
                            checked = allowEmpty,
                            onCheckedChange = { allowEmpty = it },
                        )
                    }
                }
            }

            // Appears once a run has started and stays afterwards, because nothing here sets
            // progress back to null.
            progress?.let { p ->
                item(key = "progress") {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.tightSpacing)) {
                        LinearWavyProgressIndicator(progress = { p.fraction }, modifier = Modifier.fillMaxWidth())
                        Text(
                            "${formatByteSize(p.bytesDone)} of ${formatByteSize(p.bytesTotal)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Enabled only with a file, a non-empty password, a matching confirmation in encrypt
            // mode and no run in progress. E.g. in decrypt mode the password "abc" alone is
            // enough, whatever the confirm field holds.
            item(key = "run") {
                Button(
                    onClick = {
                        val file = fileInfo ?: return@Button
                        if (operation == CryptoMode.ENCRYPT) {
                            // With hideName a generated name is proposed; otherwise "photo.jpg"
                            // becomes "photo.jpg.fyloenc". The user can still edit the name in the
                            // save dialog.
                            val outputName =
                                if (hideName) {
                                    FyloEncryptor.generateEncryptedName()
                                } else {
                                    file.name + ".fyloenc"
                                }
                            saveFile.launch(outputName)
                        } else {
                            // Strips a trailing .fyloenc (case-sensitive) to suggest the plain
                            // name, so "photo.jpg.fyloenc" becomes "photo.jpg". A file named
                            // exactly ".fyloenc" leaves a blank string and falls back to
                            // "decrypted".
                            val suggested =
                                file.name.removeSuffix(".fyloenc").ifBlank { "decrypted" }
                            saveFile.launch(suggested)
                        }
                    },
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.fillMaxWidth(),
                    enabled =
                        fileInfo != null &&
                            password.isNotEmpty() &&
                            (operation != CryptoMode.ENCRYPT || confirm == password) &&
                            !isRunning,
                ) {
                    Icon(
                        if (operation == CryptoMode.ENCRYPT) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                    Text(
                        if (operation == CryptoMode.ENCRYPT) {
                            "Encrypt and save…"
                        } else {
                            "Decrypt and save…"
                        },
                    )
                }
            }

            // Success uses the secondary container colours and failure the error container
            // colours, with matching content colours for the text.
            outcome?.let { status ->
                item(key = "outcome") {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.card,
                        color =
                            if (status.isSuccess) {
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                MaterialTheme.colorScheme.errorContainer
                            },
                        contentColor =
                            if (status.isSuccess) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onErrorContainer
                            },
                    ) {
                        Text(
                            status.message,
                            modifier = Modifier.padding(Spacing.gutter),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }

            // Shown at the bottom in both modes, whatever the run state.
            item(key = "warning") {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        "Warning: if you lose the password or the file is corrupted, the data cannot be recovered. There is no recovery key, and no backend, and no Super User to ask.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }
}

/**
 * Static banner at the top of the screen: a lock icon on a cookie-shaped badge beside a title and
 * a short description.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun EncryptorHero() {
    // Remembered so the polygon shape object is created once, not on every recomposition.
    val badgeShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.gutter),
            horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = badgeShape,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Icon(
                    Icons.Outlined.Lock,
                    contentDescription = null,
                    modifier = Modifier.padding(12.dp),
                )
            }
            // weight(1f) lets the text take the width left after the badge and wrap within it.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.textSpacing),
            ) {
                Text("Encrypt a file", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Authenticated AES-GCM with a slow key derivation. Everything happens on this device and nothing is uploaded.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows a one-line, length-based hint under the password during encryption; nothing is drawn for
 * an empty password.
 */
@Composable
fun PasswordStrengthNote(password: String) {
    if (password.isEmpty()) return
    // Counts how many of four character classes appear: lowercase, uppercase, digit, and anything
    // that is neither letter nor digit (spaces and punctuation included).
    var classes = 0
    if (password.any { Character.isLowerCase(it) }) classes++
    if (password.any { Character.isUpperCase(it) }) classes++
    if (password.any { Character.isDigit(it) }) classes++
    if (password.any { !Character.isLetterOrDigit(it) }) classes++

    val (note, tint) =
        when {
            // Checked in order. Fewer than 10 characters always gets the error hint, 10 to 15
            // characters with fewer than 3 classes gets the middle hint, and all else gets the
            // neutral one, including any password of 16 or more. E.g. "abcdefghij" (10 chars, 1
            // class) gets the middle hint; "abcdefghiJ1" (11 chars, 3 classes) gets the neutral
            // one.
            password.length < 10 ->
                "Short enough to be guessed offline. Use a longer passphrase." to
                    MaterialTheme.colorScheme.error
            password.length < 16 && classes < 3 ->
                "Workable, but a longer passphrase would be much stronger." to
                    MaterialTheme.colorScheme.tertiary
            else ->
                "Reasonable length. A few unrelated words beats a short complex string." to
                    MaterialTheme.colorScheme.onSurfaceVariant
        }
    // The text starts with the character count, e.g. "12 characters · " followed by the chosen
    // note.
    Text(
        text = "${password.length} characters · $note",
        style = MaterialTheme.typography.bodySmall,
        color = tint,
    )
}

/**
 * Card with a title, a muted description and caller content stacked below; used for each
 * encrypt-mode option group.
 */
@Composable
fun OptionCard(
    title: String,
    description: String,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.groupSpacing),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            content()
        }
    }
}

/**
 * Row with a label and description on the left taking the spare width and a switch on the right.
 * The switch holds no state of its own and reports each toggle to the caller.
 */
@Composable
fun SwitchLine(
    label: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Picks the largest binary unit the size reaches, dividing by 1024, 1024² or 1024³; Locale.US
 * keeps a dot as decimal separator. E.g. 1536 gives "1.5 KB", 3,221,225,472 gives "3.00 GB" and
 * 900 gives "900 B"; zero and negative sizes print as bytes.
 */
internal fun formatByteSize(size: Long): String =
    when {
        size >= 1 shl 30 -> "%.2f GB".format(Locale.US, size / (1L shl 30).toDouble())
        size >= 1 shl 20 -> "%.1f MB".format(Locale.US, size / (1L shl 20).toDouble())
        size >= 1 shl 10 -> "%.1f KB".format(Locale.US, size / (1L shl 10).toDouble())
        else -> "$size B"
    }

/**
 * Builds a PickedFile from a URI by starting with fallbacks and overwriting them with whatever the
 * content resolver reports. It does blocking I/O, so both callers in this file run it on
 * Dispatchers.IO.
 */
internal fun resolveFileInfo(
    context: android.content.Context,
    uri: Uri,
): PickedFile {
    // The fallback name is the text after the last slash in the last path segment, or "file" when
    // the URI has no path; e.g. a last segment "docs/a.txt" yields "a.txt".
    var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    // Stays 0 when neither a file length nor a provider SIZE value is available.
    var size = 0L
    // A file:// URI (the encryptor opened on a path) has no provider: its size is the file's length.
    if (uri.scheme == "file") size = java.io.File(uri.path ?: "").length()

    // Metadata lookup is best effort; a failing provider leaves the defaults in place.
    runCatching {
        // A null projection asks for all columns; a null cursor skips the block and keeps the
        // fallbacks.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read; an empty cursor keeps the fallbacks.
            if (cursor.moveToFirst()) {
                if (nameIndex >= 0) {
                    // A null display name keeps the fallback instead of overwriting it.
                    cursor.getString(nameIndex)?.let { name = it }
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }
    }
    return PickedFile(uri, name, size)
}
