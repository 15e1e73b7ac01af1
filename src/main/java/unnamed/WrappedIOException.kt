package unnamed

import java.io.IOException

/**
 * IOException that wraps another exception.
 */
public open class WrappedIOException(message: String, exception: Throwable) : IOException(message, exception)
