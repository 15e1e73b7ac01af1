/*
 * Interface adding nothing to dca beyond a new type name.
 */
package unnamed

interface DelegatingLayer: dca
