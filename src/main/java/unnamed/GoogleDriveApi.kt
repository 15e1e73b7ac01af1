/*
 * Talks to the Google Drive v3 REST endpoints over HttpsURLConnection to list, create, rename,
 * trash, download, open and upload items, turning each JSON file resource into a DriveEntry
 * through toEntry. Every call fetches a bearer token from GoogleDriveRepository first, and any 401
 * clears that token in the repository, so the next call has to obtain a new one. JSON requests go
 * through the shared request helper, while the streaming transfers open their own connections and
 * copy in 64 KiB chunks, reporting progress after each chunk. Non-2xx responses become
 * IOExceptions whose message comes from errorMessage.
 */
package unnamed

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Drive REST v3 client. All calls return [DriveEntry] rows.
 * A 401 clears the access token via [GoogleDriveRepository.clearAccessToken];
 * plain requests are then retried once.
 */
internal class GoogleDriveApi(
    private val context: Context,
    private val repository: GoogleDriveRepository,
) {

    /** Downloads the file into the app cache so it can be opened. */
    suspend fun cacheForOpening(
        entry: DriveEntry,
        onProgress: (Long, Long) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        // A folder has no media body, so the caller gets null after the report instead of an
        // exception.
        if (entry.isFolder) {
            ErrorReporter.report("Folders can't be opened as a file.")
            return@withContext null
        }
        // Google Workspace-native files (Docs, Sheets, Slides, ...) have no
        // binary content that could be downloaded.
        if (entry.isGoogleDoc) {
            ErrorReporter.report(context.getString(R.string.drive_google_doc_open_in_drive, entry.name))
        }
        // The token is read once, before the connection opens, and this path has no retry on a
        // 401.
        val token = repository.requireAccessToken()
        // The directory name is the entry id's hash written as unsigned hex, so a hash of -1
        // becomes "ffffffff"; the same id always maps to the same directory.
        val dir = File(
            context.cacheDir,
            "drive-open/${entry.id.hashCode().toUInt().toString(16)}",
        ).apply {
            // Wiping and recreating the directory means each open starts empty, and an earlier
            // copy of the same entry is replaced rather than added to.
            deleteRecursively()
            mkdirs()
        }
        // The local name is sanitized before use because Drive names can hold characters a file
        // system path cannot.
        val target = File(dir, FileStore.sanitizeName(entry.name))
        val encodedId = urlEncode(entry.id)
        val url = "https://www.googleapis.com/drive/v3/files/$encodedId?alt=media"
        // The id is URL-encoded into the path, and alt=media asks for the file's bytes instead of
        // its JSON metadata.
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            val code = connection.responseCode
            // Clearing the token here makes the next call fetch a fresh one, but this download
            // still fails with the IOException below.
            if (code == 401) repository.clearAccessToken()
            if (code !in 200..299) {
                val err = connection.errorStream?.let(::readStream)
                throw IOException(errorMessage(code, err))
            }
            // toEntry stores -1 when Drive sends no size, so that case falls back to
            // Content-Length, which can itself be -1; onProgress may therefore receive a negative
            // total.
            val total = if (entry.size > 0L) entry.size else connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Uses a Long counter because files larger than 2 GiB would overflow an Int.
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        onProgress(done, total)
                    }
                    output.flush()
                }
            }
            target
        } catch (e: Throwable) {
            // don't leave a partial file around on failure
            target.delete()
            // The original exception is rethrown after cleanup, so callers see the network or I/O
            // error itself.
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /** Creates a folder named [name] inside [parentId]. */
    suspend fun createFolder(name: String, parentId: String): DriveEntry =
        withContext(Dispatchers.IO) {
            // Drive treats an item as a folder purely by this mime type; no separate folder
            // endpoint exists.
            val body = JSONObject()
            body.put("name", name)
            body.put("mimeType", FOLDER_MIME)
            // parents is sent as an array holding the single parent id.
            body.put("parents", JSONArray().put(parentId))
            // The fields parameter limits the response to the keys toEntry reads.
            val url = "https://www.googleapis.com/drive/v3/files?fields=" +
                urlEncode("id,name,mimeType,size,modifiedTime")
            // Runs through request, so a 401 here is retried once with a new token.
            toEntry(JSONObject(request("POST", url, body.toString())))
        }

    /** Download a single file to local storage. Returns the final path. */
    suspend fun download(entry: DriveEntry, onProgress: (Long, Long) -> Unit): String? =
        withContext(Dispatchers.IO) {
            // Returns null instead of throwing, matching cacheForOpening.
            if (entry.isFolder) {
                ErrorReporter.report("Folders can't be downloaded on their own.")
                return@withContext null
            }
            // Same as cacheForOpening: Workspace-native docs have no binary form.
            if (entry.isGoogleDoc) {
                ErrorReporter.report("“" + entry.name + "” is a Google document. Open it in Drive to export it.")
            }
            // The token comes from the repository before connecting, and this download is not
            // retried after a 401.
            val token = repository.requireAccessToken()
            val encodedId = urlEncode(entry.id)
            val url = "https://www.googleapis.com/drive/v3/files/$encodedId?alt=media"
            val connection = URL(url).openConnection() as HttpsURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 20_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Authorization", "Bearer $token")
                val code = connection.responseCode
                if (code == 401) repository.clearAccessToken()
                if (code !in 200..299) {
                    val err = connection.errorStream?.let(::readStream)
                    throw IOException(errorMessage(code, err))
                }
                // Same total rule as in cacheForOpening: entry size if positive, else
                // Content-Length, possibly -1.
                val total = if (entry.size > 0L) entry.size else connection.contentLengthLong
                // The staged file is committed only after the full body has been
                // written, and discarded if anything fails before that.
                val file = FileStore.stage(context, entry.name)
                try {
                    connection.inputStream.use { input ->
                        file.openOutput().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                onProgress(done, total)
                            }
                            output.flush()
                        }
                    }
                    // Commit happens only after the stream reaches end-of-stream and the output
                    // has been flushed and closed by use.
                    file.commit()
                } catch (e: Throwable) {
                    file.discard()
                    throw e
                }
                // The result is the committed file's path, or null when the staged file exposes no
                // uri.
                file.uri?.path
            } finally {
                connection.disconnect()
            }
        }

    /** Convert an HTTP error into a short user-facing string. */
    private fun errorMessage(code: Int, body: String?): String {
        // Drive error bodies have the shape {"error":{"message":...}}; a body that is not JSON, or
        // one with a blank message, yields null because runCatching swallows the parse failure.
        val parsed = body?.let {
            runCatching {
                val obj = JSONObject(it).optJSONObject("error")
                obj?.optString("message")?.takeIf { m -> m.isNotBlank() }
            }.getOrNull()
        }
        // A server message always wins, so {"error":{"message":"File not found"}} with a 404
        // returns "File not found"; only without one does the status code select a fixed text.
        return parsed ?: when (code) {
            401 -> "Google Drive access expired. Connect again."
            403 -> "Google Drive refused the request. The Drive API may not be enabled for this app yet."
            404 -> "That item is no longer in Drive, or Fylo doesn't have access to it."
            429 -> "Google Drive is rate-limiting requests. Try again shortly."
            else -> "Google Drive returned an error (HTTP $code)."
        }
    }

    /** Escapes backslashes and single quotes for use inside a Drive query string literal. */
    private fun escapeQuery(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    /** List the immediate children of [parentId]. */
    suspend fun list(parentId: String): List<DriveEntry> = withContext(Dispatchers.IO) {
        // Results from every page accumulate in this one list.
        val results = ArrayList<DriveEntry>()
        var pageToken: String? = null
        do {
            // Backslashes are escaped before quotes in escapeQuery so the added escape characters
            // are not doubled, and a parent id such as a'b becomes 'a\'b' inside the query.
            val query = "'${escapeQuery(parentId)}' in parents and trashed = false"
            val sb = StringBuilder()
            sb.append("https://www.googleapis.com/drive/v3/files?q=").append(urlEncode(query))
            // Folders sort before files, and names sort within each group, so the caller gets
            // Drive's ordering without sorting itself.
            sb.append("&pageSize=100&orderBy=folder,name")
            sb.append("&fields=").append(urlEncode("nextPageToken,files(id,name,mimeType,size,modifiedTime)"))
            sb.append("&spaces=drive")
            pageToken?.let { sb.append("&pageToken=").append(urlEncode(it)) }
            val json = JSONObject(request("GET", sb.toString()))
            val files = json.optJSONArray("files")
            if (files != null) {
                for (i in 0 until files.length()) {
                    results += toEntry(files.getJSONObject(i))
                }
            }
            // optString gives "" for a missing key, so the last page ends the loop through the
            // blank check.
            pageToken = json.optString("nextPageToken").takeIf { t -> t.isNotBlank() }
            // The cap is checked only after a whole page has been added, so the list can pass 2000
            // by up to one page.
            if (results.size >= 2000) break
        } while (pageToken != null)
        results
    }

    /**
     * Turns an RFC 3339 timestamp into epoch milliseconds, with 0 for blank or unparseable input.
     */
    private fun parseModified(value: String): Long {
        if (value.isBlank()) return 0L
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    }

    /**
     * Reads storage usage and the signed-in user's display name and email from the about endpoint;
     * fields must be given there or Drive rejects the call.
     */
    suspend fun quota(): DriveQuota = withContext(Dispatchers.IO) {
        val url = "https://www.googleapis.com/drive/v3/about?fields=" +
            urlEncode("storageQuota,user(displayName,emailAddress)")
        val json = JSONObject(request("GET", url))
        val usage = json.optJSONObject("storageQuota")
        val user = json.optJSONObject("user")
        // Drive sends these byte counts as JSON strings, so they are parsed with toLongOrNull, and
        // a missing or invalid usage counts as 0.
        val used = usage?.optString("usage")?.toLongOrNull() ?: 0L
        // -1 marks a limit that is absent or not a number.
        val limit = usage?.optString("limit")?.toLongOrNull() ?: -1L
        DriveQuota(
            used, limit,
            user?.optString("displayName")?.takeIf { it.isNotBlank() },
            user?.optString("emailAddress")?.takeIf { it.isNotBlank() },
        )
    }

    /** Reads the whole stream as text, or null if reading fails. */
    private fun readStream(stream: InputStream): String? = runCatching {
        // The stream is closed by use whether reading succeeds or not.
        stream.use { it.readBytes().decodeToString() }
    }.getOrNull()

    /**
     * Sends only the new name, so the item's other metadata stays as it is.
     */
    suspend fun rename(id: String, newName: String): DriveEntry = withContext(Dispatchers.IO) {
        val body = JSONObject().put("name", newName).toString()
        val encodedId = urlEncode(id)
        val url = "https://www.googleapis.com/drive/v3/files/$encodedId" +
            "?fields=" + urlEncode("id,name,mimeType,size,modifiedTime")
        toEntry(JSONObject(request("PATCH", url, body)))
    }

    /**
     * Sends one JSON request and returns the response body as text, throwing IOException for
     * non-2xx codes.
     */
    private suspend fun request(
        method: String, url: String, jsonBody: String? = null, retry: Boolean = true,
    ): String {
        // On the retry path this is called again, so the second attempt uses whatever token the
        // repository supplies after clearTokens.
        val token = repository.requireAccessToken()
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // HttpURLConnection rejects PATCH as a request method, so PATCH goes out as POST with
            // the override header carrying the real verb.
            connection.requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (jsonBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.use { it.write(jsonBody.toByteArray()) }
            }
            val code = connection.responseCode
            // The first 401 triggers exactly one recursive retry with retry = false; a second 401
            // drops through to the error branch below.
            if (code == 401) {
                repository.clearAccessToken()
                if (retry) {
                    connection.disconnect()
                    // The old connection is closed before the recursive call, and the finally
                    // block still runs for it when this returns.
                    return request(method, url, jsonBody, retry = false)
                }
            }
            // Covers both non-2xx codes and the second 401, whose message comes from the body or
            // the fixed 401 text.
            if (code !in 200..299) {
                val errBody = connection.errorStream?.let(::readStream)
                throw IOException(errorMessage(code, errBody))
            }
            // Reads the whole body into memory, so this helper is meant for metadata-sized
            // responses, not file content.
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }

    private fun toEntry(json: JSONObject): DriveEntry {
        val mime = json.optString("mimeType")
        // Missing keys never throw here: id becomes "", a blank name becomes "Untitled", a missing
        // or invalid size becomes -1 and a missing time becomes 0.
        return DriveEntry(
            id = json.optString("id"),
            name = json.optString("name").ifBlank { "Untitled" },
            mimeType = mime,
            size = json.optString("size").toLongOrNull() ?: -1L,
            modified = parseModified(json.optString("modifiedTime")),
            isFolder = mime == FOLDER_MIME,
        )
    }

    /**
     * Form encoding, so a space becomes "+" rather than "%20".
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Trashing is a PATCH that sets trashed to true, not a permanent delete; fields=id keeps the
     * response minimal, and it is discarded.
     */
    suspend fun trash(id: String) {
        withContext<Unit>(Dispatchers.IO) {
            val body = JSONObject().put("trashed", true).toString()
            val encodedId = urlEncode(id)
            val url = "https://www.googleapis.com/drive/v3/files/$encodedId?fields=id"
            request("PATCH", url, body)
        }
    }

    /**
     * Upload a file using Drive's resumable upload protocol: a metadata-only
     * request opens the upload session, then the bytes are sent to the
     * session URL.
     */
    suspend fun upload(
        upload: DriveUpload,
        parentId: String,
        onProgress: (Long, Long) -> Unit,
    ): DriveEntry = withContext(Dispatchers.IO) {
        // One token serves both steps of the upload, and neither step is retried on a 401.
        val token = repository.requireAccessToken()

        // Step 1 — initiate the resumable upload session (metadata only).
        val metadata = JSONObject().apply {
            put("name", upload.name)
            put("parents", JSONArray().put(parentId))
        }
        // uploadType=resumable makes this POST return a session URL instead of storing data;
        // fields shapes the final response from step 2.
        val startConnection = URL("https://www.googleapis.com/upload/drive/v3/files" +
            "?uploadType=resumable&fields=${urlEncode("id,name,mimeType,size,modifiedTime")}")
            .openConnection() as HttpsURLConnection
        val sessionUrl = try {
            startConnection.requestMethod = "POST"
            startConnection.connectTimeout = 20_000
            startConnection.readTimeout = 30_000
            startConnection.doOutput = true
            startConnection.setRequestProperty("Authorization", "Bearer $token")
            startConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // The X-Upload headers tell Drive the content type and length in advance, and each is
            // sent only when known.
            if (upload.mimeType.isNotBlank()) {
                startConnection.setRequestProperty("X-Upload-Content-Type", upload.mimeType)
            }
            if (upload.size > 0) {
                startConnection.setRequestProperty("X-Upload-Content-Length", upload.size.toString())
            }
            startConnection.outputStream.use { it.write(metadata.toString().toByteArray()) }
            val code = startConnection.responseCode
            if (code == 401) repository.clearAccessToken()
            if (code !in 200..299) {
                val body = startConnection.errorStream?.let(::readStream)
                throw IOException(errorMessage(code, body))
            }
            // Drive returns the session URL in the Location header; without it there is nowhere to
            // send the bytes.
            startConnection.getHeaderField("Location")
                ?: throw IOException("Drive didn't start the upload.")
        } finally {
            startConnection.disconnect()
        }

        // Step 2 — push the bytes to the session URL.
        val connection = URL(sessionUrl).openConnection() as HttpsURLConnection
        // The session URL already identifies the upload, and the bytes go in a single PUT.
        try {
            connection.requestMethod = "PUT"
            connection.connectTimeout = 20_000
            // The read timeout is longer than elsewhere because Drive may answer only after
            // processing the whole body.
            connection.readTimeout = 120_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (upload.mimeType.isNotBlank()) {
                connection.setRequestProperty("Content-Type", upload.mimeType)
            }
            // In fixed-length mode the stream must deliver exactly upload.size bytes, or the
            // connection fails the write.
            if (upload.size > 0) {
                connection.setFixedLengthStreamingMode(upload.size)
            } else {
                // Unknown length: fall back to chunked streaming.
                connection.setChunkedStreamingMode(64 * 1024)
            }
            connection.outputStream.use { out ->
                upload.open().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        // The total passed here is upload.size even when it is unknown, so
                        // progress totals can be 0 or negative.
                        onProgress(done, upload.size)
                    }
                }
                out.flush()
            }
            // responseCode is read only after the output stream is closed, which completes the
            // request.
            val code = connection.responseCode
            if (code == 401) repository.clearAccessToken()
            if (code !in 200..299) {
                val body = connection.errorStream?.let(::readStream)
                throw IOException(errorMessage(code, body))
            }
            // A successful PUT returns the new file's metadata, limited by the fields set in step
            // 1.
            toEntry(JSONObject(connection.inputStream.use { it.readBytes().decodeToString() }))
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The mime type Drive uses for folders, used both to create folders and to set isFolder in
         * toEntry.
         */
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
    }
}
