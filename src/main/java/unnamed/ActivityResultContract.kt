package unnamed

import android.content.Context
import android.content.Intent

/**
 * Contract that creates an [Intent] from an input and parses the result it returns.
 *
 * @param I Input type for launching the result intent.
 * @param O Result type returned.
 */
abstract class ActivityResultContract<I, O> {

    /**
     * Create an [Intent] used to launch the result.
     *
     * @param context Context that can be used to create the intent.
     * @param input Input used to configure the intent.
     * @return Intent used to launch the result.
     */
    abstract fun createIntent(context: Context, input: I): Intent

    /**
     * Parses the [resultCode] and [intent] into the result.
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * Returns a result that is available without launching the intent, or null.
     */
    open fun getSynchronousResult(
        context: Context,
        input: I
    ): SynchronousResult<O>? {
        // Null means no result is available up front, so the intent has to be launched; an
        // override returns a SynchronousResult to skip launching.
        return null
    }

    /**
     * Class representing a synchronous result.
     *
     * @param value Value of the result.
     */
    class SynchronousResult<T>(val value: T)
}
