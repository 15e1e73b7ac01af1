package unnamed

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
