/*
 * Shows the lock-choice and vault-move confirmation dialogs and starts a vault move from either
 * one. LockAndVaultHost composes each dialog only while its list is non-null, so both can be on
 * screen at once. Each dialog's handler first calls its done callback, then acts. Locking runs
 * through container.vaultStore in a coroutine. A move reports a starting message through
 * onMessage, then hands the paths to container.vault.moveInDetached. That call's result message
 * goes to onMessage before onFinished runs.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * lockCount and vaultUris act as show flags and payloads. Null hides a dialog, and a non-null list
 * is the set of paths that a confirmed choice locks or moves.
 */
@Composable fun LockAndVaultHost(
    lockCount: List<String>?,
    vaultUris: List<String>?,
    onLockDone: () -> Unit,
    onVaultDone: () -> Unit,
    onMessage: (String) -> Unit,
    onFinished: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // This scope belongs to this composable's place in composition, so the lock coroutine launched
    // from it is tied to that lifetime.
    val scope = rememberCoroutineScope()
    // An empty list still shows the dialog, with a count of 0.
    if (lockCount != null) {
        lockCount.size.let { count ->
            val onChoice: (LockMode) -> Unit = { mode ->
                onLockDone()
                scope.launch { container.vaultStore.lock(lockCount) }
                when (mode) {
                    LockMode.LOCK_ONLY -> onMessage(context.getString(R.string.action_lock_result, lockCount.size))
                    // The lock coroutine is launched but not awaited, so the vault move starts
                    // right away in the same click handler. Its starting message uses the
                    // lock-specific wording because firstLock is true.
                    LockMode.LOCK_AND_VAULT -> startVaultMove(onMessage, context, container, onFinished, lockCount, firstLock = true)
                }
            }
            // onLockDone doubles as the dismiss and cancel action, so backing out clears the
            // request without locking anything.
            LockChoiceDialog(count, onChoice, onLockDone)
        }
    }
    if (vaultUris != null) {
        // This is the text before the last slash of the first entry. For example, "a/b/c.jpg"
        // gives "a/b", an entry with no slash is kept whole, and an empty list gives "". It only
        // appears in the single-item message.
        val relativePath = vaultUris.firstOrNull()?.substringBeforeLast('/') ?: ""
        vaultUris.size.let { count ->
            val onConfirm: () -> Unit = {
                onVaultDone()
                startVaultMove(onMessage, context, container, onFinished, vaultUris, firstLock = false)
            }
            // Confirming moves the paths with firstLock false. Dismissing only calls onVaultDone.
            VaultMoveConfirmDialog(relativePath, onConfirm, onVaultDone, count)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable fun LockChoiceDialog(
    count: Int,
    onChoice: (LockMode) -> Unit,
    onDismiss: () -> Unit) {
    // BasicAlertDialog takes free-form content, which lets this dialog stack an icon, texts, a
    // hint card and three full-width buttons.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.dialog,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(Dimens.dialogPadding),
                verticalArrangement = Arrangement.spacedBy(Dimens.contentSpacing),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(Dimens.iconSpacing))
                // Exactly one item gets the plain title. Any other count, including 0, gets the
                // formatted title with the number.
                val counted = if (count == 1) { stringResource(R.string.action_lock) } else { stringResource(R.string.action_lock_count, count) }
                Text(text = counted, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = stringResource(R.string.action_lock_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.card,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ) {
                    Text(
                        text = stringResource(R.string.action_lock_vault_hint),
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(Dimens.sectionSpacing))
                // The filled primary button locks and also moves to the vault. The outlined button
                // below it only locks.
                Button(onClick = { onChoice(LockMode.LOCK_AND_VAULT) }, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth()) {
                    Text(text = stringResource(R.string.action_lock_and_vault))
                }
                OutlinedButton(onClick = { onChoice(LockMode.LOCK_ONLY) }, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth()) {
                    Text(text = stringResource(R.string.action_lock_only)) }
                TextButton(onClick = onDismiss, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth()) {
                    Text(text = stringResource(R.string.action_lock_cancel)) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable fun VaultMoveConfirmDialog(
    relativePath: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    count: Int = 1) {
    // A count above 1 picks the plural title and message with the number. Otherwise the message
    // names relativePath instead, and count defaults to 1 for single-item callers.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, shapes = ButtonDefaults.shapes()) { Text(stringResource(R.string.action_vault_confirm_move)) } },
        dismissButton = { TextButton(onClick = onDismiss, shapes = ButtonDefaults.shapes()) { Text(stringResource(R.string.action_vault_confirm_cancel)) } },
        icon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
        title = {
            Text(
                text = if (count > 1) { stringResource(R.string.action_vault_confirm_multiple_title, count) } else { stringResource(R.string.action_vault_confirm_title) },
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Text(
                text = if (count > 1) { stringResource(R.string.action_vault_confirm_multiple_message, count) } else { stringResource(R.string.action_vault_confirm_message, relativePath) },
                style = MaterialTheme.typography.bodyMedium
            )
        },
        shape = AppShapes.dialog
    )
}

/**
 * Shows a starting message at once, then leaves the move to moveInDetached. The completion lambda
 * is the only place onFinished is called from here.
 */
fun startVaultMove(
    onMessage: (String) -> Unit,
    context: Context,
    container: AppContainer,
    onFinished: () -> Unit,
    paths: List<String>,
    firstLock: Boolean) {
    // firstLock only chooses which starting string is shown. The paths handed to the vault are the
    // same either way.
    onMessage(context.getString(if (firstLock) R.string.action_lock_vaulting else R.string.action_vaulting))
    container.vault.moveInDetached(paths) { message ->
        onMessage(message)
        // onFinished runs after the result message has been passed on, so the message is delivered
        // before the caller's finishing step.
        onFinished()
    } }
