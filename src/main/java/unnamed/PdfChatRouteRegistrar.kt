/*
 * Suspend callback that ignores its scope and navigates to "pro", with companion functions passed
 * by reference supplying the back-stack options.
 */
package unnamed

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import kotlinx.coroutines.CoroutineScope

class PdfChatRouteRegistrar(private val view: NavHostController) : suspend (CoroutineScope) -> Unit {
    // Opens "pro" and removes the PDF chat screen from the back stack.
    override suspend fun invoke(scope: CoroutineScope) {
        view.navigate("pro", ::registerPdfChatRoute)
    }

    companion object {
        fun registerPdfChatRoute(builder: NavOptionsBuilder): Unit =
            builder.popUpTo("pdf_chat", ::configurePdfChatOptions)

        /**
         * Inclusive pops the "pdf_chat" entry itself as well, so Back from "pro" returns to the
         * screen below it.
         */
        fun configurePdfChatOptions(toggleState: PopUpToBuilder) { toggleState.inclusive = true }
    }
}
