package unnamed

/**
 * Загружает изображение редактора по пути и необязательному размеру.
 */
internal fun loadImageResult(path: String, size: Long?): LoadedBitmap =
    loadDownsampledBitmap(path, size)
