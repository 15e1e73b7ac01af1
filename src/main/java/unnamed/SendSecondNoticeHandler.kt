package unnamed

internal class SendSecondNoticeHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        // No auth check here, so any caller receives this page.
        call.respondText(
            text = server.indexHtml,
            contentType = ContentType.e.a.b()
        )
    }
}
