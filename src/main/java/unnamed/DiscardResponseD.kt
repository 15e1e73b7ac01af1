package unnamed

/**
 * Takes the response and leaves its body unread.
 */
private object DiscardResponseD : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        // The response is ignored.
    }
}
