package unnamed

/** The built-in viewer that shows a [FileCategory]. */
enum class ViewerKind {
    PDF,
    TEXT,
    IMAGE,
    MEDIA,
    OFFICE,
    EBOOK,
}
