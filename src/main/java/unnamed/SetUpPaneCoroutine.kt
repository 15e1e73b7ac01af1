/*
 * Creates the vault from the entered password and clears the busy flag; success empties both
 * password fields, failure puts message into errorState.
 */
package unnamed

import androidx.compose.runtime.MutableState

suspend fun setUpPaneCoroutine(
    vault: AdvancedVault,
    message: String,
    password: MutableState<String>,
    busyFlag: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    errorState: MutableState<String>,
) {
    val result = vault.create(password.value.toCharArray())
    busyFlag.value = false
    if (result.isSuccess) {
        password.value = ""
        confirmPassword.value = ""
        return
    }
    errorState.value = message
}
