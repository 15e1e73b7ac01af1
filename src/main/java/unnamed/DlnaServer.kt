/*
 * Serves the media library to UPnP players on one IPv4 interface. start binds an HTTP socket on a
 * system-chosen port and, when announce is set, also joins the SSDP multicast group to answer
 * M-SEARCH and to send periodic alive notices. The accept loop, the SSDP loops and every request
 * run on one cached pool of daemon threads. They stop once running turns false and shutdown closes
 * the sockets. Each connection carries one request, which is dispatched by method and path to the
 * description documents, the SOAP handlers or the byte-range streamer, then answered with
 * Connection: close. activeConnections and lastActivity let a caller judge idleness, and
 * notifyChange bumps systemUpdateId so that players reload.
 */
package unnamed

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The UPnP/DLNA media server behind [com.elmedor.fylofilemanager.data.dlna.DlnaServerManager]:
 * SSDP discovery (answers to M-SEARCH and NOTIFY announcements on the interface), the device and
 * service descriptions, ContentDirectory Browse and Search over [MediaLibrary], and file streaming
 * with byte ranges. Each HTTP request is served on its own connection, which is then closed.
 *
 * [announce] turns SSDP off; the HTTP side then only answers on [address].
 */
class DlnaServer(
    context: Context,
    private val address: Inet4Address,
    private val networkInterface: NetworkInterface,
    private val uuid: String,
    private val friendlyName: String,
    private val library: MediaLibrary,
    private val recordActivity: (String, String?, String?) -> Unit,
    private val announce: Boolean = true,
) {
    @Suppress("unused")
    private val appContext = context.applicationContext

    /** Open HTTP connections; a running stream keeps the server from stopping for idleness. */
    val activeConnections = AtomicInteger(0)
    /**
     * Set when each connection starts and ends, and after every streamed chunk; callers read it
     * through lastActivityMillis.
     */
    private val lastActivity = AtomicLong(System.currentTimeMillis())
    /**
     * Starts at 1 and only rises, through notifyChange. Every Browse and Search reply, and
     * GetSystemUpdateID, reports the current value.
     */
    private val systemUpdateId = AtomicInteger(1)
    /**
     * The volatile fields are written by start and shutdown on the caller's thread and read by the
     * pool threads.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var ssdpSocket: MulticastSocket? = null
    @Volatile private var running = false
    private var workers: ExecutorService? = null

    fun start() {
        val socket = ServerSocket()
        socket.reuseAddress = true
        // Port 0 lets the system pick any free port, and backlog 50 bounds the queue of
        // connections not yet accepted. The chosen port is known only through port(), which
        // baseUrl uses for every LOCATION and media URL.
        socket.bind(InetSocketAddress(address, 0), 50)
        serverSocket = socket
        // Must be true before acceptLoop is queued; otherwise its while (running) loop would exit
        // at once.
        running = true
        // Daemon threads don't hold the process open. The cached pool adds a thread for each
        // concurrent connection or loop.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "fylo-dlna").apply { isDaemon = true } }
        workers = pool
        pool.execute { acceptLoop(socket, pool) }
        if (announce) {
            // Binds the SSDP port so that M-SEARCH requests sent to the group reach this socket.
            val multicast = MulticastSocket(SSDP_PORT)
            try {
                multicast.reuseAddress = true
                multicast.networkInterface = networkInterface
                multicast.joinGroup(InetSocketAddress(InetAddress.getByName(SSDP_HOST), SSDP_PORT), networkInterface)
            } catch (e: Exception) {
                // A failed join closes the multicast socket before rethrowing, so the SSDP port
                // isn't left bound.
                runCatching { multicast.close() }
                throw e
            }
            ssdpSocket = multicast
            pool.execute { ssdpLoop(multicast) }
            pool.execute { announceLoop() }
        }
    }

    /**
     * Returns 0 before start or after shutdown.
     */
    fun port(): Int = serverSocket?.localPort ?: 0

    fun lastActivityMillis(): Long = lastActivity.get()

    /** Players re-read their listings when the update id changes. */
    fun notifyChange() {
        // The cache is cleared before the id changes, so a player that reacts to the new id
        // browses fresh data.
        library.clearCache()
        systemUpdateId.incrementAndGet()
    }

    fun shutdown() {
        // Cleared first, so the loops treat the socket errors caused by the closes below as a
        // stop.
        running = false
        ssdpSocket?.let { socket ->
            runCatching { notifyAll("ssdp:byebye", socket) }
            runCatching { socket.close() }
        }
        ssdpSocket = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        // shutdownNow interrupts the pool threads, which ends announceLoop at its sleep.
        workers?.shutdownNow()
        workers = null
    }

    /**
     * Built from the bound port, so a URL made before start or after shutdown carries port 0.
     */
    private fun baseUrl(): String = "http://${address.hostAddress}:${port()}"

    // -- HTTP -----------------------------------------------------------------

    private fun acceptLoop(socket: ServerSocket, pool: ExecutorService) {
        while (running) {
            val client = try {
                socket.accept()
            } catch (e: SocketException) {
                // Closing the server socket in shutdown makes accept throw a SocketException,
                // which ends this loop.
                break
            }
            // If the pool refuses the task, as it does after shutdownNow, the client socket is
            // closed here, since serve will never run for it.
            runCatching { pool.execute { serve(client) } }.onFailure { runCatching { client.close() } }
        }
    }

    private fun serve(client: Socket) {
        // The counter covers the whole request, streaming included, so a long download counts as
        // one active connection until it ends.
        activeConnections.incrementAndGet()
        lastActivity.set(System.currentTimeMillis())
        try {
            client.use { socket ->
                socket.soTimeout = 30_000
                val input = BufferedInputStream(socket.getInputStream())
                val requestLine = readLine(input) ?: return
                val parts = requestLine.split(' ')
                if (parts.size < 2) return
                val method = parts[0].uppercase(Locale.ROOT)
                // The query string is dropped, so /desc.xml?x=1 still matches /desc.xml.
                val path = parts[1].substringBefore('?')
                val headers = HashMap<String, String>()
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    // Header names are lower-cased so lookups ignore case. A repeated header keeps
                    // its last value, and lines with no colon after the first character are
                    // skipped.
                    if (colon > 0) headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
                }
                // A missing or non-numeric Content-Length means no body is read.
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                // The body is capped at MAX_BODY_BYTES. If the stream ends early, readFully
                // returns only what arrived.
                val body = if (length > 0) String(readFully(input, length.coerceAtMost(MAX_BODY_BYTES)), Charsets.UTF_8) else ""
                val out = socket.getOutputStream()
                val remote = socket.inetAddress?.hostAddress.orEmpty()
                val userAgent = headers["user-agent"]
                when {
                    method == "GET" && path == "/desc.xml" -> {
                        recordActivity(remote, userAgent, null)
                        respond(out, 200, "OK", XML, deviceDescription())
                    }
                    method == "GET" && path == "/cds.xml" -> respond(out, 200, "OK", XML, CONTENT_DIRECTORY_SCPD)
                    method == "GET" && path == "/cms.xml" -> respond(out, 200, "OK", XML, CONNECTION_MANAGER_SCPD)
                    method == "POST" && path == "/ctl/cds" -> {
                        recordActivity(remote, userAgent, null)
                        contentDirectory(out, headers["soapaction"].orEmpty(), body)
                    }
                    method == "POST" && path == "/ctl/cms" -> connectionManager(out, headers["soapaction"].orEmpty())
                    // Each SUBSCRIBE gets a new SID and an 1800-second timeout. Nothing is stored
                    // here and no events are sent.
                    method == "SUBSCRIBE" -> respond(
                        out, 200, "OK", null, "",
                        mapOf("SID" to "uuid:${java.util.UUID.randomUUID()}", "TIMEOUT" to "Second-1800"),
                    )
                    method == "UNSUBSCRIBE" -> respond(out, 200, "OK", null, "")
                    (method == "GET" || method == "HEAD") && path.startsWith("/media/") -> {
                        // Percent-escapes a client may have added to the item id are decoded
                        // before the library lookup.
                        val id = URLDecoder.decode(path.removePrefix("/media/"), "UTF-8")
                        stream(out, method == "HEAD", id, headers["range"], remote, userAgent)
                    }
                    else -> respond(out, 404, "Not Found", "text/plain", "not found")
                }
            }
        } catch (_: Exception) {
            // A client that goes away mid-request only ends its own connection.
        } finally {
            // Runs on early returns and exceptions too, so every increment above is matched by a
            // decrement.
            activeConnections.decrementAndGet()
            lastActivity.set(System.currentTimeMillis())
        }
    }

    private fun stream(out: OutputStream, headOnly: Boolean, id: String, range: String?, remote: String, userAgent: String?) {
        val item = library.findItem(id)
        val file = item?.let { File(it.path) }
        if (item == null || file == null || !file.isFile) {
            respond(out, 404, "Not Found", "text/plain", "not found")
            return
        }
        recordActivity(remote, userAgent, item.title)
        val total = file.length()
        var start = 0L
        var end = total - 1
        // Only the first range of a multi-range request is served.
        val partial = range != null && range.startsWith("bytes=")
        if (partial) {
            val spec = range!!.removePrefix("bytes=").substringBefore(',').trim()
            val from = spec.substringBefore('-').trim()
            val to = spec.substringAfter('-', "").trim()
            if (from.isEmpty()) {
                val suffix = to.toLongOrNull() ?: 0L
                // Suffix form: bytes=-500 on a 2000-byte file gives start 1500 and end 1999. A
                // suffix larger than the file starts at 0.
                start = (total - suffix).coerceAtLeast(0L)
            } else {
                start = from.toLongOrNull() ?: 0L
                // An end past the file is clamped: bytes=100-9999 on 2000 bytes serves 100..1999.
                // An unparseable start becomes 0.
                if (to.isNotEmpty()) end = minOf(to.toLongOrNull() ?: end, total - 1)
            }
            // Also rejects bytes=-0, which sets start equal to total, and a range whose end lies
            // before its start.
            if (start >= total || start > end) {
                respond(out, 416, "Range Not Satisfiable", null, "", mapOf("Content-Range" to "bytes */$total"))
                return
            }
        }
        // The range is inclusive at both ends, hence the +1: bytes=100-199 is 100 bytes.
        val length = end - start + 1
        val headers = linkedMapOf(
            "Accept-Ranges" to "bytes",
            "transferMode.dlna.org" to if (item.kind == MediaKind.IMAGE) "Interactive" else "Streaming",
            "contentFeatures.dlna.org" to "DLNA.ORG_OP=01;DLNA.ORG_CI=0",
        )
        if (partial) headers["Content-Range"] = "bytes $start-$end/$total"
        // HEAD gets the same status and headers as GET, Content-Length included, but no body.
        writeHead(out, if (partial) 206 else 200, if (partial) "Partial Content" else "OK", item.mimeType, length, headers)
        if (headOnly) return
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var remaining = length
            while (remaining > 0) {
                // Reads 64 KiB or what is left of the range, whichever is smaller. The minimum
                // never exceeds 65536, so it fits in an Int.
                val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                // End of file stops the copy.
                if (read < 0) break
                out.write(buffer, 0, read)
                remaining -= read
                // Refreshed on each chunk so that a long stream doesn't look idle.
                lastActivity.set(System.currentTimeMillis())
            }
        }
        out.flush()
    }

    // -- SOAP -----------------------------------------------------------------

    private fun contentDirectory(out: OutputStream, soapAction: String, body: String) {
        // The SOAPACTION header is a quoted service type followed by #action. The quotes are
        // stripped and the text after # is taken as the action.
        val action = soapAction.trim('"').substringAfter('#')
        val result = when (action) {
            "Browse" -> {
                val objectId = xmlValue(body, "ObjectID") ?: "0"
                val flag = xmlValue(body, "BrowseFlag") ?: "BrowseDirectChildren"
                val startIndex = xmlValue(body, "StartingIndex")?.toIntOrNull() ?: 0
                // Missing arguments fall back to root object "0", a child listing, offset 0 and
                // count 0, which page treats as "all remaining".
                val requested = xmlValue(body, "RequestedCount")?.toIntOrNull() ?: 0
                if (flag == "BrowseMetadata") {
                    // 701 is UPnP's "No such object" code. return leaves the function, so no
                    // second response is written after the fault.
                    val obj = library.getObject(objectId) ?: return soapFault(out, 701, "No such object")
                    // BrowseMetadata describes the one object itself, so it always reports 1
                    // returned and 1 total.
                    browseResult("Browse", didl(listOf(obj)), 1, 1)
                } else {
                    val children = library.listChildren(objectId) ?: return soapFault(out, 701, "No such object")
                    val page = page(children, startIndex, requested)
                    // TotalMatches is the full child count, not the page size, so players can
                    // request further pages.
                    browseResult("Browse", didl(page), page.size, children.size)
                }
            }
            "Search" -> {
                val criteria = xmlValue(body, "SearchCriteria").orEmpty()
                val startIndex = xmlValue(body, "StartingIndex")?.toIntOrNull() ?: 0
                val requested = xmlValue(body, "RequestedCount")?.toIntOrNull() ?: 0
                // The criteria string goes to the library as is. ContainerID isn't read, so
                // results don't depend on the container.
                val matches = library.searchItems(criteria)
                val page = page(matches, startIndex, requested)
                browseResult("Search", didl(page), page.size, matches.size)
            }
            "GetSystemUpdateID" -> soapBody(CDS_TYPE, action, "<Id>${systemUpdateId.get()}</Id>")
            "GetSearchCapabilities" -> soapBody(CDS_TYPE, action, "<SearchCaps>upnp:class</SearchCaps>")
            "GetSortCapabilities" -> soapBody(CDS_TYPE, action, "<SortCaps></SortCaps>")
            else -> return soapFault(out, 401, "Invalid Action")
        }
        respond(out, 200, "OK", XML, result)
    }

    private fun connectionManager(out: OutputStream, soapAction: String) {
        val action = soapAction.trim('"').substringAfter('#')
        val result = when (action) {
            "GetProtocolInfo" -> soapBody(
                CMS_TYPE, action,
                "<Source>http-get:*:video/*:*,http-get:*:audio/*:*,http-get:*:image/*:*</Source><Sink></Sink>",
            )
            "GetCurrentConnectionIDs" -> soapBody(CMS_TYPE, action, "<ConnectionIDs>0</ConnectionIDs>")
            else -> return soapFault(out, 401, "Invalid Action")
        }
        respond(out, 200, "OK", XML, result)
    }

    private fun <T> page(list: List<T>, start: Int, count: Int): List<T> {
        val from = start.coerceIn(0, list.size)
        // start is clamped to 0..size, and a count of 0 or less, or one that reaches past the end,
        // takes the rest. For 10 items, start 8 with count 5 gives items 8 and 9, and start 12
        // gives an empty list.
        val to = if (count <= 0 || count >= list.size - from) list.size else from + count
        return list.subList(from, to)
    }

    /**
     * The DIDL-Lite document is escaped once more, because Result carries it as text inside the
     * SOAP envelope.
     */
    private fun browseResult(action: String, didl: String, returned: Int, total: Int): String =
        soapBody(
            CDS_TYPE, action,
            "<Result>${escape(didl)}</Result><NumberReturned>$returned</NumberReturned>" +
                "<TotalMatches>$total</TotalMatches><UpdateID>${systemUpdateId.get()}</UpdateID>",
        )

    private fun didl(objects: List<LibraryObject>): String = buildString {
        append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
        for (obj in objects) {
            when (obj) {
                is LibraryContainer -> {
                    append("<container id=\"${escape(obj.objectId)}\" parentID=\"${escape(obj.parentId)}\" restricted=\"1\" searchable=\"1\"")
                    // childCount is written only when the container knows its count.
                    obj.childCount?.let { append(" childCount=\"$it\"") }
                    append("><dc:title>${escape(obj.title)}</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>")
                }
                is MediaItem -> {
                    append("<item id=\"${escape(obj.id)}\" parentID=\"${escape(obj.parentId)}\" restricted=\"1\">")
                    append("<dc:title>${escape(obj.title)}</dc:title>")
                    append("<upnp:class>${upnpClass(obj.kind)}</upnp:class>")
                    obj.artist?.let { append("<upnp:artist>${escape(it)}</upnp:artist>") }
                    obj.album?.let { append("<upnp:album>${escape(it)}</upnp:album>") }
                    // The protocolInfo carries the same DLNA flags that stream sends in
                    // contentFeatures.dlna.org.
                    append("<res protocolInfo=\"http-get:*:${escape(obj.mimeType)}:DLNA.ORG_OP=01;DLNA.ORG_CI=0\" size=\"${obj.size}\"")
                    // Duration and resolution appear only when the library has positive values for
                    // them.
                    if (obj.duration > 0) append(" duration=\"${formatDuration(obj.duration)}\"")
                    if (obj.width > 0 && obj.height > 0) append(" resolution=\"${obj.width}x${obj.height}\"")
                    // The URL is baseUrl plus /media/ plus the id, the path that serve routes to
                    // stream.
                    append(">${escape(baseUrl() + "/media/" + obj.id)}</res></item>")
                }
            }
        }
        append("</DIDL-Lite>")
    }

    private fun upnpClass(kind: MediaKind): String = when (kind) {
        MediaKind.VIDEO -> "object.item.videoItem"
        MediaKind.AUDIO -> "object.item.audioItem.musicTrack"
        MediaKind.IMAGE -> "object.item.imageItem.photo"
    }

    /** Milliseconds as H:MM:SS.mmm, the form DIDL-Lite durations take. */
    private fun formatDuration(millis: Long): String {
        val totalSeconds = millis / 1000
        // Example: 3723456 ms is 3723 s, printed as 1:02:03.456. Hours don't wrap, so 100 hours
        // prints as 100:00:00.000.
        return String.format(Locale.US, "%d:%02d:%02d.%03d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60, millis % 1000)
    }

    private fun soapFault(out: OutputStream, code: Int, description: String) {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode><errorDescription>${escape(description)}</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"
        // UPnP faults go out as HTTP 500, with the UPnP code carried in the UPnPError detail.
        respond(out, 500, "Internal Server Error", XML, body)
    }

    /**
     * The reply element is the action name plus Response, in the service type's namespace, which
     * is the form UPnP control replies take.
     */
    private fun soapBody(serviceType: String, action: String, inner: String): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:${action}Response xmlns:u=\"$serviceType\">$inner</u:${action}Response></s:Body></s:Envelope>"

    /**
     * friendlyName is the only escaped value. uuid becomes the UDN, which also prefixes every USN
     * that SSDP sends.
     */
    private fun deviceDescription(): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">" +
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>" +
            "<deviceType>$MEDIA_SERVER_TYPE</deviceType><friendlyName>${escape(friendlyName)}</friendlyName>" +
            "<manufacturer>Fylo</manufacturer><modelName>Fylo Media Server</modelName><modelNumber>1</modelNumber>" +
            "<UDN>uuid:$uuid</UDN><dlna:X_DLNADOC>DMS-1.50</dlna:X_DLNADOC><serviceList>" +
            "<service><serviceType>$CDS_TYPE</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>" +
            "<SCPDURL>/cds.xml</SCPDURL><controlURL>/ctl/cds</controlURL><eventSubURL>/evt/cds</eventSubURL></service>" +
            "<service><serviceType>$CMS_TYPE</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>" +
            "<SCPDURL>/cms.xml</SCPDURL><controlURL>/ctl/cms</controlURL><eventSubURL>/evt/cms</eventSubURL></service>" +
            "</serviceList></device></root>"

    // -- SSDP -----------------------------------------------------------------

    private fun ssdpLoop(socket: MulticastSocket) {
        // The buffer is reused for every datagram, and datagrams longer than 2048 bytes are cut to
        // that size.
        val buffer = ByteArray(2048)
        while (running) {
            // A fresh packet each time resets the receive length to the whole buffer.
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: Exception) {
                // While running, a receive error skips that datagram. After shutdown closes the
                // socket, the error ends the loop.
                if (!running) break else continue
            }
            val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
            // NOTIFY messages from other devices, and any datagram other than M-SEARCH, are
            // ignored.
            if (!message.startsWith("M-SEARCH", ignoreCase = true)) continue
            val target = message.lineSequence()
                .firstOrNull { it.startsWith("ST:", ignoreCase = true) }
                ?.substringAfter(':')?.trim() ?: continue
            for (type in searchTargets()) {
                // ssdp:all gets one reply for each of the five targets, a specific ST matches at
                // most one, and an unknown ST gets none.
                if (target != "ssdp:all" && target != type) continue
                val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                    "LOCATION: ${baseUrl()}/desc.xml\r\nSERVER: Android/1 UPnP/1.0 Fylo/1\r\n" +
                    "ST: $type\r\nUSN: ${usnFor(type)}\r\n\r\n"
                val bytes = reply.toByteArray(Charsets.UTF_8)
                // Each reply goes unicast to the sender's address and port, not to the group.
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress)) }
            }
        }
    }

    private fun announceLoop() {
        while (running) {
            // The first alive goes out at once and then one every interval. ssdpSocket is reread
            // each time, so a cleared socket sends nothing.
            ssdpSocket?.let { runCatching { notifyAll("ssdp:alive", it) } }
            try {
                Thread.sleep(NOTIFY_INTERVAL_MS)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    private fun notifyAll(subType: String, socket: MulticastSocket) {
        // Each call sends one NOTIFY per search target, so five datagrams go to the group.
        val group = InetSocketAddress(InetAddress.getByName(SSDP_HOST), SSDP_PORT)
        for (type in searchTargets()) {
            val message = "NOTIFY * HTTP/1.1\r\nHOST: $SSDP_HOST:$SSDP_PORT\r\nCACHE-CONTROL: max-age=1800\r\n" +
                "LOCATION: ${baseUrl()}/desc.xml\r\nNT: $type\r\nNTS: $subType\r\n" +
                "SERVER: Android/1 UPnP/1.0 Fylo/1\r\nUSN: ${usnFor(type)}\r\n\r\n"
            val bytes = message.toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(bytes, bytes.size, group))
        }
    }

    private fun searchTargets(): List<String> =
        listOf("upnp:rootdevice", "uuid:$uuid", MEDIA_SERVER_TYPE, CDS_TYPE, CMS_TYPE)

    /**
     * The uuid target's USN is the uuid alone. Every other target gets uuid::type.
     */
    private fun usnFor(type: String): String =
        if (type == "uuid:$uuid") type else "uuid:$uuid::$type"

    // -- plumbing -------------------------------------------------------------

    private fun respond(
        out: OutputStream,
        code: Int,
        reason: String,
        contentType: String?,
        body: String,
        extra: Map<String, String> = emptyMap(),
    ) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Content-Length is the UTF-8 byte count, which differs from the character count for
        // non-ASCII text.
        writeHead(out, code, reason, contentType, bytes.size.toLong(), extra)
        out.write(bytes)
        out.flush()
    }

    private fun writeHead(out: OutputStream, code: Int, reason: String, contentType: String?, length: Long, extra: Map<String, String>) {
        val head = buildString {
            append("HTTP/1.1 $code $reason\r\n")
            contentType?.let { append("Content-Type: $it\r\n") }
            append("Content-Length: $length\r\n")
            extra.forEach { (name, value) -> append("$name: $value\r\n") }
            append("Server: Android/1 UPnP/1.0 Fylo/1\r\nConnection: close\r\n\r\n")
        }
        // The head is encoded as ISO-8859-1, one byte per character.
        out.write(head.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * Reads one byte at a time so the stream is left exactly at the body's start, and each byte
     * maps to one char. An end of stream with nothing read returns null. A line longer than 8192
     * chars is returned early, and its rest comes back as the next line.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
            if (line.length > 8192) return line.toString()
        }
    }

    /**
     * Stops at end of stream and returns only the bytes actually read.
     */
    private fun readFully(input: InputStream, length: Int): ByteArray {
        val data = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(data, offset, length - offset)
            if (read < 0) break
            offset += read
        }
        return if (offset == length) data else data.copyOf(offset)
    }

    /** The text of the first element with this local name, with entities decoded. */
    private fun xmlValue(xml: String, name: String): String? {
        // Finds the first element with this local name under any namespace prefix. The non-greedy
        // match takes the text up to the first matching close tag, and DOT_MATCHES_ALL lets that
        // text span lines.
        val match = Regex("<(?:[A-Za-z0-9_]+:)?$name(?:\\s[^>]*)?>(.*?)</(?:[A-Za-z0-9_]+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(xml) ?: return null
        return match.groupValues[1].trim()
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
    }

    private fun escape(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    private companion object {
        const val SSDP_HOST = "239.255.255.250"
        const val SSDP_PORT = 1900
        // One minute between alive notices, well inside the 1800-second max-age they advertise.
        const val NOTIFY_INTERVAL_MS = 60_000L
        // The cap on the size of a request body read into memory.
        const val MAX_BODY_BYTES = 64 * 1024
        const val XML = "text/xml; charset=\"utf-8\""
        const val MEDIA_SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:1"
        const val CDS_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1"
        const val CMS_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1"

        val CONTENT_DIRECTORY_SCPD = scpd(
            listOf(
                "Browse" to listOf("ObjectID" to "in", "BrowseFlag" to "in", "Filter" to "in", "StartingIndex" to "in", "RequestedCount" to "in", "SortCriteria" to "in", "Result" to "out", "NumberReturned" to "out", "TotalMatches" to "out", "UpdateID" to "out"),
                "Search" to listOf("ContainerID" to "in", "SearchCriteria" to "in", "Filter" to "in", "StartingIndex" to "in", "RequestedCount" to "in", "SortCriteria" to "in", "Result" to "out", "NumberReturned" to "out", "TotalMatches" to "out", "UpdateID" to "out"),
                "GetSystemUpdateID" to listOf("Id" to "out"),
                "GetSearchCapabilities" to listOf("SearchCaps" to "out"),
                "GetSortCapabilities" to listOf("SortCaps" to "out"),
            ),
        )
        val CONNECTION_MANAGER_SCPD = scpd(
            listOf(
                "GetProtocolInfo" to listOf("Source" to "out", "Sink" to "out"),
                "GetCurrentConnectionIDs" to listOf("ConnectionIDs" to "out"),
            ),
        )

        fun scpd(actions: List<Pair<String, List<Pair<String, String>>>>): String = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>")
            for ((name, arguments) in actions) {
                append("<action><name>$name</name><argumentList>")
                for ((argument, direction) in arguments) {
                    // Each argument is tied to its own string state variable named A_ARG_TYPE_
                    // plus the argument name.
                    append("<argument><name>$argument</name><direction>$direction</direction><relatedStateVariable>A_ARG_TYPE_$argument</relatedStateVariable></argument>")
                }
                append("</argumentList></action>")
            }
            append("</actionList><serviceStateTable>")
            // Argument names used by several actions, such as StartingIndex in Browse and Search,
            // are declared only once.
            actions.flatMap { it.second }.map { it.first }.distinct().forEach { argument ->
                append("<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_$argument</name><dataType>string</dataType></stateVariable>")
            }
            // SystemUpdateID is appended to the state table of both services, since both are built
            // by this function.
            append("<stateVariable sendEvents=\"yes\"><name>SystemUpdateID</name><dataType>ui4</dataType></stateVariable></serviceStateTable></scpd>")
        }
    }
}
