package unnamed

import java.io.IOException

/** A share listing over the SRVSVC pipe that the server answered in a way it can't be read. */
class SmbProtocolException(cause: Throwable? = null) :
    IOException("The server's share list could not be read.", cause)
