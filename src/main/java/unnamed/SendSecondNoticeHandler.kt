/*
 * Replies to any request with server.indexHtml as an HTML page. No authentication check runs
 * before it is sent, unlike the file handlers.
 */
package unnamed

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class SendSecondNoticeHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        call.respondText(
            text = server.indexHtml,
            contentType = ContentType.Text.Html
        )
    }
}
