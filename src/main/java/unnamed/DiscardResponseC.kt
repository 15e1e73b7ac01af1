package unnamed

/**
 * Handler that ignores the response entirely, including its body.
 */
private object DiscardResponseC : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        // The response is ignored.
    }
}
