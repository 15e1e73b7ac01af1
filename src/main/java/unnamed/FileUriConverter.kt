package unnamed

/**
 * Maps a [FilePath] to a `file` URI.
 */
class FileUriConverter : Converter<FilePath, skk> {

    /**
     * The path's string form becomes the path of a file-scheme URI.
     */
    override fun convert(data: FilePath, options: oad): skk =
        buildUri("file", path = data.toString())
}
