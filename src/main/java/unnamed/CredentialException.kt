package unnamed

import java.io.IOException

/** A server turned the sign-in down; the add-server sheet then shows its own hint. */
class CredentialException(message: String) : IOException(message)
