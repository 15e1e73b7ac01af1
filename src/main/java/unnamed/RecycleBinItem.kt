package unnamed

/** The recycle bin and its screen name a TrashedItem by this name. */
typealias RecycleBinItem = TrashedItem
