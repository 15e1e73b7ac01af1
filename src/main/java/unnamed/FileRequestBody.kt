/*
 * Streams a file as an octet-stream request body, reading it in 256 KiB chunks and calling
 * onProgress with the running byte count after each chunk is written to the sink. contentLength
 * reports the length given to the constructor, not a size read from the file.
 */
package unnamed

import okhttp3.MediaType

import java.io.File

/**
 * Uploads [file], reporting progress after each chunk written to the sink.
 */
private class FileRequestBody(
    private val length: Long,
    private val file: File,
    private val onProgress: (transferredBytes: Long, totalBytes: Long?) -> Unit
) : HttpRequestBody() {

    override fun contentLength(): Long {
        return length
    }

    override fun contentType(): MediaType? {
        return RemoteFileRepository.mediaTypes().octetStream
    }

    override fun writeTo(sink: ByteSink) {
        var transferredBytes = 0L

        file.inputStream()
            .buffered(8192)
            .use { input ->
                val buffer = ByteArray(262144)

                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }

                    sink.write(buffer, 0, read)
                    transferredBytes += read
                    // totalBytes is always the constructor length; with full reads, a 600000-byte
                    // file reports 262144, 524288, then 600000.
                    onProgress(transferredBytes, length)
                }
            }
    }
}
