package unnamed

/** The lock dialog's choice: only lock the items, or lock them and move them into the vault. */
enum class LockMode { LOCK_ONLY, LOCK_AND_VAULT }
