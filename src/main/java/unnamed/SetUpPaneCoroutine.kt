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
    val result = vault.create2(getTitleText(password).toCharArray())
    // Cleared on both outcomes; fields are emptied only on success, and failure shows the message.
    setBusyFlag(busyFlag, false)
    if (result.isSuccess) {
        setSearchText(password, "")
        setFieldText(confirmPassword, "")
        return
    }
    assignText(errorState, message)
}
