package unnamed

/**
 * Forwards keyboard show and hide requests to a [TextInputSessionManager].
 */
class TextInputServiceAdapter(
    val textInputService: TextInputSessionManager,
) : Controllable {

    /**
     * Both methods only delegate, adding no state or checks of their own.
     */
    override fun hide() {
        textInputService.hideKeyboard()
    }

    override fun show() {
        textInputService.showKeyboard()
    }
}
