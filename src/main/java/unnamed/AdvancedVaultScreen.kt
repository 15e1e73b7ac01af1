/*
 * Draws the password vault screen and chooses the pane from the vault's lock state: setup, unlock,
 * or the file list with its dialogs. The screen reads lockState and entries as flows from the
 * AdvancedVault in the app container and sends actions back to it, so a change in the vault
 * redraws the screen. A picker or fingerprint prompt takes the focus from the activity. Each one
 * therefore calls suppressNextLock first, and its callback calls cancelLockSuppression, so the
 * ON_STOP observer doesn't lock the vault in the meantime. Slow work runs in suspending helpers
 * such as vaultImportCoroutine, while a busy flag disables the buttons.
 */
package unnamed

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The password vault ([AdvancedVault]): set a password, unlock (also with the fingerprint once
 * enrolled), import files, then open, export, rename or delete them. The vault locks when the app
 * goes to the background and after a few idle minutes.
 */
@Composable
fun AdvancedVaultScreen(onOpenItem: (FileEntry) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    val vault = container.advancedVault
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // lockState is delegated for the direct comparisons below, while entries stays a State,
    // because the State object itself is handed to VaultItemsIndexedContent.
    val lockState by vault.lockState.collectAsStateWithLifecycle()
    val entries = vault.entries.collectAsStateWithLifecycle()
    // The long-pressed file; a non-null value opens FileActions, and every action of that dialog
    // clears it first, so the dialog closes at once.
    val selected = remember { mutableStateOf<VaultFile?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Non-null only while an import runs, when it drives the progress bar above the list.
    val importProgress = remember { mutableStateOf<ImportProgress?>(null) }
    val deleteSources = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    // The cast fails during composition if the current activity isn't a LifecycleOwner; a
    // FragmentActivity is one.
    val lifecycleOwner = androidx.activity.compose.LocalActivity.current as androidx.lifecycle.LifecycleOwner

    // Leaving the app locks the vault, unless a picker of this screen is what took the focus.
    DisposableEffect(lifecycleOwner) {
        // Only ON_STOP is handled, the event that comes once the activity is no longer visible.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) vault.onAppBackgrounded() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, keeps a screen that
        // has been left from locking the vault later.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The picker returns an empty list on cancel, so suppression is dropped on both paths before
    // anything is imported.
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        vault.cancelLockSuppression()
        // The busy flag hides the Import button until the helper returns; the two format strings
        // each take a count, one for imported files and one for failures.
        if (uris.isNotEmpty()) scope.launch {
            busy.value = true
            vaultImportCoroutine(vault, uris, "Imported %d files.", "%d couldn't be imported.", snackbar, deleteSources, importProgress)
            busy.value = false
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Password vault") },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                    },
                    actions = {
                        if (lockState == AdvancedVault.LockState.UNLOCKED) {
                            TextButton(onClick = { showSettings.value = true }) { Text("Settings") }
                            IconButton(onClick = { vault.lock() }) { Icon(Icons.Default.Lock, contentDescription = "Lock") }
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        floatingActionButton = {
            if (lockState == AdvancedVault.LockState.UNLOCKED && !busy.value) {
                // suppressNextLock comes before launch, because the picker stops the activity and
                // ON_STOP would otherwise lock the vault while the user picks.
                ExtendedFloatingActionButton(
                    onClick = { vault.suppressNextLock(); import.launch(arrayOf("*/*")) },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text("Import") },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // A lock or an erase from the vault changes lockState, which recomposes this into the
            // matching pane.
            when (lockState) {
                AdvancedVault.LockState.NOT_SET_UP -> SetUpPane(vault, busy)
                AdvancedVault.LockState.LOCKED -> UnlockPane(vault, snackbar)
                AdvancedVault.LockState.UNLOCKED -> Column {
                    importProgress.value?.let { p ->
                        LinearProgressIndicator(progress = { p.fraction }, modifier = Modifier.fillMaxWidth())
                    }
                    // The hint sits above the list, which is still composed even when it is empty.
                    if (entries.value.isEmpty()) {
                        Text(
                            "Nothing here yet. Import files to encrypt them with your password.",
                            modifier = Modifier.padding(Dimens.screenPadding),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The entries are sorted again on each recomposition, so an import or rename
                    // shows up in newest-first order without further work.
                    LazyColumn(
                        contentPadding = PaddingValues(Dimens.screenPadding),
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
                        content = VaultItemsIndexedContent(
                            entries.value.sortedWith(newestFirst), scope, vault, container, onOpenItem, snackbar,
                            "Couldn't open this file.", entries, selected, context,
                        ),
                    )
                }
            }
        }
    }

    // The dialogs show only while unlocked, so a lock hides them. selected and showSettings keep
    // their values, though, and the dialogs return after the next unlock.
    if (lockState == AdvancedVault.LockState.UNLOCKED) {
        selected.value?.let { file -> FileActions(vault, file, container, snackbar, selected) }
        if (showSettings.value) VaultSettings(vault, snackbar) { showSettings.value = false }
    }
}

/** Newest first, as the vault lists its files. */
private val newestFirst: Comparator<VaultFile> = compareByDescending { it.sortKey }

@Composable
private fun SetUpPane(vault: AdvancedVault, busy: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(Dimens.screenPadding), verticalArrangement = Arrangement.spacedBy(Dimens.itemGap)) {
        Text("Choose a password for the vault", style = MaterialTheme.typography.titleMedium)
        Text(
            "Files are encrypted with it on this device. If you forget it, the files can't be recovered.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        PasswordField("Password", password)
        PasswordField("Repeat password", confirm)
        // passwordStrength gives an index into the five labels below; for example, 0 picks the
        // too-short text and keeps Create vault disabled. The char array is rebuilt on every
        // recomposition.
        val strength = vault.passwordStrength(password.value.toCharArray())
        Text(listOf("Too short (8 characters at least)", "Weak", "Fair", "Good", "Strong")[strength], style = MaterialTheme.typography.labelMedium)
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // The button needs a strength above 0 and the same text in both fields; busy blocks a
        // second tap while setUpPaneCoroutine runs.
        Button(
            enabled = strength > 0 && password.value == confirm.value && !busy.value,
            onClick = {
                busy.value = true
                error.value = ""
                scope.launch { setUpPaneCoroutine(vault, "Couldn't create the vault.", password, busy, confirm, error) }
            },
        ) { Text("Create vault") }
    }
}

@Composable
private fun UnlockPane(vault: AdvancedVault, snackbar: SnackbarHostState) {
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current as? FragmentActivity
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Maps each UnlockResult to a snackbar line, and Success shows none. A WrongPassword with
    // attemptsLeft 3 reads "Wrong password. 3 tries left before the vault is erased.", and a null
    // count drops the second sentence.
    fun report(result: UnlockResult) {
        val message = when (result) {
            UnlockResult.Success -> null
            is UnlockResult.WrongPassword -> "Wrong password." + (result.attemptsLeft?.let { " $it tries left before the vault is erased." } ?: "")
            is UnlockResult.LockedOut -> "Too many tries. Try again at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(result.until))}."
            UnlockResult.Unavailable -> "This device's key for the vault is gone, so it can't be opened."
            UnlockResult.Wiped -> "Too many wrong passwords: the vault was erased."
            is UnlockResult.Error -> "Couldn't unlock the vault (${result.reason})."
        }
        if (message != null) scope.launch { snackbar.showSnackbar(message) }
    }
    Column(
        Modifier.fillMaxWidth().padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("The vault is locked", style = MaterialTheme.typography.titleMedium)
        PasswordField("Password", password)
        Button(enabled = password.value.isNotEmpty() && !busy.value, onClick = {
            busy.value = true
            scope.launch {
                // The typed password is cleared after every attempt, successful or not, and busy
                // is reset only then.
                report(vault.unlock(password.value.toCharArray()))
                password.value = ""
                busy.value = false
            }
        }) { Text("Unlock") }
        // remember has no keys, so the cipher is fetched once while this pane stays composed; a
        // null cipher hides the fingerprint button.
        val cipher = remember { if (vault.isBiometricEnabled()) vault.getBiometricCipher() else null }
        // BiometricPrompt needs a FragmentActivity; without one, only the password path is
        // offered.
        if (activity != null && cipher != null) {
            OutlinedButton(onClick = {
                vault.suppressNextLock()
                BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
                    // Cancelling, the "Use password" button and hardware errors all arrive here,
                    // so the suppression set before the prompt is dropped.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        vault.cancelLockSuppression()
                    }
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        vault.cancelLockSuppression()
                        // The cipher unlocked by the fingerprint comes back in the crypto object;
                        // without it there is nothing to unlock with, so the callback returns.
                        val unlocked = result.cryptoObject?.cipher ?: return
                        scope.launch { report(vault.unlockWithBiometric(unlocked)) }
                    }
                }).authenticate(
                    BiometricPrompt.PromptInfo.Builder().setTitle("Unlock the vault").setNegativeButtonText("Use password").build(),
                    BiometricPrompt.CryptoObject(cipher),
                )
            }) {
                Icon(Icons.Default.Fingerprint, contentDescription = null)
                Text("Use fingerprint")
            }
        }
    }
}

@Composable
private fun PasswordField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/** Export, rename or delete the long-pressed file. */
@Composable
private fun FileActions(vault: AdvancedVault, file: VaultFile, container: AppContainer, snackbar: SnackbarHostState, selected: MutableState<VaultFile?>) {
    val scope = rememberCoroutineScope()
    // Keyed on the file id, so the name field starts again from the stored name when another file
    // is long-pressed.
    val name = remember(file.id) { mutableStateOf(file.name) }
    AlertDialog(
        onDismissRequest = { selected.value = null },
        title = { Text(file.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.itemGap)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Name") }, singleLine = true)
                // The dialog closes before the export starts, so it doesn't stay open while the
                // file is written out.
                TextButton(onClick = {
                    selected.value = null
                    scope.launch { exportVaultFiles(vault, file, container, snackbar, "Exported %d file to Downloads/Fylo/Advanced vault.") }
                }) { Text("Export to Downloads") }
                TextButton(onClick = {
                    selected.value = null
                    scope.launch { deleteVaultFile(vault, file) }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank() && name.value != file.name, onClick = {
                selected.value = null
                scope.launch { renameVaultEntry(vault, file, name) }
            }) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = { selected.value = null }) { Text("Close") } },
    )
}

/** Password, fingerprint, auto-lock and erase settings. */
@Composable
private fun VaultSettings(vault: AdvancedVault, snackbar: SnackbarHostState, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current as? FragmentActivity
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // biometric and wipe copy the vault's settings when the dialog opens; each toggle updates the
    // vault and its copy together.
    val biometric = remember { mutableStateOf(vault.isBiometricEnabled()) }
    val confirmReset = remember { mutableStateOf(false) }
    val wipe = remember { mutableStateOf(vault.isWipeOnFailure()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Vault settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.itemGap)) {
                PasswordField("Current password", oldPassword)
                PasswordField("New password", newPassword)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
                // Only the new password's strength gates this button; the current password is
                // checked inside changePasswordCoroutine, which gets the wrong-password text to
                // use.
                TextButton(enabled = !busy.value && vault.passwordStrength(newPassword.value.toCharArray()) > 0, onClick = {
                    busy.value = true
                    scope.launch {
                        // The success lambda starts a separate coroutine for the snackbar, so
                        // waiting on the snackbar doesn't hold up the helper.
                        changePasswordCoroutine(vault, { scope.launch { snackbar.showSnackbar("Password changed") } }, "The current password is wrong.", oldPassword, newPassword, busy, error)
                    }
                }) { Text("Change password") }
                if (activity != null) {
                    TextButton(onClick = {
                        if (biometric.value) {
                            vault.disableBiometric()
                            biometric.value = false
                        } else {
                            // Nothing happens when no cipher can be made; suppression is set only
                            // after a cipher exists, so none is left behind.
                            val cipher = vault.createBiometricCipher() ?: return@TextButton
                            vault.suppressNextLock()
                            // BiometricCipherCallback gets the biometric state, so the button
                            // label can switch once enrolment succeeds.
                            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), BiometricCipherCallback(vault, biometric)).authenticate(
                                BiometricPrompt.PromptInfo.Builder().setTitle("Unlock the vault with your fingerprint").setNegativeButtonText("Cancel").build(),
                                BiometricPrompt.CryptoObject(cipher),
                            )
                        }
                    }) { Text(if (biometric.value) "Turn fingerprint unlock off" else "Turn fingerprint unlock on") }
                }
                // The new value is saved to the vault before the local copy changes, and the
                // snackbar states which rule now applies.
                TextButton(onClick = {
                    val on = !wipe.value
                    vault.setWipeOnFailure(on)
                    wipe.value = on
                    scope.launch { snackbar.showSnackbar(if (on) "The vault is erased after 10 wrong passwords." else "Wrong passwords no longer erase the vault.") }
                }) { Text(if (wipe.value) "Don't erase after 10 wrong passwords" else "Erase after 10 wrong passwords") }
                TextButton(onClick = { confirmReset.value = true }) { Text("Erase the vault", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
    // Confirming closes both dialogs before resetVault runs in the dialog's scope.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text("Erase the vault?") },
            text = { Text("Every file in it is deleted for good.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset.value = false
                    onDismiss()
                    scope.launch { resetVault(vault) }
                }) { Text("Erase", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Cancel") } },
        )
    }
}
