package unnamed

/** The install flows name XapkStatus by this name. */
typealias InstallStatus = XapkStatus
