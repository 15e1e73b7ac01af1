package unnamed

/**
 * The kind of a file as the app sorts, groups, colours and opens it. Stored by name.
 */
enum class FileCategory {
    FOLDER,
    IMAGE,
    VIDEO,
    AUDIO,
    PDF,
    EBOOK,
    PRESENTATION,
    DOCUMENT,
    ARCHIVE,
    APK,
    CODE,
    TEXT,
    OTHER,
}
