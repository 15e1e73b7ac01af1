package unnamed

/** Outcome of unlocking the password vault ([AdvancedVault.unlock]). */
sealed interface UnlockResult {
    data object Success : UnlockResult

    /** Wrong password; [attemptsLeft] counts down to a wipe when wipe-on-failure is on, else null. */
    data class WrongPassword(val attemptsLeft: Int?) : UnlockResult

    /** Too many failures: no attempt is accepted before [until] (epoch millis). */
    data class LockedOut(val until: Long) : UnlockResult

    /** The device key can't be used any more (e.g. reset keystore), so the vault can't be opened. */
    data object Unavailable : UnlockResult

    /** The vault was destroyed after too many failures. */
    data object Wiped : UnlockResult

    data class Error(val reason: String) : UnlockResult
}
