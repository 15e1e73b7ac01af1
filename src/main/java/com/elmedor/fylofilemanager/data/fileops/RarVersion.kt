package com.elmedor.fylofilemanager.data.fileops

/** RAR generation read from a file's signature; NOT_RAR when neither signature matches. */
enum class RarVersion {
    NOT_RAR,
    RAR4,
    RAR5,
}
