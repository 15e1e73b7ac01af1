/*
 * Changes the vault password from the old and new field values, then calls onSuccess or puts
 * failureMessage into errorState.
 */
package unnamed

import androidx.compose.runtime.MutableState

suspend fun changePasswordCoroutine(
    vault: AdvancedVault,
    onSuccess: () -> Unit,
    failureMessage: String,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    busyFlag: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    val result = vault.changePassword(
        oldPassword.value.toCharArray(),
        newPassword.value.toCharArray()
    )
    // Cleared before branching so the busy state ends on both success and failure.
    busyFlag.value = false
    if (result.isSuccess) {
        onSuccess()
        return
    }
    errorState.value = failureMessage
}
