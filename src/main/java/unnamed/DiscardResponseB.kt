package unnamed

/**
 * Accepts the response and never reads its body.
 */
private object DiscardResponseB : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        // The response is ignored.
    }
}
