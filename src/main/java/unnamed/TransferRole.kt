/*
 * Which side of a nearby transfer this device takes.
 */
package unnamed

enum class TransferRole { SEND, RECEIVE }
