package com.elmedor.fylofilemanager.data.fileops

import java.util.zip.ZipException

/** Stops reading ZIP metadata that is malformed. */
internal fun corruptZip(message: String): Nothing = throw ZipException(message)
