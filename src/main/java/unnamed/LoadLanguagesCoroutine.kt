/*
 * Lists the engine's available languages, sorted by lowercased display name in the given locale;
 * if the query throws or yields null, the list is empty.
 */
package unnamed

import android.speech.tts.TextToSpeech
import java.util.Locale

suspend fun loadLanguages(speech: TextToSpeech, locale: Locale): List<Locale> {
    val langs = runCatching { speech.availableLanguages }.getOrNull() ?: setOf()
    return langs.sortedWith(LocaleNameComparator(locale))
}
