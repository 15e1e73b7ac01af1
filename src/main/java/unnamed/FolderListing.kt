/*
 * Turns an HTTP response into a folder listing. A missing body is reported through fail and yields
 * null. Otherwise the body stream goes to the repository's parseFolderListing together with the
 * folder, request path and connection.
 */
package unnamed

/**
 * Parses the response body into a list of RemoteItem.
 */
private class FolderListingParser(
    private val repository: RemoteFileRepository,
    private val folder: FolderInfo,
    private val path: String,
    private val connection: ServerConnection
) : (HttpResponse) -> List<RemoteItem>? {

    override fun invoke(response: HttpResponse): List<RemoteItem>? {
        val body = response.body
        if (body == null) {
            fail("The WebDAV server returned an empty folder response.")
            return null
        }

        return repository.parseFolderListing(
            stream = body.byteStream(),
            folderInfo = folder,
            requestPath = path,
            connection = connection
        )
    }
}
