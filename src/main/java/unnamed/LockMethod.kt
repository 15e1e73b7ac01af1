/*
 * NONE means no lock is set, as LockState.configured checks.
 */
package unnamed

enum class LockMethod {
    NONE,
    PIN,
    PATTERN,
    PASSWORD,
    DEVICE,
}
