package unnamed

import android.content.Intent

/**
 * Creates an IntentAction for the given intent.
 *
 * @param intent The intent to execute
 * @param parameters Optional TypedMap for parameters (defaults to empty map)
 */
fun createIntentAction(
    intent: Intent,
    parameters: TypedMap = TypedMaps.empty(),
): IntentAction {
    // The parameters default to an empty map, so a caller may pass only the intent.
    return IntentActionImpl(intent, parameters)
}
