package unnamed

/**
 * The response is accepted and its body is never read.
 */
private object DiscardResponseA : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        // The response is ignored.
    }
}
