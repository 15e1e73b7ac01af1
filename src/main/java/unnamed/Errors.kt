package unnamed

object Errors {
    /** A `when` over a sealed type reached a subtype it does not handle. */
    fun fail(): Nothing = throw NoWhenBranchMatchedException()
}
