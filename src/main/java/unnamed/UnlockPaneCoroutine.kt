/*
 * Unlocks the vault with the password text obtained through readText and passes the result, with
 * the dialog texts, the busy, password, hint and error holders and the pane state, to
 * handleVaultOperationResult, like the biometric path except for how the vault is opened.
 */
package unnamed

import androidx.compose.runtime.MutableState

suspend fun unlockPaneCoroutine(
    vault: AdvancedVault,
    passwordState: MutableState<String>,
    title: String,
    message: String,
    confirmLabel: String,
    cancelLabel: String,
    busyFlag: MutableState<Boolean>,
    hint: String,
    errorState: MutableState<String>,
    paneState: UnlockPaneState,
) {
    handleVaultOperationResult(
        title = title,
        message = message,
        confirmLabel = confirmLabel,
        cancelLabel = cancelLabel,
        busyFlag = busyFlag,
        passwordState = passwordState,
        hint = hint,
        errorState = errorState,
        scope = paneState,
        result = vault.unlock(readText(passwordState).toCharArray())
    )
}
