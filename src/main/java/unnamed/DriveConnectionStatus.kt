/*
 * Names the four states a Drive connection can report, one of them an error.
 */
package unnamed

enum class DriveConnectionStatus { NEEDS_CLOUD_CONFIGURATION, READY_TO_AUTHORIZE, AUTHORIZED, ERROR }
