package unnamed

/** The view models name the recycle bin by this name. */
typealias RecycleBinRepository = RecycleBin
