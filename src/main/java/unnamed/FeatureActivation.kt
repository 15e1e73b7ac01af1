package unnamed

/** Tells the engines whether the user still has a plugin switched on. */
fun interface FeatureActivation {
    fun isEnabled(id: ModelId): Boolean
}
