package unnamed

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState

/**
 * Callback that, on a successful biometric prompt, passes the authenticated cipher to
 * [AdvancedVault.enrollBiometric] and stores its result in [visibleState].
 */
class BiometricCipherCallback(
    private val vault: AdvancedVault,
    private val visibleState: MutableState<Boolean>
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Without a crypto object or cipher the success is ignored and visibleState is left
        // unchanged.
        val authenticatedCipher = result.cryptoObject?.cipher ?: return
        visibleState.value = vault.enrollBiometric(authenticatedCipher)
    }
}
