package unnamed

/** A rendered document: the HTML page and the number of editable paragraphs it marks. */
class HtmlResult(val html: String, val pageCount: Int)
