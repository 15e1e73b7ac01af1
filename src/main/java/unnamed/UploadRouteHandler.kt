/*
 * Accepts a multipart upload into the directory named by the path query parameter, or the root
 * directory when that parameter is blank. Each file part gets a sanitised target file and its own
 * transfer id. Its bytes are streamed to disk while events go to onTransferProgress, ending in
 * COMPLETED or FAILED. A shared firstError, set by any failed part, stops writing for all later
 * parts. The reply is either a 500 with that error's message or JSON with ok and the saved count.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveMultipart

import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject

/**
 * [UploadRouteHandler] — receive multipart files into a destination directory.
 *
 * Each file part is written to disk as it arrives through a 1 MiB buffer, so a
 * failure part way through can clean up its partial file.
 *
 * The transfer is reported through [PcTransferProgress] so the UI can show a
 * live incoming-transfer row that flips to Completed/Failed. The first error
 * ends the whole upload (fail-fast), so the remaining parts are drained.
 */
internal class UploadRouteHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(scope: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        val call = scope.call
        if (!server.requireAuth(call)) return
        if (!server.settingsProvider().uploads) {
            call.respondText("uploads disabled", status = HttpStatusCode.Forbidden)
            return
        }

        // A missing or blank path selects rootDir; a non-blank path that resolveFile rejects is an
        // error, not a fallback to the root.
        val destParam = call.request.queryParameters["path"]
        val destDir = server.resolveFile(destParam)
            ?: if (destParam.isNullOrBlank()) server.rootDir else {
                call.respondText("bad destination", status = HttpStatusCode.BadRequest)
                return
            }
        // An existing directory passes; otherwise mkdirs must create it, so a path naming an
        // existing regular file is refused.
        if (!destDir.isDirectory && !destDir.mkdirs()) {
            call.respondText("bad destination", status = HttpStatusCode.BadRequest)
            return
        }

        // If reading the remote host throws, a fixed label is used so onFileReceived still gets a
        // string.
        val clientIp = runCatching { call.request.origin.remoteHost }
            .getOrElse { "a computer" }

        var saved = 0
        var firstError: Throwable? = null
        call.receiveMultipart().forEachPart { part ->
            try {
                // After a failure, drain subsequent parts without writing.
                if (part is PartData.FileItem && firstError == null) {
                    // Keeps only the text after the last forward slash or backslash, so a client
                    // name like dir/sub\report.pdf becomes report.pdf before sanitising.
                    val baseName = part.originalFileName
                            ?.substringAfterLast('/')?.substringAfterLast('\\')
                    // A null from sanitizePath does not reject the part; it is saved under a
                    // timestamp-based name instead.
                    val safe = server.sanitizePath(baseName)
                        ?: "upload_${System.currentTimeMillis()}"
                    val target = server.uniqueFile(destDir, safe)

                    val transferId = UUID.randomUUID().toString()
                    // The size query parameter is used if it is non-negative, else the part's
                    // Content-Length header, else 0; for example, size=-5 is dropped and the
                    // header is tried. The query value belongs to the whole request, so every file
                    // part gets the same declared size.
                    val declaredSize = scope.call.request.queryParameters["size"]
                        ?.toLongOrNull()?.takeIf { it >= 0L }
                        ?: part.headers[HttpHeaders.ContentLength]?.toLongOrNull()
                        ?: 0L
                    // The first event carries only the total, announcing the transfer before any
                    // byte is read.
                    server.onTransferProgress(
                        PcTransferProgress(
                            id = transferId,
                            name = target.name,
                            direction = TransferDirection.FROM_PC,
                            totalBytes = declaredSize,
                        ),
                    )

                    var bytes = 0L
                    // Throttle progress events to roughly 4/second so we don't flood the
                    // UI with a state update per read.
                    var lastReport = 0L
                    try {
                        part.streamProvider().use { input ->
                            BufferedOutputStream(FileOutputStream(target), 1024 * 1024).use { output ->
                                val buffer = ByteArray(1024 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    bytes += read
                                    val now = System.currentTimeMillis()
                                    // lastReport starts at 0, so the first read always reports.
                                    // After that, a read reports only once 250 ms have passed;
                                    // reads 100 and 260 ms after a report give one more report, at
                                    // 260.
                                    if (now - lastReport >= 250L) {
                                        server.onTransferProgress(
                                            PcTransferProgress(
                                                id = transferId,
                                                name = target.name,
                                                direction = TransferDirection.FROM_PC,
                                                transferredBytes = bytes,
                                                totalBytes = declaredSize,
                                            ),
                                        )
                                        lastReport = now
                                    }
                                }
                            }
                        }
                        // This is reached only after both streams have been closed by use without
                        // error, so COMPLETED follows a fully written file.
                        server.onTransferProgress(
                            PcTransferProgress(
                                id = transferId,
                                name = target.name,
                                direction = TransferDirection.FROM_PC,
                                transferredBytes = bytes,
                                // Lock totalBytes to actual bytes written on completion so
                                // the UI progress bar lands at 100%, even if no size was
                                // declared.
                                totalBytes = if (declaredSize > 0L) declaredSize else bytes,
                                status = PcTransferState.COMPLETED,
                            ),
                        )
                        // saved counts only finished parts. An exception thrown by onFileReceived
                        // or the progress callback also lands in the catch below and deletes the
                        // file.
                        saved++
                        server.onFileReceived(target.name, clientIp)
                    } catch (t: Throwable) {
                        // Don't leave a partial file behind for the user to find later.
                        runCatching { target.delete() }
                        server.onTransferProgress(
                            PcTransferProgress(
                                id = transferId,
                                name = target.name,
                                direction = TransferDirection.FROM_PC,
                                transferredBytes = bytes,
                                totalBytes = declaredSize,
                                status = PcTransferState.FAILED,
                                error = t.message,
                            ),
                        )
                        // The exception is recorded, not rethrown, so forEachPart keeps reading
                        // parts while later FileItems skip writing.
                        firstError = t
                    }
                }
            } finally {
                // Runs for every part, including skipped and non-file parts, whether or not
                // writing succeeded.
                part.dispose()
            }
        }

        // Copied to a local val because firstError is a var captured and changed inside the
        // lambda, which Kotlin cannot smart-cast.
        val firstFailure = firstError
        if (firstFailure != null) {
            // On failure the count of files already saved is not reported, and those files stay on
            // disk; only the failing part's file was deleted.
            call.respondText(firstFailure.message ?: "upload failed", status = HttpStatusCode.InternalServerError)
        } else {
            val resp = JSONObject().put("ok", true).put("count", saved)
            server.respondJson(call, resp)
        }
    }
}
