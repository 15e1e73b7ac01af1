package unnamed

import androidx.compose.ui.autofill.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal class SendFirstNoticeHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        // No auth check here, so any caller receives this page.
        call.respondText(
            text = server.manageHtml,
            contentType = ContentType.e.a.b()
        )
    }
}
