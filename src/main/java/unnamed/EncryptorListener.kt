/*
 * Interface that declares no members of its own beyond those of KeyHandler.
 */
package unnamed

interface EncryptorListener : KeyHandler
