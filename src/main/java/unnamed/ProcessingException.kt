/*
 * An exception type that carries only a message and no cause.
 */
package unnamed

class ProcessingException(message: String) : Exception(message)
