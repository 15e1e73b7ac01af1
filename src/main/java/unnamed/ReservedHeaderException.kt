/*
 * Signals an attempt to set headers the engine controls, naming them in the message.
 */
package unnamed

public class ReservedHeaderException(header: String) : IllegalArgumentException(
    "Header(s) $header are controlled by the engine and cannot be set explicitly",
)
