/*
 * Immutable holder pairing a float position with an RGB int and a separate float alpha.
 */
package unnamed

class ColorStop(val position: Float, val rgb: Int, val alpha: Float)
