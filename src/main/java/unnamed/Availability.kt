/*
 * Names the two availability states a feature can be in.
 */
package unnamed

enum class Availability { AVAILABLE, DEVICE_GATED }
