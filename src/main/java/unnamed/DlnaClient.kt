/*
 * Finds media servers by multicasting an SSDP search, fetching the description document of each
 * server that answers, and resolving its ContentDirectory control URL into a DlnaDevice. browse
 * then posts a SOAP Browse request to that URL and turns the returned DIDL listing into DlnaEntry
 * values. Discovery first collects LOCATION headers into a set, then fetches the descriptions one
 * by one, and drops any that fail or lack a ContentDirectory service. browse wraps every error
 * other than cancellation in a failed Result. XML is read with two pull-parser loops and a regex
 * helper, extractTag, that returns the raw text between a tag's first opening and closing tags.
 */
package unnamed

import android.util.Xml
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Discovers media servers on the local network (SSDP over UDP multicast) and browses their
 * ContentDirectory over SOAP/HTTP. All blocking I/O runs on [Dispatchers.IO].
 */
class DlnaClient {

  suspend fun discover(timeoutMs: Int = DISCOVERY_TIMEOUT_MS): List<DlnaDevice> =
    withContext(Dispatchers.IO) {
      // A set, so a LOCATION heard more than once (from both searches, or from several replies by
      // one server) is fetched only once.
      val locations = mutableSetOf<String>()
      // Any socket error ends the collection phase but keeps the locations gathered so far, so
      // discovery returns partial results instead of failing.
      runCatching {
        DatagramSocket().use { socket ->
          socket.reuseAddress = true
          // soTimeout limits each receive, so the loop can reach the deadline check even when no
          // replies arrive.
          socket.soTimeout = timeoutMs
          val message = (
            "M-SEARCH * HTTP/1.1\r\n" +
              "HOST: $SSDP_HOST:$SSDP_PORT\r\n" +
              "MAN: \"ssdp:discover\"\r\n" +
              "MX: 2\r\n" +
              "ST: $MEDIA_SERVER_TARGET\r\n" +
              "\r\n"
            ).toByteArray(Charsets.UTF_8)
          val target = InetSocketAddress(InetAddress.getByName(SSDP_HOST), SSDP_PORT)
          // UDP datagrams can be lost, so the search is sent twice; the set absorbs the duplicate
          // replies.
          repeat(2) {
            socket.send(DatagramPacket(message, message.size, target))
          }

          val buffer = ByteArray(4096)
          val deadline = System.currentTimeMillis() + timeoutMs
          // The overall deadline stops listening about 3.5 s after sending with the default
          // timeout, even if replies keep arriving.
          while (System.currentTimeMillis() < deadline) {
            coroutineContext.ensureActive()
            val packet = DatagramPacket(buffer, buffer.size)
            try {
              socket.receive(packet)
            } catch (e: SocketTimeoutException) {
              // A whole soTimeout with no reply ends the listening loop early.
              break
            }
            val response = String(packet.data, 0, packet.length, Charsets.UTF_8)
            parseLocation(response)?.let { locations.add(it) }
          }
        }
      }

      // Descriptions are fetched one at a time; one that fails or has no ContentDirectory becomes
      // null and is dropped.
      locations.mapNotNull { location ->
        coroutineContext.ensureActive()
        runCatching { fetchDevice(location) }.getOrNull()
      }
    }

  private fun parseLocation(response: String): String? =
    response.lines()
      .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
      ?.substringAfter(':')
      ?.trim()
      ?.takeIf { it.startsWith("http", ignoreCase = true) }

  private fun fetchDevice(location: String): DlnaDevice? {
    val connection = (URL(location).openConnection() as HttpURLConnection).apply {
      connectTimeout = REQUEST_TIMEOUT_MS
      readTimeout = REQUEST_TIMEOUT_MS
    }
    val xml = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    connection.disconnect()

    // Falls back to the URL's host when friendlyName is absent or blank.
    val name = extractTag(xml, "friendlyName")?.trim().orEmpty().ifBlank { URL(location).host }
    val controlPath = parseControlUrl(xml) ?: return null
    val controlUrl = URL(URL(location), controlPath).toString()
    return DlnaDevice(name = name, location = location, controlUrl = controlUrl)
  }

  /** Finds the ContentDirectory service's controlURL inside a device description. */
  private fun parseControlUrl(xml: String): String? {
    val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
    var inService = false
    var serviceType: String? = null
    var controlUrl: String? = null
    var currentTag = ""

    while (parser.next() != XmlPullParser.END_DOCUMENT) {
      when (parser.eventType) {
        XmlPullParser.START_TAG -> {
          currentTag = parser.name
          // Each service element starts with cleared fields, so values from an earlier service
          // cannot carry over into this one.
          if (currentTag.equals("service", ignoreCase = true)) {
            inService = true
            serviceType = null
            controlUrl = null
          }
        }
        // currentTag is the most recently opened tag; whitespace-only text between tags trims to
        // empty and is ignored.
        XmlPullParser.TEXT -> if (inService) {
          val value = parser.text?.trim().orEmpty()
          if (value.isNotEmpty()) {
            when {
              currentTag.equals("serviceType", ignoreCase = true) -> serviceType = value
              currentTag.equals("controlURL", ignoreCase = true) -> controlUrl = value
            }
          }
        }
        XmlPullParser.END_TAG -> if (parser.name.equals("service", ignoreCase = true)) {
          // The first service whose type mentions ContentDirectory and has a non-blank controlURL
          // wins, and later services are not read.
          if (serviceType?.contains("ContentDirectory", ignoreCase = true) == true) {
            controlUrl?.takeIf { it.isNotBlank() }?.let { return it }
          }
          inService = false
        }
      }
    }
    return null
  }

  suspend fun browse(
    device: DlnaDevice,
    objectId: String = "0",
    startIndex: Int = 0,
    count: Int = 200,
  ): Result<List<DlnaEntry>> = withContext(Dispatchers.IO) {
    try {
      val soapBody = buildBrowseRequest(objectId, startIndex, count)
      val connection = (URL(device.controlUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = REQUEST_TIMEOUT_MS
        readTimeout = REQUEST_TIMEOUT_MS
        doOutput = true
        setRequestProperty("Content-Type", SOAP_CONTENT_TYPE)
        setRequestProperty("SOAPACTION", "\"$CONTENT_DIRECTORY_SERVICE#Browse\"")
      }
      connection.outputStream.use { it.write(soapBody.toByteArray(Charsets.UTF_8)) }

      val response = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
      connection.disconnect()

      // The DIDL listing arrives escaped inside the SOAP Result element, so it is unescaped before
      // parsing; a response with no Result counts as an empty folder.
      val didl = extractTag(response, "Result")?.let { unescapeXml(it) }
        ?: return@withContext Result.success(emptyList())
      Result.success(parseDidl(didl))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      Result.failure(IllegalStateException(e.message ?: "This media server didn't answer.", e))
    }
  }

  /**
   * Asks for the direct children of objectId ("0" is the root), starting at startIndex, at most
   * count entries, with all properties and no sorting.
   */
  private fun buildBrowseRequest(objectId: String, startIndex: Int, count: Int): String = """
        <?xml version="1.0" encoding="utf-8"?>
        <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
          <s:Body>
            <u:Browse xmlns:u="$CONTENT_DIRECTORY_SERVICE">
              <ObjectID>${escapeXml(objectId)}</ObjectID>
              <BrowseFlag>BrowseDirectChildren</BrowseFlag>
              <Filter>*</Filter>
              <StartingIndex>$startIndex</StartingIndex>
              <RequestedCount>$count</RequestedCount>
              <SortCriteria></SortCriteria>
            </u:Browse>
          </s:Body>
        </s:Envelope>
    """.trimIndent()

  private fun extractTag(xml: String, tag: String): String? {
    // The optional prefix lets both "<u:Result>" and "<Result>" match, and [^>]* allows
    // attributes; the closing tag is searched for only after the opening tag.
    val openMatch = Regex("<(?:[A-Za-z0-9_-]+:)?$tag[^>]*>", RegexOption.IGNORE_CASE).find(xml) ?: return null
    val closeMatch = Regex("</(?:[A-Za-z0-9_-]+:)?$tag>", RegexOption.IGNORE_CASE).find(xml, openMatch.range.last + 1)
      ?: return null
    return xml.substring(openMatch.range.last + 1, closeMatch.range.first)
  }

  private fun parseDidl(didl: String): List<DlnaEntry> {
    val entries = mutableListOf<DlnaEntry>()
    val parser = Xml.newPullParser().apply { setInput(StringReader(didl)) }

    // Fields of the container or item being read; they are reset at each opening container or item
    // tag.
    var isContainer = false
    var id: String? = null
    var title: String? = null
    var resourceUrl: String? = null
    var mimeType: String? = null
    var sizeBytes = 0L
    var currentTag = ""

    while (parser.next() != XmlPullParser.END_DOCUMENT) {
      when (parser.eventType) {
        XmlPullParser.START_TAG -> {
          currentTag = parser.name
          when {
            currentTag.equals("container", ignoreCase = true) || currentTag.equals("item", ignoreCase = true) -> {
              isContainer = currentTag.equals("container", ignoreCase = true)
              id = parser.getAttributeValue(null, "id")
              title = null
              resourceUrl = null
              mimeType = null
              sizeBytes = 0L
            }
            currentTag.equals("res", ignoreCase = true) -> {
              // protocolInfo has four colon-separated fields, so "http-get:*:video/mp4:*" yields
              // "video/mp4".
              mimeType = parser.getAttributeValue(null, "protocolInfo")?.split(':')?.getOrNull(2)
              // A missing or non-numeric size becomes 0.
              sizeBytes = parser.getAttributeValue(null, "size")?.toLongOrNull() ?: 0L
            }
          }
        }
        XmlPullParser.TEXT -> {
          val value = parser.text?.trim().orEmpty()
          if (value.isNotEmpty()) {
            when {
              currentTag.equals("title", ignoreCase = true) -> title = value
              // When an item has several res elements, the last one's URL, type and size are kept.
              currentTag.equals("res", ignoreCase = true) -> resourceUrl = value
            }
          }
        }
        XmlPullParser.END_TAG -> if (
          parser.name.equals("container", ignoreCase = true) || parser.name.equals("item", ignoreCase = true)
        ) {
          val itemId = id
          // Entries without an id are skipped, the title falls back to the id, and containers
          // never carry a resource URL.
          if (!itemId.isNullOrBlank()) {
            entries.add(
              DlnaEntry(
                id = itemId,
                title = title.orEmpty().ifBlank { itemId },
                isContainer = isContainer,
                resourceUrl = if (isContainer) null else resourceUrl,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
              ),
            )
          }
          // Clearing id stops a later stray closing tag from adding the same entry again.
          id = null
        }
      }
    }
    return entries
  }

  /**
   * & is replaced first so the & in the entities added next is not escaped again; quotes stay as
   * they are because this text only goes into element content.
   */
  private fun escapeXml(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")

  /**
   * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
   */
  private fun unescapeXml(value: String): String = value
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&apos;", "'")
    .replace("&amp;", "&")

  /**
   * Standard SSDP multicast group and port; the 3500 ms discovery window is longer than the
   * 2-second MX that servers may wait before answering.
   */
  companion object {
    private const val SSDP_HOST = "239.255.255.250"
    private const val SSDP_PORT = 1900
    private const val MEDIA_SERVER_TARGET = "urn:schemas-upnp-org:device:MediaServer:1"
    private const val CONTENT_DIRECTORY_SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:1"
    private const val SOAP_CONTENT_TYPE = "text/xml; charset=\"utf-8\""
    private const val REQUEST_TIMEOUT_MS = 6_000
    private const val DISCOVERY_TIMEOUT_MS = 3_500
  }
}
