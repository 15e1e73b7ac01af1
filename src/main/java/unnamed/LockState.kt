package unnamed

/** The stored app lock: its method, failed attempts in a row and the lockout deadline. */
data class LockState(
    val method: LockMethod = LockMethod.NONE,
    val attempts: Int = 0,
    val lockedUntil: Long = 0L,
) {
    val configured: Boolean get() = method != LockMethod.NONE
}
