package com.elmedor.fylofilemanager.data.fileops

/** Archive formats the extractor reads, as told by name or signature. */
enum class ArchiveType {
    ZIP,
    SEVEN_Z,
    RAR,
    TAR,
    GZIP,
    TAR_GZIP,
    UNKNOWN,
}
