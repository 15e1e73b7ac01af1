/*
 * Signals a malformed Content-Type and quotes the rejected value in its message.
 */
package unnamed

public class InvalidContentTypeException(value: String) : Exception("Bad Content-Type format: $value")
