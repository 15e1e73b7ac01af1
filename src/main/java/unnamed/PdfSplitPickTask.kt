package unnamed

suspend fun PdfSplitPickTask(
    context: android.content.Context,
    uri: android.net.Uri,
    target: CountHolder
) {
    val count = PdfTools.countPages(context, uri)
    // Stores the page count of the picked document in target.
    setSplitPageCountIndex(target, count)
}
