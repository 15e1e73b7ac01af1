package unnamed

import androidx.window.core.VerificationMode
import androidx.work.Logger

/**
 * An expectation whose requirement has already failed. Reading [value] throws, logs or stays
 * quiet depending on the [VerificationMode], and further conditions are ignored.
 */
class ValueExpectation<T>(
    /** The value that failed the requirement. */
    private val producedValue: T,
    private val tag: String,
    private val message: String,
    logger: Logger,
    verificationMode: VerificationMode
) : Expectation<T>() {

    private val logger: Logger = logger

    private val verificationMode: VerificationMode = verificationMode

    private val error: ProcessingException

    init {
        // Drops the two innermost stack frames.
        this.error = ProcessingException(createMessage(producedValue, message)).apply {
            stackTrace = stackTrace.drop(2).toTypedArray()
        }
    }

    override val value: T?
        get() {
            when (verificationMode) {
                VerificationMode.STRICT -> throw error
                VerificationMode.LOG -> logger.log(tag, createMessage(producedValue, message))
                VerificationMode.QUIET -> null
            }
            return null
        }

    override fun filter(predicateMessage: String, predicate: (T) -> Boolean): Expectation<T> = this
}
