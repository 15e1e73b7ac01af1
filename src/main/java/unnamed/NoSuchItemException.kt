/*
 * A NoSuchElementException subtype that carries only a message.
 */
package unnamed

class NoSuchItemException(message: String) : NoSuchElementException(message)
