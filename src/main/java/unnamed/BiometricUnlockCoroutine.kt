/*
 * Unlocks the vault with the given cipher through unlockWithBiometric, then passes that result,
 * the dialog texts and the pane's busy, password, hint and error holders with its pane state to
 * handleVaultOperationResult.
 */
package unnamed

import androidx.compose.runtime.MutableState
import javax.crypto.Cipher

suspend fun biometricUnlockCoroutine(
    vault: AdvancedVault,
    cipher: Cipher,
    title: String,
    message: String,
    confirmLabel: String,
    cancelLabel: String,
    busyFlag: MutableState<Boolean>,
    passwordState: MutableState<String>,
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
        result = vault.unlockWithBiometric(cipher)
    )
}
