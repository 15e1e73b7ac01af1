/*
 * Declares an interface extending StyleBase with no members of its own.
 */
package unnamed

interface SurfaceStyle : StyleBase
