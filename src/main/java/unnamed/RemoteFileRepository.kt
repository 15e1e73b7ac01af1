/*
 * Gives one set of suspend operations over three remote file protocols: list, upload, download,
 * delete, createDirectory and rename. SMB goes through smbj, FTP through Apache Commons Net, and
 * WebDAV through OkHttp. Each public method moves to Dispatchers.IO and branches on
 * connection.type. SMB and FTP open a fresh connection per call through withSmbShare or withFtp,
 * while WebDAV requests are built with buildUrl and newRequestBuilder and run by executeWebDav.
 * Errors come back as Result.failure, but a CancellationException is rethrown, and an error raised
 * after cancellation becomes a cancellation through ensureActive. The only state shared between
 * calls is httpClient and its AuthInterceptor, which answers Basic and Digest challenges with
 * credentials carried as a request tag.
 */
package unnamed

import android.util.Xml
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Challenge
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Route
import okio.BufferedSink
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.xmlpull.v1.XmlPullParser

/**
 * Keeps no per-connection state, so the same instance can serve several servers at once. Each
 * operation takes a ServerConnection and opens or builds everything it needs for that one call.
 */
class RemoteFileRepository {
    /**
     * Redirects are disabled for both http and https, so a 3xx response reaches executeWebDav as a
     * status outside every accepted set and is reported by toWebDavError. Connecting times out
     * after 15 s, and reads and writes after 60 s.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15_000L, TimeUnit.MILLISECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .authenticator(AuthInterceptor())
        .build()

    /**
     * Resolves to the entries directly under path. Directories carry size -1, and the list is
     * ordered by distinctByHref with directories first, then case-insensitive names.
     */
    suspend fun list(connection: ServerConnection, path: String): Result<List<RemoteEntry>> =
        withContext(Dispatchers.IO) {
            try {
                val entries = when (connection.type) {
                    // An empty configured share plus a path that trims to nothing, such as "/" or
                    // "//", takes the share-listing branch. Any other path goes to withSmbShare
                    // with requirePath = false, so the root of a share can itself be listed.
                    NetworkType.SMB -> if (connection.share.isEmpty() && path.trim('/').isEmpty()) {
                        // Without a configured share, the root lists the server's shares.
                        SMBClient().use { client ->
                            client.connect(connection.host, connection.port).use { smbConnection ->
                                val session = smbConnection.authenticate(authenticationContext(connection))
                                // Each share name becomes a directory entry whose path is "/name",
                                // because childPath joins it onto "/", and whose size is -1.
                                SmbPipeShareLister.listShares(session, connection.host).map { shareName ->
                                    RemoteEntry(shareName, childPath(connection, "/", shareName), true, -1L)
                                }
                            }
                        }
                    } else {
                        // childPath throws for names containing '/', '\\' or NUL. Here that
                        // exception fails the whole listing instead of skipping the entry.
                        withSmbShare(connection, path, requirePath = false) { share, relative ->
                            share.list(relative)
                                .filter { it.fileName != "." && it.fileName != ".." }
                                .map { item ->
                                    val directory = item.fileAttributes and
                                        // fileAttributes is a bit mask, and a non-zero AND with
                                        // the directory bit marks a folder. Folders get -1 while
                                        // files report endOfFile as their size.
                                        FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L
                                    RemoteEntry(
                                        item.fileName,
                                        childPath(connection, path, item.fileName),
                                        directory,
                                        if (directory) -1L else item.endOfFile
                                    )
                                }
                                .distinctByHref()
                        }
                    }
                    // normalizePath gives the server an absolute path such as "/a/b". The "." and
                    // ".." pseudo-entries that some servers return are dropped.
                    NetworkType.FTP -> withFtp(connection) { ftp ->
                        ftp.listFiles(normalizePath(path))
                            .filter { it.name != "." && it.name != ".." }
                            .map {
                                RemoteEntry(
                                    it.name,
                                    childPath(connection, path, it.name),
                                    it.isDirectory,
                                    if (it.isDirectory) -1L else it.size
                                )
                            }
                            .distinctByHref()
                    }
                    NetworkType.WEBDAV -> {
                        // collection = true adds a trailing slash, for example ".../dav/docs/".
                        // The parser later compares the response hrefs against this same URL.
                        val url = connection.buildUrl(path, collection = true)
                        // Depth 1 asks for the folder plus its immediate members. The fixed
                        // PROPFIND_BODY requests only the properties the parser reads.
                        val request = connection.newRequestBuilder(url)
                            .header("Accept", XML_MEDIA_TYPE.toString())
                            .header("Depth", "1")
                            .method("PROPFIND", PROPFIND_BODY.toRequestBody(XML_MEDIA_TYPE))
                            .build()
                        // Only 207 Multi-Status counts as success. The body is parsed inside
                        // executeWebDav's use block, while the response stream is still open.
                        httpClient.executeWebDav(connection, request, "List folder", setOf(207)) { response ->
                            response.body!!.parsePropfind(url, path, connection)
                        }
                    }
                }
                // Every protocol branch yields a List<RemoteEntry>, so a single success wrap
                // covers them all.
                Result.success(entries)
            } catch (e: CancellationException) {
                // Rethrowing keeps structured cancellation working instead of hiding it inside a
                // Result.
                throw e
            } catch (e: Throwable) {
                // If the coroutine was cancelled while blocking I/O failed, for example when
                // OkHttp's call.cancel() made execute() throw an IOException, this throws
                // CancellationException rather than returning a failure.
                coroutineContext.ensureActive()
                Result.failure(e)
            }
        }

    /**
     * onProgress is called on the IO thread with (sent, total). It first receives (0, total), then
     * cumulative counts as each chunk goes out, and finally (total, total) only when the transfer
     * succeeds.
     */
    suspend fun upload(
        connection: ServerConnection,
        localFile: File,
        remotePath: String,
        onProgress: (Long, Long) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A failed require throws IllegalArgumentException, which the catch below returns as a
            // failure with this message.
            require(localFile.isFile) { "The selected file is no longer available." }
            // The size is taken once, before transfer starts, and is used as the progress total
            // and as the WebDAV Content-Length.
            val total = localFile.length().coerceAtLeast(0L)
            onProgress(0L, total)
            when (connection.type) {
                // FILE_OVERWRITE_IF creates the remote file or truncates an existing one. The
                // nested use blocks close the SMB output stream before its file handle.
                NetworkType.SMB -> withSmbShare(connection, remotePath) { share, relative ->
                    share.openFile(
                        relative,
                        EnumSet.of(AccessMask.GENERIC_WRITE),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        null
                    ).use { remote ->
                        remote.outputStream.use { output ->
                            localFile.inputStream().buffered().use { input ->
                                input.copyWithProgress(output, total, onProgress)
                            }
                        }
                    }
                }
                // storeFileStream returns null when the server refuses the transfer, and that
                // refusal is turned into an exception carrying the server's reply text.
                NetworkType.FTP -> withFtp(connection) { ftp ->
                    ftp.storeFileStream(normalizePath(remotePath))?.use { output ->
                        localFile.inputStream().buffered().use { input ->
                            input.copyWithProgress(output, total, onProgress)
                        }
                    } ?: throw IllegalStateException(ftp.replyString?.trim().orEmpty().ifBlank { "FTP upload was refused." })
                    // This call must come after the data stream is closed by use, because it reads
                    // the final transfer reply. A false result means the server did not confirm
                    // the stored file.
                    if (!ftp.completePendingCommand()) {
                        throw IllegalStateException(
                            ftp.replyString?.trim().orEmpty().ifBlank { "FTP upload did not complete." }
                        )
                    }
                }
                NetworkType.WEBDAV -> {
                    // FileRequestBody streams the file in chunks and reports progress itself. If
                    // AuthInterceptor makes OkHttp resend the request, writeTo runs again and
                    // progress restarts from zero.
                    val body = FileRequestBody(localFile, total, onProgress)
                    val request = connection.newRequestBuilder(connection.buildUrl(remotePath))
                        .put(body)
                        .build()
                    // 200, 201 and 204 are all accepted, covering an overwrite as well as a newly
                    // created resource. The response body is not read.
                    httpClient.executeWebDav(connection, request, "Upload", setOf(200, 201, 204)) {}
                }
            }
            // This is reached only after the protocol branch finished without throwing.
            onProgress(total, total)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            coroutineContext.ensureActive()
            Result.failure(e)
        }
    }

    /**
     * Writes the remote file to localFile and returns that same File. On failure it tries to
     * delete localFile, so a partial download does not remain.
     */
    suspend fun download(
        connection: ServerConnection,
        remotePath: String,
        localFile: File
    ): Result<File> = withContext(Dispatchers.IO) {
        val result = try {
            // The result of mkdirs is ignored. If the folder cannot be made, opening the output
            // stream throws, and that becomes the failure.
            localFile.parentFile?.mkdirs()
            when (connection.type) {
                // FILE_OPEN requires the remote file to exist already. Data is copied in 256 KiB
                // chunks.
                NetworkType.SMB -> withSmbShare(connection, remotePath) { share, relative ->
                    share.openFile(
                        relative,
                        EnumSet.of(AccessMask.GENERIC_READ),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        null
                    ).use { remote ->
                        remote.inputStream.use { input ->
                            localFile.outputStream().buffered().use { output -> input.copyTo(output, 256 * 1024) }
                        }
                    }
                }
                // retrieveFile returns false on a negative server reply. By then output may
                // already hold some bytes, which the cleanup below removes.
                NetworkType.FTP -> withFtp(connection) { ftp ->
                    localFile.outputStream().buffered().use { output ->
                        if (!ftp.retrieveFile(normalizePath(remotePath), output)) {
                            throw IllegalStateException(
                                ftp.replyString?.trim().orEmpty().ifBlank { "FTP download failed." }
                            )
                        }
                    }
                }
                NetworkType.WEBDAV -> {
                    val request = connection.newRequestBuilder(connection.buildUrl(remotePath))
                        .get()
                        .build()
                    // Only 200 is accepted, so a 206 partial response or any other code becomes an
                    // error. The streams are buffered with BUFFER_SIZE while each copy step moves
                    // up to 256 KiB.
                    httpClient.executeWebDav(connection, request, "Download", setOf(200)) { response ->
                        response.body!!.byteStream().buffered(BUFFER_SIZE).use { input ->
                            localFile.outputStream().buffered(BUFFER_SIZE).use { output ->
                                input.copyTo(output, 256 * 1024)
                            }
                        }
                    }
                }
            }
            // The error path below returns a failure as well, so the deletion check after the try
            // covers both outcomes.
            Result.success(localFile)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A transfer aborted by cancellation is a failed one too.
            if (!isActive) runCatching { localFile.delete() }
            // As in the other operations, an error raised after cancellation is rethrown as a
            // cancellation. The partial file has already been removed just above.
            coroutineContext.ensureActive()
            Result.failure(e)
        }
        // A failed transfer must not leave a partial file behind.
        if (result.exceptionOrNull() != null) {
            // runCatching keeps a delete error from replacing the original failure.
            runCatching { localFile.delete() }
        }
        result
    }

    /**
     * directory picks the removal call: recursive rmdir or rm on SMB, a depth-first walk on FTP,
     * and a trailing-slash URL for WebDAV DELETE.
     */
    suspend fun delete(connection: ServerConnection, path: String, directory: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                when (connection.type) {
                    NetworkType.SMB -> withSmbShare(connection, path) { share, relative ->
                        if (directory) share.rmdir(relative, true) else share.rm(relative)
                    }
                    // normalizePath makes the path absolute, so deleteFtpRecursive can build child
                    // paths by appending "/name".
                    NetworkType.FTP -> withFtp(connection) { ftp ->
                        deleteFtpRecursive(ftp, normalizePath(path), directory)
                    }
                    NetworkType.WEBDAV -> {
                        val request = connection.newRequestBuilder(connection.buildUrl(path, directory))
                            .delete()
                            .build()
                        // 200 and 204 count as deleted. Any other code, such as 207 when some
                        // members of a collection could not be removed, becomes an error.
                        httpClient.executeWebDav(connection, request, "Delete", setOf(200, 204)) {}
                    }
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                coroutineContext.ensureActive()
                Result.failure(e)
            }
        }

    /**
     * Creates a single folder. Missing parent folders are not created first, so each server
     * reports its own error in that case.
     */
    suspend fun createDirectory(connection: ServerConnection, path: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                when (connection.type) {
                    // Goes through withSmbShare with the default requirePath = true, so an empty
                    // path under a share taken from the path is rejected.
                    NetworkType.SMB -> withSmbShare(connection, path) { share, relative -> share.mkdir(relative) }
                    NetworkType.FTP -> withFtp(connection) { ftp ->
                        if (!ftp.makeDirectory(normalizePath(path))) {
                            throw IllegalStateException(
                                ftp.replyString?.trim().orEmpty().ifBlank { "Couldn't create the folder." }
                            )
                        }
                    }
                    NetworkType.WEBDAV -> {
                        val request = connection.newRequestBuilder(connection.buildUrl(path, collection = true))
                            .method("", EMPTY_BODY)
                            .build()
                        // Only 201 Created counts as success. Any other response, such as 405 for
                        // an existing folder or 409 for a missing parent, becomes an error message
                        // from toWebDavError.
                        httpClient.executeWebDav(connection, request, "Create folder", setOf(201)) {}
                    }
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                coroutineContext.ensureActive()
                Result.failure(e)
            }
        }

    /**
     * Moves or renames an item from fromPath to toPath. directory selects a directory handle on
     * SMB and trailing-slash URLs on WebDAV.
     */
    suspend fun rename(
        connection: ServerConnection,
        fromPath: String,
        toPath: String,
        directory: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            when (connection.type) {
                NetworkType.SMB -> {
                    // Both paths go through the same mapping. With a configured share, both also
                    // get rootPath prepended.
                    val (destinationShare, destinationPath) = resolveSharePath(connection, toPath)
                    val (sourceShare, sourcePath) = resolveSharePath(connection, fromPath)
                    // A source without a share name cannot be opened.
                    if (sourceShare.isEmpty()) throw InvalidSmbPathException()
                    // When the share comes from the path, an empty remainder would mean renaming
                    // the share itself.
                    if (sourcePath.isEmpty() && connection.share.isEmpty()) throw InvalidSmbPathException()
                    SMBClient().use { client ->
                        client.connect(connection.host, connection.port).use { connectionSmb ->
                            val session = connectionSmb.authenticate(authenticationContext(connection))
                            (session.connectShare(sourceShare) as DiskShare).use { share ->
                                // SMB can only rename within the same share.
                                if (destinationPath.isEmpty() || destinationShare != sourceShare) {
                                    throw InvalidSmbPathException()
                                }
                                // The handle is opened with DELETE access because SMB needs it to
                                // rename. FILE_OPEN makes the call fail when the source does not
                                // exist.
                                val entry = if (directory) {
                                    share.openDirectory(
                                        sourcePath,
                                        EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_WRITE),
                                        null,
                                        SMB2ShareAccess.ALL,
                                        SMB2CreateDisposition.FILE_OPEN,
                                        null
                                    )
                                } else {
                                    share.openFile(
                                        sourcePath,
                                        EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_WRITE),
                                        null,
                                        SMB2ShareAccess.ALL,
                                        SMB2CreateDisposition.FILE_OPEN,
                                        null
                                    )
                                }
                                // The false argument tells smbj not to replace an existing target,
                                // so renaming onto an existing name fails. destinationPath is
                                // relative to the same share, with backslash separators.
                                entry.use { it.rename(destinationPath, false) }
                            }
                        }
                    }
                }
                NetworkType.FTP -> withFtp(connection) { ftp ->
                    if (!ftp.rename(normalizePath(fromPath), normalizePath(toPath))) {
                        throw IllegalStateException(
                            ftp.replyString?.trim().orEmpty().ifBlank { "Couldn't rename the item." }
                        )
                    }
                }
                NetworkType.WEBDAV -> {
                    // Source and Destination are built the same way, so a folder gets a trailing
                    // slash in both URLs. The Destination header carries the full absolute URL.
                    val source = connection.buildUrl(fromPath, directory)
                    val destination = connection.buildUrl(toPath, directory)
                    val request = connection.newRequestBuilder(source)
                        .header("Destination", destination.toString())
                        .header("Overwrite", "")
                        .method("MOVE", EMPTY_BODY)
                        .build()
                    // 201 means a new resource was created and 204 means an existing one was
                    // replaced. Any other status becomes an error.
                    httpClient.executeWebDav(connection, request, "Rename", setOf(201, 204)) {}
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            coroutineContext.ensureActive()
            Result.failure(e)
        }
    }

    /**
     * Opens client, connection, session and share for this one call, runs block with the share and
     * the backslash-separated relative path, and closes them in reverse order. For example, with
     * no configured share, "/docs" gives share "docs" and relative "". That is rejected when
     * requirePath is true but allowed for listing.
     */
    private fun <T> withSmbShare(
        connection: ServerConnection,
        remotePath: String,
        requirePath: Boolean = true,
        block: (DiskShare, String) -> T
    ): T {
        // Nothing is created on the server at this point. This only splits the path into a share
        // name and a path inside it.
        val (shareName, relative) = resolveSharePath(connection, remotePath)
        if (shareName.isEmpty()) throw InvalidSmbPathException()
        if (requirePath && relative.isEmpty() && connection.share.isEmpty()) {
            throw InvalidSmbPathException()
        }
        // The return value of block is passed out through every use, so the caller gets it after
        // everything is closed.
        return SMBClient().use { client ->
            client.connect(connection.host, connection.port).use { smbConnection ->
                val session = smbConnection.authenticate(authenticationContext(connection))
                (session.connectShare(shareName) as DiskShare).use { share -> block(share, relative) }
            }
        }
    }

    /**
     * Maps a slash path to a share name and a backslash path inside it. With share "media" and
     * rootPath "/base", "/a/b" becomes ("media", "base\\a\\b"). With no configured share,
     * "/docs/a/b" becomes ("docs", "a\\b") and "/" becomes ("", "").
     */
    private fun resolveSharePath(
        connection: ServerConnection,
        remotePath: String
    ): Pair<String, String> {
        val segments = remotePath.trim('/').split('/').filter { it.isNotEmpty() }
        if (connection.share.isNotEmpty()) {
            // rootPath is split on '/' and joined ahead of the request path, so it is applied only
            // when a fixed share is configured.
            return connection.share to (connection.rootPath.split('/').filter { it.isNotEmpty() } + segments)
                .joinToString("\\")
        }
        val share = segments.firstOrNull().orEmpty()
        return share to segments.drop(1).joinToString("\\")
    }

    /**
     * Opens a new FTP session for each call and always tries to log out and disconnect afterwards,
     * even when block throws.
     */
    private fun <T> withFtp(connection: ServerConnection, block: (FTPClient) -> T): T {
        val ftp = FTPClient().apply {
            connectTimeout = 15_000
        }
        try {
            // connect can throw before login is attempted. isConnected then stays false, so the
            // finally block has nothing to close.
            ftp.connect(connection.host, connection.port)
            // A blank username logs in as "anonymous", using whatever password is configured.
            val user = connection.username.ifBlank { "anonymous" }
            if (!ftp.login(user, connection.password)) {
                throw IllegalStateException("FTP login failed.")
            }
            // Passive mode and binary type are set before block runs, so listings and transfers
            // use them. Binary keeps file bytes unchanged in both directions.
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            return block(ftp)
        } finally {
            // logout and disconnect errors are swallowed, so they cannot replace an exception
            // already thrown by block.
            if (ftp.isConnected) {
                runCatching { ftp.logout() }
                runCatching { ftp.disconnect() }
            }
        }
    }

    /**
     * Depth-first removal. A file is deleted directly. A folder has each listed child removed
     * first and is then removed itself, because it must be empty for that to succeed. The first
     * failing step throws IOException, and anything already deleted stays deleted.
     */
    private fun deleteFtpRecursive(ftp: FTPClient, path: String, directory: Boolean) {
        if (!directory) {
            if (!ftp.deleteFile(path)) {
                throw java.io.IOException(ftp.replyString?.trim().orEmpty().ifBlank { "Couldn't delete the file." })
            }
            return
        }
        ftp.listFiles(path).forEach { item ->
            if (item.name == "." || item.name == "..") return@forEach
            // Child paths are built by plain joining: "/" with "b" gives "/b", and "/a/" with "b"
            // gives "/a/b".
            val childPath = if (path == "/") "/${item.name}" else "${path.trimEnd('/')}/${item.name}"
            deleteFtpRecursive(ftp, childPath, item.isDirectory)
        }
        if (!ftp.removeDirectory(path)) {
            throw java.io.IOException(ftp.replyString?.trim().orEmpty().ifBlank { "Couldn't delete the folder." })
        }
    }

    /**
     * A blank username selects smbj's anonymous context. Otherwise the username and password are
     * sent with a null domain.
     */
    private fun authenticationContext(connection: ServerConnection): AuthenticationContext =
        if (connection.username.isBlank()) {
            AuthenticationContext.anonymous()
        } else {
            AuthenticationContext(
                connection.username,
                connection.password.toCharArray(),
                null
            )
        }

    /**
     * Gives an absolute path with no trailing slash. "", "  " and "/" all map to "/", "a/b/"
     * becomes "/a/b", and "//a" becomes "/a".
     */
    private fun normalizePath(path: String): String =
        if (path.isBlank() || path == "/") "/" else "/${path.trim('/')}"

    /**
     * Public because callers build new item paths with it. It rejects names that could escape the
     * parent folder or split into several segments, using a protocol-specific message, and joins
     * the name onto parent. For example, "/a/" with "b" gives "/a/b", and a blank parent with "b"
     * gives "/b".
     */
    fun childPath(connection: ServerConnection, parent: String, name: String): String {
        if (!(name.isNotEmpty() && name != "." && name != ".." && '/' !in name &&
                '\u0000' !in name && (connection.type != NetworkType.SMB || '\\' !in name))
        ) {
            throw IllegalArgumentException(
                if (connection.type == NetworkType.SMB) {
                    "Use a name without / or \\."
                } else {
                    "Use a name without /."
                }
            )
        }
        return when {
            parent.isBlank() || parent == "/" -> "/$name"
            else -> "${parent.trimEnd('/')}/$name"
        }
    }

    /**
     * Reports the running total after each write, for example 256 KiB, then 512 KiB, and so on up
     * to the file length. Flushing and closing are left to the caller's use blocks.
     */
    private fun InputStream.copyWithProgress(
        output: java.io.OutputStream,
        total: Long,
        onProgress: (Long, Long) -> Unit
    ) {
        val buffer = ByteArray(256 * 1024)
        var sent = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            sent += read
            onProgress(sent, total)
        }
    }

    /**
     * Pull-parses a Multi-Status body and tracks one open response and one open propstat at a
     * time. Each one's depth is recorded, so only direct children count and nested elements with
     * the same names are ignored. It then turns the collected responses into entries that sit
     * directly under requestUrl.
     */
    private fun ResponseBody.parsePropfind(
        requestUrl: HttpUrl,
        currentPath: String,
        connection: ServerConnection
    ): List<RemoteEntry> {
        val parser = Xml.newPullParser()
        parser.setFeature("", true)
        runCatching { parser.setFeature("", false) }
        parser.setInput(byteStream(), null)
        val responses = mutableListOf<MutableDavResponse>()
        var activeResponse: MutableDavResponse? = null
        var activeResponseDepth = -1
        var activePropstat: MutableDavPropstat? = null
        var activePropstatDepth = -1
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            val isDav = parser.namespace.isNullOrEmpty() ||
                parser.namespace.equals("", ignoreCase = true)
            when {
                // Local names are lowercased, so element matching does not depend on case.
                event == XmlPullParser.START_TAG && isDav -> when (parser.name.lowercase(Locale.ROOT)) {
                    "response" -> if (activeResponse == null) {
                        activeResponse = MutableDavResponse()
                        activeResponseDepth = parser.depth
                    }
                    "href" -> if (activeResponse != null && parser.depth == activeResponseDepth + 1) {
                        activeResponse.href = parser.nextText()
                    }
                    "propstat" -> if (activeResponse != null && parser.depth == activeResponseDepth + 1) {
                        activePropstat = MutableDavPropstat()
                        activePropstatDepth = parser.depth
                    }
                    "status" -> {
                        val status = parser.nextText().trim()
                        val successful = STATUS_PATTERN.containsMatchIn(status)
                        val propstat = activePropstat
                        when {
                            propstat != null -> {
                                propstat.sawStatus = true
                                propstat.successful = successful
                            }
                            activeResponse != null && parser.depth == activeResponseDepth + 1 -> {
                                activeResponse.sawStatus = true
                                if (successful) activeResponse.hasSuccessfulStatus = true
                            }
                        }
                    }
                    "collection" -> activePropstat?.let { it.isDirectory = true }
                    "getcontentlength" -> activePropstat?.let {
                        // A non-numeric length leaves size null, and the entry later reports -1.
                        it.size = parser.nextText().trim().toLongOrNull()
                    }
                }
                event == XmlPullParser.END_TAG && isDav -> when {
                    // A propstat's values reach the response only when its status was successful.
                    // So a 404 propstat listing missing properties cannot erase the size or folder
                    // flag reported by a 200 propstat.
                    parser.name.equals("propstat", ignoreCase = true) &&
                        parser.depth == activePropstatDepth -> {
                        activePropstat?.let { propstat ->
                            activeResponse?.sawStatus =
                                activeResponse?.sawStatus == true || propstat.sawStatus
                            if (propstat.successful) {
                                activeResponse?.hasSuccessfulStatus = true
                                if (propstat.isDirectory) activeResponse?.isDirectory = true
                                propstat.size?.let { activeResponse?.size = it }
                            }
                        }
                        activePropstat = null
                        activePropstatDepth = -1
                    }
                    parser.name.equals("response", ignoreCase = true) &&
                        parser.depth == activeResponseDepth -> {
                        // The response is kept here even without an href. Such responses are
                        // dropped when the entries are built.
                        activeResponse?.let(responses::add)
                        activeResponse = null
                        activeResponseDepth = -1
                    }
                }
            }
            // Any other event, including text between elements, is skipped by moving to the next
            // event.
            event = parser.next()
        }

        // Both URLs are compared without a trailing empty segment, so "/dav/docs/" and "/dav/docs"
        // count as the same folder.
        val baseSegments = requestUrl.pathSegmentsWithoutTrailingSlash()
        return responses.mapNotNull { response ->
            if (response.sawStatus && !response.hasSuccessfulStatus) return@mapNotNull null
            val href = response.href?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // resolve handles both relative hrefs such as "/dav/docs/a.txt" and absolute URLs, and
            // returns null for hrefs it cannot parse.
            val resolved = requestUrl.resolve(href) ?: return@mapNotNull null
            val resolvedSegments = resolved.pathSegmentsWithoutTrailingSlash()
            // Only direct children of the listed collection are kept.
            if (resolvedSegments.size != baseSegments.size + 1 ||
                resolvedSegments.take(baseSegments.size) != baseSegments
            ) {
                return@mapNotNull null
            }
            // HttpUrl path segments are percent-decoded, so "my%20file" becomes "my file".
            val name = resolvedSegments.lastOrNull().orEmpty()
            if (name.isEmpty()) return@mapNotNull null
            // Names that childPath rejects, such as a decoded '/', skip this one entry instead of
            // failing the listing.
            val entryPath = runCatching { childPath(connection, currentPath, name) }.getOrNull()
                ?: return@mapNotNull null
            // A folder reports -1, and a file without a usable length also reports -1.
            RemoteEntry(
                name,
                entryPath,
                response.isDirectory,
                if (response.isDirectory) -1L else response.size ?: -1L
            )
        }
            .distinctBy { it.path }
            .distinctByHref()
    }

    /**
     * HttpUrl keeps a trailing slash as an empty last segment. "/a/b/" gives [a, b, ""] and is
     * trimmed to [a, b], and "/" gives an empty list. Empty segments in the middle are left alone.
     */
    private fun HttpUrl.pathSegmentsWithoutTrailingSlash(): List<String> =
        pathSegments.let { segments ->
            val lastIndex = segments.indexOfLast { it.isNotEmpty() }
            if (lastIndex >= 0) segments.take(lastIndex + 1) else emptyList()
        }

    /**
     * Sorts the entries: directories first, then by name compared in lowercase under Locale.ROOT.
     * It does not remove any entries.
     */
    private fun List<RemoteEntry>.distinctByHref(): List<RemoteEntry> =
        sortedWith(compareByDescending<RemoteEntry> { it.isDirectory }.thenBy { it.name.lowercase(Locale.ROOT) })

    /**
     * Runs the blocking OkHttp call but stays responsive to coroutine cancellation. A status
     * outside acceptedStatuses throws toWebDavError. block runs while the response is open and
     * must finish reading the body there, because use closes it afterwards.
     */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun <T> OkHttpClient.executeWebDav(
        connection: ServerConnection,
        request: Request,
        operation: String,
        acceptedStatuses: Set<Int>,
        block: (Response) -> T
    ): T {
        val context = coroutineContext
        // Fails fast when already cancelled, so no request is sent.
        context.ensureActive()
        // The call is built before the cancellation handler is registered, so the handler always
        // has a call to cancel.
        val call = newCall(request)
        // Cancelling the coroutine aborts the blocking HTTP call.
        val handle = context[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
            if (cause is CancellationException) call.cancel()
        }
        try {
            return call.execute().use { response ->
                if (response.code !in acceptedStatuses) {
                    throw response.toWebDavError(operation, connection)
                }
                val result = block(response)
                // If cancellation arrived while block was running, this throws instead of
                // returning a result.
                context.ensureActive()
                result
            }
        } finally {
            // Disposing the handle keeps the cancellation handler from outliving this call.
            handle?.dispose()
        }
    }

    /**
     * Each request carries the credentials as a DavCredentials tag for AuthInterceptor. Basic
     * credentials are sent up front only over https with a non-blank username. Plain http requests
     * carry no Authorization header until the server challenges.
     */
    private fun ServerConnection.newRequestBuilder(url: HttpUrl): Request.Builder {
        val credentials = DavCredentials(username, password)
        return Request.Builder()
            .url(url)
            .header("User-Agent", "Sample-App/1 WebDAV")
            .tag(DavCredentials::class.java, credentials).apply {
                if (secure && username.isNotBlank()) {
                    header("Authorization", Credentials.basic(username, password, Charsets.UTF_8))
                }
            }
    }

    private fun ServerConnection.buildUrl(
        remotePath: String,
        collection: Boolean = false
    ): HttpUrl {
        val rawHost = host.trim()
        if (rawHost.isEmpty()) {
            throw IllegalArgumentException("Enter a WebDAV host.")
        }
        // host must be a bare host name or address. Anything that looks like a URL or a path is
        // rejected, with a pointer to the Base path field.
        if ("://" in rawHost || '/' in rawHost || '?' in rawHost || '#' in rawHost) {
            throw IllegalArgumentException("Enter only the WebDAV host; put /remote.php/dav/... in Base path.")
        }
        // Brackets are stripped, so an IPv6 literal such as "[::1]" is passed to HttpUrl as "::1".
        val hostName = rawHost.removePrefix("[").removeSuffix("]")
        if (port !in 1..65535) {
            throw IllegalArgumentException("Use a port from 1 to 65535.")
        }
        // splitSegments checks basePath and remotePath separately, so neither can contain "." or
        // "..".
        val segments = (
            basePath.splitSegments() + remotePath.splitSegments()
        )
        return HttpUrl.Builder()
            .scheme(if (secure) "https" else "http")
            .host(hostName)
            .port(port)
            .apply {
                segments.forEach { addPathSegment(it) }
                // An empty last segment makes a trailing slash. Without any segments the URL path
                // is already "/".
                if (collection && segments.isNotEmpty()) addPathSegment("")
            }
            .build()
    }

    /**
     * Drops empty parts, so "a//b" gives [a, b]. It throws IllegalArgumentException for "." or
     * ".." segments and for NUL characters.
     */
    private fun String.splitSegments(): List<String> {
        val segments = split('/').filter { it.isNotEmpty() }
        segments.forEach { segment ->
            if (segment == "." || segment == ".." || '\u0000' in segment) {
                throw IllegalArgumentException("The WebDAV path contains an invalid segment.")
            }
        }
        return segments
    }

    /**
     * Turns a status code into a message for the user, prefixed with the operation name, for
     * example "Delete failed. The server reports that this item is locked." Unlisted codes fall
     * back to the code and reason phrase.
     */
    private fun Response.toWebDavError(operation: String, connection: ServerConnection): IllegalStateException {
        val detail = when (code) {
            400 -> "The server rejected the WebDAV request. Check the host and base path."
            401 -> "Authentication failed. Check the username and use an app password when the provider supports one."
            403 -> "The account does not have permission for this operation."
            404 -> "The WebDAV path was not found. Check the base path${connection.nextcloudHint()}."
            405 -> "This server does not allow that WebDAV operation at the configured path."
            409 -> "The parent folder does not exist or the destination path is invalid."
            412 -> "An item with that name already exists."
            423 -> "The server reports that this item is locked."
            507 -> "The server does not have enough free storage."
            301, 302, 303, 307, 308 -> "The server redirected this request. Save the final WebDAV host and base path instead; redirects are blocked to protect credentials and mutation verbs."
            // 207 reaches this mapping for operations other than listing, because only list
            // accepts it.
            207 -> "The server reported a partial WebDAV result; some items may be unchanged."
            else -> "The server returned HTTP $code $message."
        }
        return IllegalStateException("$operation failed. $detail")
    }

    /**
     * Appended to the 404 message when basePath mentions nextcloud or remote.php, matched without
     * regard to case.
     */
    private fun ServerConnection.nextcloudHint(): String =
        if (basePath.contains("nextcloud", true) || basePath.contains("remote.php", true)) {
            "; for Nextcloud use /remote.php/dav/files/<username>"
        } else ""

    /**
     * OkHttp calls this after a 401. Returning a request retries with credentials, and returning
     * null hands the 401 to executeWebDav as an error. A Digest challenge is tried first, and
     * Basic is the fallback when Digest cannot be answered.
     */
    private class AuthInterceptor : Authenticator {
        /**
         * Keyed by nonce and shared by every request of this client. The map and counters are
         * concurrent because OkHttp may authenticate on several threads.
         */
        private val nonceCounts = ConcurrentHashMap<String, AtomicInteger>()

        override fun authenticate(route: Route?, response: Response): Request? {
            val credentials = response.request.tag(DavCredentials::class.java) ?: return null
            // Retrying stops once the response chain holds 3 responses. The first 401 counts as 1,
            // so at most two authenticated retries are made.
            if (credentials.username.isBlank() || response.countPriorResponses() >= 3) return null
            val challenges = response.challenges()
            // A null from buildDigestHeader, caused by a missing realm or nonce or an unsupported
            // algorithm, falls through to the Basic challenge, if there is one.
            challenges.firstOrNull { it.scheme.equals("Digest", ignoreCase = true) }?.let { digest ->
                buildDigestHeader(response.request, digest, credentials)?.let { return it }
            }
            val basic = challenges.firstOrNull { it.scheme.equals("Basic", ignoreCase = true) }
                ?: return null
            // The password is encoded as UTF-8 only when the challenge asks for that charset, and
            // as ISO-8859-1 otherwise.
            val basicCharset = if (basic.getHeaderParam("charset")
                .equals("UTF-8", ignoreCase = true)) Charsets.UTF_8 else Charsets.ISO_8859_1
            return response.request.newBuilder().header(
                "Authorization",
                Credentials.basic(credentials.username, credentials.password, basicCharset)
            ).build()
        }

        /**
         * Answers a Digest challenge by computing HA1, HA2 and the response hash, then returns the
         * original request with an Authorization header added. A null result means this challenge
         * cannot be answered.
         */
        private fun buildDigestHeader(
            request: Request,
            challenge: Challenge,
            credentials: DavCredentials
        ): Request? {
            // Both realm and nonce are needed for the hash input, so a challenge without them is
            // skipped.
            val realm = challenge.getHeaderParam("realm") ?: return null
            val nonce = challenge.getHeaderParam("nonce") ?: return null
            val algorithm = challenge.getHeaderParam("algorithm")?.uppercase(Locale.US).orEmpty()
            // The SHA-256 and SHA-512-256 families, with or without -SESS, map to MessageDigest
            // names. Other algorithm values return null.
            val hashAlgorithm = when (algorithm) {
                "MD5", "MD5-SESS" -> ""
                "SHA-256", "SHA-256-SESS" -> "SHA-256"
                "SHA-512-256", "SHA-512-256-SESS" -> "SHA-512/256"
                else -> return null
            }
            val challengedQop = challenge.getHeaderParam("")?.split(',')
                ?.map { it.trim() }
                ?.firstOrNull { it.equals("auth", ignoreCase = true) }
            if (challenge.getHeaderParam("") != null && challengedQop == null) return null
            // Keeps the per-nonce counter map from growing without bound.
            if (nonceCounts.size > 64) nonceCounts.clear()
            // The counter goes up each time the same nonce is reused, giving 1 for the first
            // answer and 2 for the next.
            val nonceCount = nonceCounts.getOrPut(nonce) { AtomicInteger(0) }
                .incrementAndGet()
            val nc = "".format(Locale.US, nonceCount)
            // A fresh 32-hex-character client nonce for each answer.
            val cnonce = UUID.randomUUID().toString().replace("-", "")
            val charset = if (challenge.getHeaderParam("charset")
                .equals("UTF-8", ignoreCase = true)) Charsets.UTF_8 else Charsets.ISO_8859_1
            // The digested uri is the encoded path plus any query, for example "/dav/a%20b?x=1".
            // It must match what the request sends.
            val uri = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            // HA1 hashes username:realm:password in the challenge's charset. The -SESS variants
            // hash it again together with nonce and cnonce.
            var ha1 = digestHex(
                "${credentials.username}:$realm:${credentials.password}",
                hashAlgorithm,
                charset
            )
            if (algorithm.endsWith("-SESS")) {
                ha1 = digestHex("$ha1:$nonce:$cnonce", hashAlgorithm, Charsets.US_ASCII)
            }
            // HA2 hashes method:uri, for example "PROPFIND:/dav/docs/".
            val ha2 = digestHex(
                "${request.method}:$uri",
                hashAlgorithm,
                Charsets.US_ASCII
            )
            // When qop auth was offered, the response covers nonce, nc, cnonce and qop. Otherwise
            // it covers only HA1, nonce and HA2.
            val response = if (challengedQop != null) {
                digestHex(
                    "$ha1:$nonce:$nc:$cnonce:auth:$ha2",
                    hashAlgorithm,
                    Charsets.US_ASCII
                )
            } else {
                digestHex("$ha1:$nonce:$ha2", hashAlgorithm, Charsets.US_ASCII)
            }
            // Quoted values are escaped with escapeQuotes. algorithm is written back exactly as
            // the challenge sent it, uppercased and unquoted, and opaque is returned only when the
            // server sent one.
            val header = buildString {
                append("Digest username=\"").append(credentials.username.escapeQuotes()).append("\"")
                append(", realm=\"").append(realm.escapeQuotes()).append("\"")
                append(", nonce=\"").append(nonce.escapeQuotes()).append("\"")
                append(", uri=\"").append(uri.escapeQuotes()).append("\"")
                append(", response=\"").append(response).append("\"")
                append(", algorithm=").append(algorithm)
                challenge.getHeaderParam("opaque")?.let {
                    append(", opaque=\"").append(it.escapeQuotes()).append("\"")
                }
                if (challengedQop != null) append("").append(nc)
                    .append(", cnonce=\"").append(cnonce).append("\"")
                else if (algorithm.endsWith("-SESS")) append(", cnonce=\"")
                    .append(cnonce).append("\"")
            }
            // The new request keeps the original body, so an upload body is written again.
            return request.newBuilder().header("Authorization", header).build()
        }

        private fun digestHex(value: String, algorithm: String, charset: java.nio.charset.Charset): String =
            MessageDigest.getInstance(algorithm).digest(value.toByteArray(charset))
                .joinToString("") { "".format(Locale.US, it.toInt() and 0xFF) }

        /**
         * Backslashes are escaped before quotes so the escapes are not doubled. a"b becomes a\"b.
         */
        private fun String.escapeQuotes(): String = replace("\\", "\\\\").replace("\"", "\\\"")

        /**
         * Finds a challenge parameter regardless of key case. The first match wins, and a missing
         * parameter gives null.
         */
        private fun okhttp3.Challenge.getHeaderParam(name: String): String? =
            authParams.entries
                .firstOrNull { (key, _) -> key.equals(name, ignoreCase = true) }
                ?.value

        /**
         * Counts the current response plus every prior response linked to it.
         */
        private fun Response.countPriorResponses(): Int {
            var count = 1
            var previous = priorResponse
            while (previous != null) { count++; previous = previous.priorResponse }
            return count
        }
    }

    /**
     * The tag type that links a request to its credentials, so authenticate can read them back
     * from response.request.
     */
    private data class DavCredentials(val username: String, val password: String)

    /**
     * Gathers one response element during parsing. isDirectory and size are set only from
     * successful propstats. sawStatus and hasSuccessfulStatus decide whether the response is
     * dropped.
     */
    private data class MutableDavResponse(
        var href: String? = null,
        var isDirectory: Boolean = false,
        var size: Long? = null,
        var sawStatus: Boolean = false,
        var hasSuccessfulStatus: Boolean = false
    )

    /**
     * Holds the values of one propstat until its end tag decides whether they count.
     */
    private data class MutableDavPropstat(
        var isDirectory: Boolean = false,
        var size: Long? = null,
        var sawStatus: Boolean = false,
        var successful: Boolean = false
    )

    /**
     * Streams the file as the PUT body. It reopens the file on each writeTo, so the body can be
     * written again when OkHttp resends the request.
     */
    private class FileRequestBody(
        private val file: File,
        private val total: Long,
        private val onProgress: (Long, Long) -> Unit
    ) : RequestBody() {
        override fun contentType() = OCTET_STREAM_MEDIA_TYPE

        /**
         * Uses the length read before the upload, so the header matches the size reported to
         * onProgress.
         */
        override fun contentLength(): Long = total

        /**
         * Progress is cumulative within one write, so a resent body starts counting from zero
         * again.
         */
        override fun writeTo(sink: BufferedSink) {
            var sent = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    sent += read
                    onProgress(sent, total)
                }
            }
        }
    }

    companion object {
        /**
         * Asks for displayname, resourcetype and getcontentlength. The parser reads only the
         * collection marker and the content length.
         */
        val PROPFIND_BODY = """<?xml version="1.0" encoding="utf-8" ?>
<d:propfind xmlns:d="DAV:">
  <d:prop>
    <d:displayname />
    <d:resourcetype />
    <d:getcontentlength />
  </d:prop>
</d:propfind>"""
        /**
         * Used both as the PROPFIND body type and as the Accept header value.
         */
        val XML_MEDIA_TYPE = "application/xml; charset=utf-8".toMediaType()
        val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()
        /**
         * A shared zero-length body with no content type, used for MOVE and for folder creation.
         */
        val EMPTY_BODY = ByteArray(0).toRequestBody(null, offset = 0, byteCount = 0)
        private val STATUS_PATTERN = Regex("", RegexOption.IGNORE_CASE)
        /**
         * The stream buffer size for WebDAV downloads, separate from the 256 KiB copy chunks.
         */
        private const val BUFFER_SIZE = 8 * 1024
    }
}
