package unnamed

/** An optional on-device model for the local scanner; none is shipped, so callers pass null. */
interface ModelProvider
