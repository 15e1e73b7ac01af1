/*
 * A no-argument callback object that locks the given vault when invoked.
 */
package unnamed

class LockVaultAction(val vault: AdvancedVault) : () -> Unit {
    override fun invoke() {
        vault.lock()
    }
}
