/*
 * Delegates the voice lookup for the request's text to VoiceSelector.findVoices.
 */
package unnamed

import java.util.Locale

suspend fun lookupVoices(request: ReadAloud.LookupRequest, locale: Locale, utteranceIndex: Int): List<String> =
    VoiceSelector.findVoices(request.text, locale, utteranceIndex)
