/*
 * Keeps a value under an expectation. filter returns this while the predicate holds, and otherwise
 * builds a ValueExpectation carrying the value, tag, message, logger and verification mode.
 */
package unnamed

import androidx.window.core.VerificationMode
import androidx.work.Logger

public class Valid<T : Any> @PublishedApi internal constructor(
    override val value: T,
    public val tag: String,
    public val verificationMode: VerificationMode,
    public val logger: Logger
) : Expectation<T>() {
    override fun filter(message: String, predicate: (T) -> Boolean): Expectation<T> {
        return if (predicate(value)) {
            this
        } else {
            ValueExpectation<T>(value, tag, message, logger, verificationMode)
        }
    }
}
