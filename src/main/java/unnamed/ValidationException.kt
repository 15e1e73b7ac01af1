/*
 * Exception carrying only a message, for failed validation.
 */
package unnamed

class ValidationException(message: String) : Exception(message)
