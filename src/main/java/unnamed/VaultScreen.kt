/*
 * Gates a vault file list behind a system biometric or device-credential prompt, then shows the
 * repository's vault items and lets the user browse into vaulted folders, open or decrypt files,
 * and move items back out. VaultScreen owns the unlocked flag and chooses between VaultLocked and
 * VaultContent. VaultContent reads items from a VaultViewModel and repository flows, and tracks
 * folder navigation as a folder id plus a slash-separated subPath; VaultFolderContent lists the
 * folder levels. Encrypted root files pass through repository.materialize before onOpenItem, and a
 * refreshKey counter makes the folder listing reload after a move-out. The two toFileEntry helpers
 * adapt vault items and plain files to the FileEntry rows that FileRow draws.
 */
package unnamed

import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elmedor.fylofilemanager.data.vault.VaultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The private, encrypted vault.
 */
@Composable
fun VaultScreen(
    onOpenItem: (FileEntry) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onUpgrade: () -> Unit = {},
) {
    // The as? cast yields null when the context is not a FragmentActivity; then no secure flag is
    // set and no prompt can be shown, so the screen stays on the locked view with its default
    // text.
    val activity = LocalContext.current as? FragmentActivity
    // rememberSaveable keeps the unlocked state across configuration changes, so rotating does not
    // prompt again; unlockMsg uses plain remember and is lost when the activity is recreated.
    var unlocked by rememberSaveable { mutableStateOf(false) }
    var unlockMsg by remember { mutableStateOf<String?>(null) }
    // Hide the sensitive vault content from screenshots and recents.
    DisposableEffect(Unit) {
        val window = activity?.window
        // The flag is applied as soon as the screen enters composition, so the locked view is
        // covered as well as the content.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Clearing the flag on dispose lets the other screens of the same activity be captured
        // again once the vault is left.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    // Unlock automatically on arrival.
    LaunchedEffect(Unit) {
        // The effect runs once per entry into composition; the check skips the prompt when a
        // restored unlocked value is already true.
        if (!unlocked) activity?.requestBiometricUnlock(
            onSuccess = { unlocked = true; unlockMsg = null },
            onError = { unlockMsg = it },
        )
    }
    // VaultContent is composed only after success, so its view model, its flow collection and its
    // discardPlaintext call all wait for authentication.
    if (unlocked) {
        VaultContent(onOpenItem, onBack, modifier, onUpgrade)
    } else {
        // The Unlock button reuses the same success and error callbacks, so an error text replaces
        // the default body until a later success clears it.
        VaultLocked(
            message = unlockMsg,
            onBack = onBack,
            onUnlock = {
                activity?.requestBiometricUnlock(
                    onSuccess = { unlocked = true; unlockMsg = null },
                    onError = { unlockMsg = it },
                )
            },
            modifier = modifier,
        )
    }
}

/** The unlock gate: the vault authenticates with the system prompt. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VaultLocked(
    message: String?,
    onBack: () -> Unit,
    onUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Vault") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xxs, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Vault is locked",
                style = MaterialTheme.typography.headlineSmall,
            )
            // When message is null the default hint shows; otherwise it is the prompt's error
            // string, which also arrives when the user cancels the prompt, because BiometricPrompt
            // reports cancellation through onAuthenticationError.
            Text(
                text = message ?: "Authenticate to view your private files.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(onClick = onUnlock) {
                Text("Unlock")
            }
        }
    }
}

/**
 * Shows the unlocked vault: either the root list of vault items with the encryption card, or the
 * contents of one vaulted folder, plus two action sheets for moving things out. Navigation is
 * currentFolderId, naming which top-level directory item is open, and subPath, the path inside it,
 * which is empty at that folder's root; both survive recreation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VaultContent(
    onOpenItem: (FileEntry) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onUpgrade: () -> Unit = {},
) {
    val app = LocalAppContainer.current
    val repository: VaultRepository = app.vaultRepository
    // The factory lambda runs only when no VaultViewModel exists yet in the current
    // ViewModelStoreOwner, so the repository captured on first creation is the one that stays in
    // use.
    val vm: VaultViewModel = viewModel(factory = ViewModelFactory { VaultViewModel(repository) })
    // items is null until the view model's first load, which selects the loading branch below.
    val items by vm.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val isPro by app.billing.isPro.collectAsStateWithLifecycle()
    val encryptionEnabled by repository.encryptionEnabled.collectAsStateWithLifecycle()
    // isEncryptionActive is read once, when VaultContent first composes; later changes do not
    // update the card's availability until the screen is composed again.
    val encryptionAvailable = remember { repository.isEncryptionActive() }
    var menuItem by remember { mutableStateOf<VaultItem?>(null) }
    var currentFolderId by rememberSaveable { mutableStateOf<String?>(null) }
    var subPath by rememberSaveable { mutableStateOf("") }
    // Only its changing value matters: it is a produceState key in VaultFolderContent, so
    // incrementing it reloads the folder listing.
    var refreshKey by remember { mutableIntStateOf(0) }
    var menuEntry by remember { mutableStateOf<FileEntry?>(null) }

    // Looked up again on each recomposition; if items is null or the folder no longer appears,
    // currentFolder is null and the root list shows even though currentFolderId stays set.
    val currentFolder = items?.firstOrNull { it.id == currentFolderId && it.isDirectory }

    // Steps up one level inside the folder, or back out to the vault root.
    fun navigateUp() {
        // At a folder's root, one step leaves the folder. For example, subPath "a/b" becomes "a",
        // then "" because there is no slash and the default is "", and the third call returns to
        // the vault root.
        if (subPath.isEmpty()) {
            currentFolderId = null
            return
        }
        subPath = subPath.substringBeforeLast('/', "")
    }

    // Encrypted files are decrypted to a temporary copy before they are opened.
    fun openItem(item: VaultItem, entry: FileEntry, decrypted: Boolean) {
        // Directories are entered, not opened, and subPath is reset so browsing starts at the new
        // folder's root.
        if (item.isDirectory) {
            currentFolderId = item.id
            subPath = ""
            return
        }
        // The only caller passes false, so every encrypted file takes the materialize path.
        if (!decrypted && item.encrypted) {
            scope.launch {
                // The indefinite snackbar runs in its own child job so materialize can proceed at
                // once; cancelling that job dismisses the notice, which otherwise would never time
                // out.
                val notice = launch {
                    snackbarHostState.showSnackbar(
                        "Decrypting \"${item.name}\"\u2026",
                        duration = SnackbarDuration.Indefinite,
                    )
                }
                val result = repository.materialize(item)
                result.onSuccess { file ->
                    notice.cancel()
                    // The caller receives an entry that points at the materialized file's path
                    // rather than at the stored vault copy.
                    onOpenItem(item.toFileEntry(file.absolutePath))
                }
                result.onFailure { e ->
                    notice.cancel()
                    // Falls back to a generic text when the exception carries no message.
                    snackbarHostState.showSnackbar(e.message ?: "Couldn't open \"${item.name}\".")
                }
            }
            return
        }
        onOpenItem(entry)
    }

    // Back is intercepted only inside a folder; at the vault root the system back goes to whatever
    // handles it outside this screen.
    BackHandler(enabled = currentFolder != null) { navigateUp() }

    // Runs once per entry into composition: discardPlaintext finishes before the first reload
    // starts, because both calls run in order in the same coroutine.
    LaunchedEffect(Unit) {
        repository.discardPlaintext()
        vm.reload()
    }

    // Retry encrypted files the repository can't decrypt; refresh when any succeeded.
    LaunchedEffect(items) {
        // Picks encrypted, non-directory items that isSegmented rejects. The effect restarts with
        // every new items list, so a reload after a conversion runs it again with fewer pending
        // items.
        val pending = items.orEmpty().filter { it.encrypted && !it.isDirectory && !repository.isSegmented(it) }
        if (pending.isEmpty()) return@LaunchedEffect
        var changed = false
        for (item in pending) {
            // Conversions run one at a time, and showSnackbar suspends until its message is
            // dismissed, so each failure message holds up the next conversion.
            val result = repository.convertToSegmented(item)
            result.onSuccess { changed = true }
            result.exceptionOrNull()?.message?.let { snackbarHostState.showSnackbar(it) }
        }
        // Reloads only when at least one conversion succeeded. A reload after failures alone would
        // emit new items, restart this effect and retry the same items again and again.
        if (changed) vm.reload()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = {
                        if (currentFolder != null) {
                            Column {
                                // For subPath "a/b" the title is "b"; an empty subPath gives "",
                                // so the folder's own name is shown.
                                val leaf = subPath.substringAfterLast('/')
                                Text(
                                    text = leaf.ifEmpty { currentFolder.name },
                                    style = MaterialTheme.typography.headlineSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The trail names the levels above the title. For folder "Docs"
                                // with subPath "a/b/c" it reads "Vault / Docs / a / b"; with
                                // subPath "a" it reads "Vault / Docs"; at the folder root it is
                                // just "Vault".
                                val crumbs = buildList {
                                    add("Vault")
                                    if (subPath.isNotEmpty()) {
                                        add(currentFolder.name)
                                        addAll(subPath.split('/').dropLast(1).filter { !it.isBlank() })
                                    }
                                }
                                Text(
                                    text = crumbs.joinToString(" / "),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.StartEllipsis,
                                )
                            }
                        } else {
                            // At the vault root there is no subtitle, only the plain title.
                            Text("Vault", style = MaterialTheme.typography.headlineSmall)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { if (currentFolder == null) onBack() else navigateUp() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        val vaultItems = items
        // Null items means the first load has not finished.
        if (vaultItems == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                LoadingState(message = "Opening vault\u2026")
            }
        } else if (currentFolder != null) {
            VaultFolderContent(
                folder = currentFolder,
                subPath = subPath,
                refreshKey = refreshKey,
                contentPadding = padding,
                onSubPathChange = { subPath = it },
                onOpenItem = onOpenItem,
                onLongPress = { menuEntry = it },
            )
        } else if (vaultItems.isEmpty()) {
            // Even an empty vault shows the encryption card, so the setting can be changed before
            // any file is added.
            LazyColumn(
                contentPadding = PaddingValues(
                    start = Spacing.xxs,
                    top = padding.calculateTopPadding() + Spacing.sm,
                    end = Spacing.xxs,
                    bottom = padding.calculateBottomPadding() + Spacing.md,
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                item(key = "encryption") {
                    VaultEncryptionCard(
                        enabled = encryptionEnabled,
                        available = encryptionAvailable,
                        isPro = isPro,
                        onToggle = { enable ->
                            if (!isPro) onUpgrade() else repository.setEncryptionEnabled(enable)
                        },
                    )
                }
                item(key = "empty") { VaultEmptyState() }
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(
                    start = Spacing.sm,
                    top = padding.calculateTopPadding() + Spacing.sm,
                    end = Spacing.sm,
                    bottom = padding.calculateBottomPadding() + Spacing.md,
                ),
            ) {
                item(key = "encryption") {
                    Box(
                        Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.lg),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        VaultEncryptionCard(
                            enabled = encryptionEnabled,
                            available = encryptionAvailable,
                            isPro = isPro,
                            onToggle = { enable ->
                                if (!isPro) onUpgrade() else repository.setEncryptionEnabled(enable)
                            },
                        )
                    }
                }
                // Rows are keyed by item id, and LazyColumn throws on duplicate keys, so ids must
                // be unique in the list.
                items(vaultItems, key = { it.id }) { item ->
                    val entry = item.toFileEntry(repository.fileFor(item.id).absolutePath)
                    // A tap on the row goes through onSelectionToggle and opens the item; both
                    // onOpen and the options button open the action sheet instead.
                    FileRow(
                        entry = entry,
                        isSelected = false,
                        isLocked = false,
                        onSelectionToggle = { openItem(item, entry, false) },
                        onOpen = { menuItem = item },
                        onOptionsClick = { menuItem = item },
                    )
                }
            }
        }

        // The local copy gives the sheet's lambdas a fixed non-null item even after menuItem is
        // cleared.
        val sheetItem = menuItem
        if (sheetItem != null) {
            // The sheet closes before moveOut starts, and the result message is shown in scope
            // because the callback does not suspend.
            GroupedActionSheet(
                items = listOf(
                    ActionItem(
                        Icons.Default.LockOpen,
                        "Move out of vault",
                        action = {
                            menuItem = null
                            vm.moveOut(sheetItem.id) { message ->
                                scope.launch { snackbarHostState.showSnackbar(message) }
                            }
                        },
                    )
                ),
                onDismissRequest = { menuItem = null },
                title = sheetItem.name,
                subtitle = File(sheetItem.originalPath).parent,
            )
        }

        // This sheet serves entries inside a vaulted folder; it is only set from
        // VaultFolderContent's long press and options button.
        val sheetEntry = menuEntry
        if (sheetEntry != null) {
            // Path of the entry inside the current vault folder.
            val relativePath = if (currentFolder != null) {
                // Example: with root "/v/id1" and entry path "/v/id1/a/b.txt" the relative path is
                // "a/b.txt". If the user has left the folder, it is null and the action does
                // nothing.
                val root = repository.fileFor(currentFolder.id).absolutePath
                sheetEntry.path.removePrefix(root).trimStart('/')
            } else {
                null
            }
            GroupedActionSheet(
                items = listOf(
                    ActionItem(
                        Icons.Default.LockOpen,
                        "Move out of vault",
                        action = {
                            menuEntry = null
                            if (currentFolder != null && relativePath != null && !relativePath.isBlank()) {
                                scope.launch {
                                    val result = repository.moveOutOfFolder(currentFolder, relativePath)
                                    // Success increments refreshKey only, which reloads the folder
                                    // listing; the root item list is not reloaded here.
                                    result.onSuccess { refreshKey++ }
                                    result.exceptionOrNull()?.message?.let { snackbarHostState.showSnackbar(it) }
                                }
                            }
                        },
                    )
                ),
                onDismissRequest = { menuEntry = null },
                title = sheetEntry.name,
                subtitle = if (currentFolder != null && relativePath != null) {
                    // Shows where the entry sits in its original location: originalPath
                    // "/sdcard/Docs" with "a/b.txt" gives "/sdcard/Docs/a".
                    File(currentFolder.originalPath, relativePath).parent
                } else {
                    null
                },
            )
        }
    }
}

/**
 * Lists one level of a vaulted folder at subPath and reports directory taps upward as a new
 * subPath, so all navigation state stays in VaultContent.
 */
@Composable
private fun VaultFolderContent(
    folder: VaultItem,
    subPath: String,
    refreshKey: Int,
    contentPadding: PaddingValues,
    onSubPathChange: (String) -> Unit,
    onOpenItem: (FileEntry) -> Unit,
    onLongPress: (FileEntry) -> Unit,
) {
    val repository = LocalAppContainer.current.vaultRepository
    // The producer restarts whenever the folder id, subPath or refreshKey changes. Resetting to
    // null first shows the loader instead of the previous level's rows; a null result from
    // listFolder counts as an empty folder.
    val children by produceState<List<FileEntry>?>(null, folder.id, subPath, refreshKey) {
        value = null
        // The listing and the per-file stat calls in File.toFileEntry run on the IO dispatcher,
        // off the main thread.
        value = withContext(Dispatchers.IO) {
            repository.listFolder(folder, subPath).orEmpty().map { it.toFileEntry() }
        }
    }
    val entries = children
    if (entries == null) {
        Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.Center) {
            LoadingState(message = "")
        }
    } else if (entries.isEmpty()) {
        // An empty level shows an illustration instead of an empty list.
        Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.TopCenter) {
            Image(
                painter = painterResource(R.drawable.vault_empty_folder),
                contentDescription = "",
                modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        LazyColumn(
            contentPadding = PaddingValues(
                start = Spacing.sm,
                top = contentPadding.calculateTopPadding() + Spacing.sm,
                end = Spacing.sm,
                bottom = contentPadding.calculateBottomPadding() + Spacing.md,
            ),
        ) {
            // Keyed by path, which is unique within one directory listing.
            items(entries, key = { it.path }) { entry ->
                FileRow(
                    entry = entry,
                    isSelected = false,
                    isLocked = false,
                    onSelectionToggle = {
                        if (entry.isDirectory) {
                            // Builds the same slash format that navigateUp and the breadcrumbs
                            // parse: "" plus "a" gives "a", and "a" plus "b" gives "a/b".
                            onSubPathChange(if (subPath.isEmpty()) entry.name else "$subPath/${entry.name}")
                        } else {
                            // Files inside folders go straight to onOpenItem, with no materialize
                            // step like the one used for encrypted root items.
                            onOpenItem(entry)
                        }
                    },
                    onOpen = { onLongPress(entry) },
                    onOptionsClick = { onLongPress(entry) },
                )
            }
        }
    }
}

/**
 * The card's colours follow enabled, a PRO badge shows for non-pro users, and the switch is
 * disabled when encryption is unavailable, so onToggle cannot fire then. The body text has three
 * cases, and unavailability is checked before enabled.
 */
@Composable
private fun VaultEncryptionCard(
    enabled: Boolean,
    available: Boolean,
    isPro: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val containerColor = if (enabled) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (enabled) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
        contentColor = contentColor,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Spacing.xs, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("Advanced encryption", style = MaterialTheme.typography.titleSmall)
                    if (!isPro) {
                        Surface(
                            shape = ShapeDefaults.Small,
                            color = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ) {
                            Text("PRO")
                        }
                    }
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { onToggle(it) },
                    enabled = available,
                )
            }
            Text(
                text = if (!available) {
                    "Not available on this device \u2014 its keystore can't create the key."
                } else if (enabled) {
                    "New files are sealed with AES-256-GCM, keyed by this device's hardware."
                } else {
                    "Also seal new files with AES-256-GCM, keyed by this device's hardware."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// Devices that can't authenticate with a strong biometric or device credential are kept out and shown a message.
private fun FragmentActivity.requestBiometricUnlock(
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    // Before Android 11 a strong biometric can't be combined with the device credential, so a weak one is asked for.
    val biometric = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BiometricManager.Authenticators.BIOMETRIC_STRONG else BiometricManager.Authenticators.BIOMETRIC_WEAK
    // The result is a bitmask, so the prompt accepts either the chosen biometric class or the
    // device PIN, pattern or password.
    val authenticators = biometric or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Any status other than success, such as missing hardware or nothing enrolled, reports the
    // message and returns before a prompt is built.
    if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        onError("Authentication isn't available. Set up a screen lock or biometric to unlock the vault.")
        return
    }
    // Callbacks run on the main executor, so the Compose state writes in onSuccess and onError
    // happen on the main thread. onAuthenticationFailed is not overridden: a rejected attempt
    // keeps the prompt open, and only a final error or a success reaches the callers.
    val prompt = BiometricPrompt(
        this,
        ContextCompat.getMainExecutor(this),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError(errString.toString())
            }
        },
    )
    // No negative button is set; the builder does not allow one when DEVICE_CREDENTIAL is among
    // the allowed authenticators.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock Vault")
        .setSubtitle("Authenticate to view your private files")
        .setAllowedAuthenticators(authenticators)
        .build()
    prompt.authenticate(info)
}

private fun VaultItem.toFileEntry(location: String): FileEntry = FileEntry(
    id,
    name,
    location,
    if (location.startsWith("content://")) null else File(location).parent,
    isDirectory,
    if (isDirectory) -1L else sizeBytes,
    addedAt,
    if (!isDirectory) MimeTypes.mimeTypeOf(name) else null,
    MimeTypes.category(name, isDirectory),
    false,
    source = EntryKind.FILE,
)

/**
 * Both the id and the path are the absolute path. Dot-prefixed names count as hidden, and the
 * child count comes from listFiles, so it is null for files and when listing fails. Each call does
 * several filesystem reads, which is why callers run it on the IO dispatcher.
 */
private fun File.toFileEntry(): FileEntry {
    val directory = isDirectory
    return FileEntry(
        absolutePath,
        name,
        absolutePath,
        parent,
        directory,
        if (directory) -1L else length(),
        lastModified(),
        if (directory) null else MimeTypes.mimeTypeOf(name),
        MimeTypes.category(name, directory),
        name.startsWith("."),
        if (directory) listFiles()?.size else null,
        EntryKind.FILE,
    )
}
