package unnamed

/** The answer of a Pro check: whether the feature may be used, and why not when it may not. */
class FeatureAccess(private val allowed: Boolean, private val reason: String?) {
    fun allowed(): Boolean = allowed
    fun reason(): String? = reason
}
